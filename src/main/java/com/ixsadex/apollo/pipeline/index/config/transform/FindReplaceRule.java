/*
 * Holds one find-and-replace rule read from JSON through the annotated constructor: the field to
 * work on, whether matching is case sensitive, and the list of find/replace key-value pairs, which
 * the annotated getters expose again for writing back out.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class FindReplaceRule {

    @SchemaProperty(name= "sourceField", title="Source Field", required = true)
    private final String sourceField;

    @SchemaProperty(name = "caseSensitive", title="Case sensitive", defaultValue = "true")
    private final Boolean caseSensitive;

    @SchemaProperty(name = "keyValues", title="find and replace strings list", required = true)
    private final List<KeyValue> keyValues;

    @JsonCreator
    public FindReplaceRule(@JsonProperty("sourceField") String sourceField,
                           @JsonProperty("caseSensitive") Boolean caseSensitive,
                           @JsonProperty("keyValues") List<KeyValue> keyValues) {
        this.sourceField = sourceField;
        // Kept as given, so an absent property leaves this null; the constructor does not apply
        // the schema default.
        this.caseSensitive = caseSensitive;
        // A missing list becomes an empty one, so getKeyValues never returns null.
        if (keyValues != null) {
            this.keyValues = Collections.unmodifiableList(keyValues);
        } else  {
            this.keyValues = Collections.emptyList();
        }
    }

    @JsonProperty("keyValues")
    public List<KeyValue> getKeyValues() {
        return keyValues;
    }

    @JsonProperty("sourceField")
    public String getSourceField() {
        return sourceField;
    }

    @JsonProperty("caseSensitive")
    public Boolean getCaseSensitive() {
        return caseSensitive;
    }
}
