/*
 * Configuration for a Solr facet stage, holding a list of per-field facet settings. The JSON name
 * "fieldFacets" lives in one constant, which the schema annotation, the constructor and the getter
 * all use, so the three cannot drift apart. A missing list becomes empty, and a given list is
 * wrapped read-only. Each FacetFieldConfig is immutable, exposes public final fields with no
 * getters, and defaults only minCount.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Schema(type = "facet",
        title = "Facet",
        description = "Configure Solr facet parameters. See https://cwiki.apache.org/confluence/display/solr/Faceting"
)
@JsonTypeName("facet")
public class FacetStageConfig extends StageConfig {

    /**
     * Changing this value changes the JSON key in all three places that refer to it.
     */
    private static final String FIELD_FACETS = "fieldFacets";

    @SchemaProperty(title = "Facet Fields", name = FIELD_FACETS)
    private final List<FacetFieldConfig> fieldFacets;

    @JsonCreator
    public FacetStageConfig(@JsonProperty("id") String id,
                            @JsonProperty(FIELD_FACETS) List<FacetFieldConfig> fieldFacets) {
        super(id);
        if (fieldFacets == null) {
            this.fieldFacets = Collections.emptyList();
        } else {
            this.fieldFacets = Collections.unmodifiableList(fieldFacets);
        }
    }

    /**
     * Declared as Collection although a List is stored, so callers get iteration but not index
     * access through this type.
     */
    @JsonProperty(FIELD_FACETS)
    public Collection<FacetFieldConfig> getFieldFacets() {
        return fieldFacets;
    }


    /**
     * Every setting except field is optional. Only minCount receives a default; the others stay
     * null when absent.
     */
    public static class FacetFieldConfig {

        @SchemaProperty(title = "Field", description = "The field whose values you want to facet on", required = true)
        public final String field;

        @SchemaProperty(title = "Prefix", description = "Prefix of terms to facet on")
        public final String prefix;

        @SchemaProperty(title = "Sort", description = "Ordering of the faceting results")
        @StringProperty(allowedValues = {"count", "index"})
        public final String sort;

        @SchemaProperty(title = "Limit", description = "Maximum number of facets to return")
        public final Integer limit;

        @SchemaProperty(title = "Offset", description = "Offset into list of resulting facets")
        public final Integer offset;

        /**
         * MIN_COUNT and ENUM_CACHE_MIN_DF are declared at the end of this class. Annotations can
         * still refer to them earlier because they are compile-time constants.
         */
        @SchemaProperty(title = "Minimum Count", description = "Lower threshold of term counts to be included", name = MIN_COUNT, defaultValue = "1")
        public final Integer minCount;

        @SchemaProperty(title = "Count Missing", description = "Optionally include a 'missing' facet bucket for documents without the selected field", defaultValue = "false")
        public final Boolean missing;

        @SchemaProperty(title = "Method")
        @StringProperty(allowedValues = {"enum", "fc", "fcs"})
        public final String method;

        /**
         * The schema sets a minimum of 0, and the same applies to threads. The constructor checks
         * neither value.
         */
        @SchemaProperty(title = "Enum Cache Minimum DF", name = ENUM_CACHE_MIN_DF)
        @IntegerProperty(minimum = 0)
        public final Integer enumCacheMinDf;

        @SchemaProperty(title = "Number of Threads")
        @IntegerProperty(minimum = 0)
        public final Integer threads;

        /**
         * For example, JSON containing only {"field":"category"} gives minCount 1, with prefix,
         * sort, limit, offset, missing, method, enumCacheMinDf and threads all null.
         */
        @JsonCreator
        public FacetFieldConfig(@JsonProperty("field") String field,
                                @JsonProperty("prefix") String prefix,
                                @JsonProperty("sort") String sort,
                                @JsonProperty("limit") Integer limit,
                                @JsonProperty("offset") Integer offset,
                                @JsonProperty(MIN_COUNT) Integer minCount,
                                @JsonProperty("missing") Boolean missing,
                                @JsonProperty("method") String method,
                                @JsonProperty(ENUM_CACHE_MIN_DF) Integer enumCacheMinDf,
                                @JsonProperty("threads") Integer threads) {
            this.field = field;
            this.prefix = prefix;
            this.sort = sort;
            this.limit = limit;
            this.offset = offset;
            // An explicit minCount of 0 is kept. Only a null is replaced with 1, matching the
            // schema default.
            if (minCount != null) {
                this.minCount = minCount;
            } else {
                this.minCount = 1;
            }
            this.missing = missing;
            this.method = method;
            this.enumCacheMinDf = enumCacheMinDf;
            this.threads = threads;
        }

        /**
         * Used as both the JSON names and the schema names for these two settings.
         */
        private static final String MIN_COUNT = "minCount";
        private static final String ENUM_CACHE_MIN_DF = "enumCacheMinDf";

    }
}
