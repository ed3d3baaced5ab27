/*
 * Describes one search-schema field as a plain mutable bean that can be converted to and from
 * SolrField. The SolrField constructor and toSolrField carry the same fourteen attributes in both
 * directions. copyDests, copySources and numDocs live only here and are not carried across. The
 * annotations on each field give the title, required flag and hints such as advanced or readonly
 * used for its schema description.
 */
package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Field {

    /**
     * No-argument constructor for bean-style creation such as JSON binding. Every field keeps its
     * default: strings and boxed flags are null, primitive flags are false and the copy lists are
     * empty.
     */
    public Field() {
    }

    /**
     * Sets only the six core attributes; the boxed advanced flags and defaultValue stay null,
     * meaning unset.
     */
    public Field(String name, String type, boolean indexed, boolean stored, boolean multiValued, boolean required) {
        this.name = name;
        this.type = type;
        this.indexed = indexed;
        this.stored = stored;
        this.multiValued = multiValued;
        this.required = required;
    }

    /**
     * Copies the fourteen attributes that toSolrField writes back. The copy lists start empty and
     * numDocs stays null.
     */
    public Field(SolrField solrField) {
        this.name = solrField.name;
        this.type = solrField.type;
        this.indexed = solrField.indexed;
        this.stored = solrField.stored;
        this.multiValued = solrField.multiValued;
        this.required = solrField.required;
        this.defaultValue = solrField.defaultValue;
        this.docValues = solrField.docValues;
        this.omitNorms = solrField.omitNorms;
        this.omitPositions = solrField.omitPositions;
        this.omitTermFreqAndPositions = solrField.omitTermFreqAndPositions;
        this.termVectors = solrField.termVectors;
        this.termPositions = solrField.termPositions;
        this.termOffsets = solrField.termOffsets;
    }

    /**
     * The five-argument SolrField constructor covers the core settings and the rest are assigned
     * afterwards, with null advanced flags passed through unchanged.
     */
    public SolrField toSolrField() {
        SolrField res =  new SolrField(this.name, this.type, this.indexed, this.stored, this.multiValued);
        res.required = this.required;
        res.defaultValue = this.defaultValue;
        res.docValues = this.docValues;
        res.omitNorms = this.omitNorms;
        res.omitPositions = this.omitPositions;
        res.omitTermFreqAndPositions = this.omitTermFreqAndPositions;
        res.termVectors = this.termVectors;
        res.termPositions = this.termPositions;
        res.termOffsets = this.termOffsets;
        return res;
    }

    @Annotations.SchemaProperty(title = "Field Name", required = true) @Annotations.StringProperty(minLength = 1)
    public String name;
    @Annotations.SchemaProperty(title = "Field Type", required = true) @Annotations.StringProperty(minLength = 1)
    public String type;
    @Annotations.SchemaProperty(title = "Indexed") @Annotations.BooleanProperty
    public boolean indexed;
    @Annotations.SchemaProperty(title = "Stored") @Annotations.BooleanProperty
    public boolean stored;
    @Annotations.SchemaProperty(title = "Multivalued") @Annotations.BooleanProperty
    public boolean multiValued;
    @Annotations.SchemaProperty(title = "Required") @Annotations.BooleanProperty
    public boolean required;
    /**
     * Serialized under the JSON name default rather than defaultValue.
     */
    @Annotations.SchemaProperty(title = "Default Value") @Annotations.StringProperty @JsonProperty("default")
    public String defaultValue;
    /**
     * Boxed so that null can mean not set, unlike the primitive flags above, which always carry
     * true or false.
     */
    @Annotations.SchemaProperty(title = "Doc Values", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean docValues;
    @Annotations.SchemaProperty(title = "Omit Norms", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean omitNorms;
    @Annotations.SchemaProperty(title = "Omit Positions", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean omitPositions;
    @Annotations.SchemaProperty(title = "Omit term freq and positions", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean omitTermFreqAndPositions;
    @Annotations.SchemaProperty(title = "Term Vectors", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean termVectors;
    @Annotations.SchemaProperty(title = "Term Positions", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean termPositions;
    @Annotations.SchemaProperty(title = "Term Offsets", hints = {"advanced"}) @Annotations.BooleanProperty
    public Boolean termOffsets;

    @Annotations.SchemaProperty(title = "Copy Fields To") @Annotations.ArrayProperty
    public List<String> copyDests = new ArrayList<>();

    /**
     * Marked readonly in the schema hints; it is neither read from nor written to SolrField here.
     */
    @Annotations.SchemaProperty(title = "Fields Copied To", hints = {"readonly"}) @Annotations.ArrayProperty
    public List<String> copySources = new ArrayList<>();

    /**
     * Boxed count that stays null unless it is assigned from outside this class.
     */
    @Annotations.SchemaProperty(title = "Number Of Documents", hints = {"readonly"}) @Annotations.IntegerProperty
    public Integer numDocs;

    @Override
    public String toString() {
        return "Field [name=" + name + ", type=" + type + ", indexed=" + indexed + ", stored=" + stored
                + ", multiValued=" + multiValued + ", required=" + required + ", defaultValue=" + defaultValue
                + ", docValues=" + docValues + ", omitNorms=" + omitNorms
                + ", termVectors=" + termVectors + ", termPositions="
                + termPositions + ", termOffsets=" + termOffsets
                + ", copyDests=" + copyDests +  ", copySources=" + copySources + ", numDocs=" + numDocs + "]";
    }
}
