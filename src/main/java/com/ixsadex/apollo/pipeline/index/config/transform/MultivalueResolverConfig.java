/*
 * Configuration for a stage that resolves multi-valued fields into single values, bound from JSON
 * under the type name multivalue-resolver. It holds three lists: strategies keyed by type,
 * strategies keyed by field, and FieldAndCreator entries naming a creator for a field. Each list
 * becomes empty when it is absent. ResolverStrategy reads and writes its constants as lowercase
 * names, so configs use values such as pick_first.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.annotate.JsonValue;

/**
 * Resolve multivalued fields into a single value.
 */

@JsonTypeName("multivalue-resolver")
@Schema(type = "multivalue-resolver", title = "Multi-value Resolver", description = "Resolve multi-valued fields into a single value based on rules")
public class MultivalueResolverConfig extends StageConfig {

    /**
     * These names serve as both the JSON property keys and the schema property names.
     */
    public static final String CREATOR_STRATEGY = "creatorStrategy";
    public static final String FIELD_STRATEGY = "fieldStrategy";
    public static final String TYPE_STRATEGY = "typeStrategy";

    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String FLOAT = "float";
    public static final String DOUBLE = "double";
    public static final String STRING = "string";

    @SchemaProperty(title="Type Strategies", description = "Mapping of types to a strategy. These supersede field strategies.", name = TYPE_STRATEGY)
    public final List<FieldAndResolverStrategy> typeStrategy;

    /**
     * The constructor never sets this field, so it is null unless something assigns it.
     */
    @SchemaProperty(title = "Type Strategies", description = "Mapping of types to a strategy. These supersede field strategies.", name = "typeStrategy2")
    public List<FieldAndResolverStrategy> typeStrategy2;

    @SchemaProperty(title="Field Strategies", description = "Mapping of fields to a strategy", name = FIELD_STRATEGY)
    public final List<FieldAndResolverStrategy> fieldStrategy;

    @SchemaProperty(title="Creator Strategies", description = "Mapping of fields to a 'creator' name", name = CREATOR_STRATEGY)
    public final List<FieldAndCreator> creatorStrategy;

    @JsonCreator
    public MultivalueResolverConfig(@JsonProperty("id") String id,
                                    @JsonProperty(TYPE_STRATEGY) List<FieldAndResolverStrategy> typeStrategy,
                                    @JsonProperty(FIELD_STRATEGY) List<FieldAndResolverStrategy> fieldStrategy,
                                    @JsonProperty(CREATOR_STRATEGY) List<FieldAndCreator> creatorStrategy) {
        super(id);
        // All three lists follow the same rule: null becomes an empty list and anything else is
        // wrapped read-only, so the getters never return null.
        if (typeStrategy == null) {
            this.typeStrategy = Collections.emptyList();
        } else {
            this.typeStrategy = Collections.unmodifiableList(typeStrategy);
        }
        if (fieldStrategy == null) {
            this.fieldStrategy = Collections.emptyList();
        } else {
            this.fieldStrategy = Collections.unmodifiableList(fieldStrategy);
        }
        if (creatorStrategy == null) {
            this.creatorStrategy = Collections.emptyList();
        } else {
            this.creatorStrategy = Collections.unmodifiableList(creatorStrategy);
        }
    }

    @JsonProperty(TYPE_STRATEGY)
    public List<FieldAndResolverStrategy> getTypeStrategy() {
        return typeStrategy;
    }

    @JsonProperty(FIELD_STRATEGY)
    public List<FieldAndResolverStrategy> getFieldStrategy() {
        return fieldStrategy;
    }

    @JsonProperty(CREATOR_STRATEGY)
    public List<FieldAndCreator> getCreatorStrategy() {
        return creatorStrategy;
    }

    /**
     * Constants are read through create and written through toString, so their JSON form is
     * lowercase.
     */
    public enum ResolverStrategy {
        PICK_FIRST,
        PICK_LAST,
        PICK_BY_CREATOR,
        CONCATENATE_UNIQUE,
        PICK_MIN,
        PICK_MAX,
        DEFAULT;

        @JsonCreator
        public static ResolverStrategy create(String value) {
            // Case is folded up before lookup, so "pick_first" and "Pick_First" both give
            // PICK_FIRST; an unknown name makes valueOf throw IllegalArgumentException, and a null
            // value throws NullPointerException.
            return ResolverStrategy.valueOf(value.toUpperCase());
        }

        @Override
        @JsonValue
        public String toString() {
            // Used as the JSON value, so PICK_MAX is written as pick_max, which create reads back
            // to the same constant.
            return super.toString().toLowerCase();
        }
    }

    /**
     * Which strategy to use to resolve this one
     */
    public static class FieldAndResolverStrategy {
        @SchemaProperty(title = "Field Name", required = true)
        final String fieldName;
        /**
         * Stored as given; a missing property leaves it null even though the schema lists
         * pick_first as the default.
         */
        @SchemaProperty(title = "Resolver Strategy", required = true, defaultValue = "pick_first")
        final ResolverStrategy resolverStrategy;

        @JsonCreator
        public FieldAndResolverStrategy(@JsonProperty("fieldName") String fieldName,
                                        @JsonProperty("resolverStrategy") ResolverStrategy resolverStrategy) {
            this.fieldName = fieldName;
            this.resolverStrategy = resolverStrategy;
        }

        public String getFieldName() {
            return fieldName;
        }

        public ResolverStrategy getResolverStrategy() {
            return resolverStrategy;
        }
    }

    /**
     * If resolving the strategy, use the given creator
     */
    public static class FieldAndCreator {
        /**
         * Both values are stored as given, so either may be null if absent from the JSON.
         */
        @SchemaProperty(title = "Field Name", required = true)
        final String fieldName;
        @SchemaProperty(title = "Creator Name", required = true)
        final String creatorName;

        @JsonCreator
        public FieldAndCreator(@JsonProperty("fieldName") String fieldName,
                               @JsonProperty("creatorName") String creatorName) {
            this.fieldName = fieldName;
            this.creatorName = creatorName;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getCreatorName() {
            return creatorName;
        }
    }
}
