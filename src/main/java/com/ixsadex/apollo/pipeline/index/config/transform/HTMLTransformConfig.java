/*
 * Configuration for an HTML transform stage, bound from JSON by the annotated constructor under
 * the type name html-transform. The outer class holds the record selector, parent id field, body
 * field, keep-parent flag and two lists of nested rules. HtmlMappingRule ties a select rule and an
 * attribute to a target field, and AdditionalMetadata pairs a fixed field with a value. The
 * constructors fill in defaults for missing input, so the getters return non-null lists, a
 * non-empty body field name and a plain boolean.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("html-transform")
@Schema(type="html-transform", title="HTML Transform Stage",
        description="This stage transforms HTML using JSoup SDK")
public class HTMLTransformConfig extends StageConfig {

    /**
     * Shared with the nested rule classes, which log each rule as it is built.
     */
    private static final transient Logger LOG = LoggerFactory.getLogger(HTMLTransformConfig.class);

    /**
     * Apart from DEFAULT_BODY_FIELD, which is a fallback value, each name serves as the JSON
     * constructor key, the schema property name and the getter's output key, so renaming one
     * changes all three.
     */
    public static final String RECORD_SELECTOR = "recordSelector";
    public static final String PARENT_ID_FIELD = "parentIdField";
    public static final String DEFAULT_BODY_FIELD = "body";
    public static final String BODY_FIELD = "bodyField";
    public static final String MAPPINGS = "mappings";
    public static final String METADATA = "metadata";
    public static final String KEEP_PARENT = "keepParent";


    @SchemaProperty(title="Record Selector", name = RECORD_SELECTOR)
    private final String recordSelector;
    @SchemaProperty(title="Parent ID Field Name", name = PARENT_ID_FIELD)
    private final String parentIdField;
    @SchemaProperty(title="Body Field Name", name = BODY_FIELD, defaultValue = DEFAULT_BODY_FIELD)
    private final String bodyField;
    @SchemaProperty(title="HTML Mappings", name = MAPPINGS)
    private final List<HtmlMappingRule> mappings;
    @SchemaProperty(title="Additional Metadata", name = METADATA)
    private final List<AdditionalMetadata> metadata;
    @SchemaProperty(title="Should keep parent document?", name = KEEP_PARENT, defaultValue = "false")
    private final boolean keepParent;

    @JsonCreator
    public HTMLTransformConfig(@JsonProperty("id") String id,
                               @JsonProperty(RECORD_SELECTOR) String recordSelector,
                               @JsonProperty(PARENT_ID_FIELD) String parentIdField,
                               @JsonProperty(BODY_FIELD) String bodyField,
                               @JsonProperty(MAPPINGS) List<HtmlMappingRule> mappings,
                               @JsonProperty(METADATA) List<AdditionalMetadata> metadata,
                               @JsonProperty(KEEP_PARENT) Boolean keepParent) {
        super(id);
        // Null lists become empty ones and others are wrapped read-only, so the getters never hand
        // back null.
        if (mappings != null) {
            this.mappings = Collections.unmodifiableList(mappings);
        } else {
            this.mappings = Collections.emptyList();
        }
        if (metadata != null) {
            this.metadata = Collections.unmodifiableList(metadata);
        } else {
            this.metadata= Collections.emptyList();
        }
        this.recordSelector = recordSelector;
        this.parentIdField = parentIdField;
        // Both null and the empty string fall back to the default, so a bodyField of "" is stored
        // as "body".
        if (bodyField != null && bodyField.length() > 0) {
            this.bodyField = bodyField;
        } else {
            this.bodyField = DEFAULT_BODY_FIELD;
        }
        // A missing flag arrives as a null Boolean; mapping it to false avoids an unboxing failure
        // when it is stored in the primitive field.
        this.keepParent = (keepParent == null) ? false : keepParent;
    }

    @JsonProperty(MAPPINGS)
    public List<HtmlMappingRule> getMappings() {
        return mappings;
    }

    @JsonProperty(METADATA)
    public List<AdditionalMetadata> getMetadata() {
        return metadata;
    }

    @JsonProperty(RECORD_SELECTOR)
    public String getRecordSelector() {
        return recordSelector;
    }

    @JsonProperty(PARENT_ID_FIELD)

    public String getParentIdField() {
        return parentIdField;
    }

    @JsonProperty(BODY_FIELD)
    public String getBodyField() {
        return bodyField;
    }

    @JsonProperty(KEEP_PARENT)
    public boolean isKeepParent() { return keepParent; }


    /**
     * One mapping rule that ties a select rule and an optional attribute to a target field, plus a
     * multivalue flag.
     */
    public static class HtmlMappingRule {
        public static final String SELECT_RULE = "selectRule";
        public static final String ATTRIBUTE = "attribute";
        public static final String FIELD = "field";
        public static final String MULTIVALUE = "multivalue";
        @SchemaProperty(title="Select Rule", name = SELECT_RULE, required = true)
        private final String selectRule;
        @SchemaProperty(title = "Attribute", name = ATTRIBUTE)
        private final String attribute;
        @SchemaProperty(title="Field", name = FIELD, required = true)
        private final String field;
        @SchemaProperty(title="Multi Value", name = MULTIVALUE, defaultValue = "false")
        private final boolean multivalue;

        @JsonCreator
        public HtmlMappingRule(@JsonProperty(SELECT_RULE) String selectRule,
                               @JsonProperty(ATTRIBUTE) String attribute,
                               @JsonProperty(FIELD) String field,
                               @JsonProperty(MULTIVALUE) Boolean multivalue) {
            this.selectRule = selectRule;
            this.field = field;
            // Null becomes false, as with keepParent in the outer class.
            this.multivalue = (multivalue == null) ? false : multivalue;
            this.attribute = attribute;
            // Logs the raw argument, so a missing flag prints null even though false is stored.
            LOG.info("Field " + field + " multivalue = " + multivalue);
        }

        @JsonProperty(SELECT_RULE)
        public String getSelectRule() {
            return selectRule;
        }

        @JsonProperty(FIELD)
        public String getField() {
            return field;
        }

        @JsonProperty(ATTRIBUTE)
        public String getAttribute() {
            // With no attribute set this returns "text", and since this getter feeds
            // serialization, writing the rule out emits "text" rather than leaving the attribute
            // absent.
            return (this.attribute != null) ? this.attribute : "text";
        }

        @JsonProperty(MULTIVALUE)
        public boolean getMultivalue() {
            return multivalue;
        }

        @Override
        public String toString() {
            // Only the select rule and the field appear; attribute and multivalue are left out.
            return "HtmlMappingRule [selectRule=" + selectRule + ", field=" + field + "]";
        }
    }

    /**
     * A fixed field name and value pair, taken as given with no defaults.
     */
    public static class AdditionalMetadata {
        public static final String FIELD = "field";
        public static final String VALUE = "value";

        @SchemaProperty(title="Field", name = FIELD, required = true)
        private final String field;
        @SchemaProperty(title="Value", name = VALUE, required = true)
        private final String value;
        @JsonCreator
        public AdditionalMetadata(@JsonProperty(FIELD) String field,
                                  @JsonProperty(VALUE) String value) {
            this.field = field;
            this.value = value;
            // Every entry is logged at info level with its value as it is created.
            LOG.info("Field " + field + " value = " + value);
        }

        @JsonProperty(FIELD)
        public String getField() {
            return field;
        }

        @JsonProperty(VALUE)
        public String getValue() {
            return value;
        }
    }
}
