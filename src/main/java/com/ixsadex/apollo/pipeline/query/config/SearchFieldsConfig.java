/*
 * Holds the settings of the search-fields stage. Jackson builds it through the annotated
 * constructor and writes it back out through the annotated getters, under the same property names.
 * The schema annotations on the fields describe each setting for a generated form, with defaults
 * and groups, but the constructor applies none of those defaults. Both list settings are
 * normalized, so their getters return a non-null, read-only collection.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The stage configuration for the search fields pipeline stage.
 */
@JsonTypeName("search-fields")
@Annotations.Schema(title = "Search Fields", description = "Configure query parameters for Solr search", type = "search-fields")
public class SearchFieldsConfig extends StageConfig {

    /**
     * Stored as given, so an omitted value stays null here even though the schema advertises 10;
     * the same holds for start and its advertised 0.
     */
    @Annotations.SchemaProperty(title = "Number of Results", defaultValue = "10", group = "simple")
    private final Integer rows;

    @Annotations.SchemaProperty(title = "Result Offset", defaultValue = "0", group = "simple")
    private final Integer start;

    @Annotations.SchemaProperty(title = "Results Sort Order", group = "simple")
    private final String sort;

    /**
     * Each entry pairs a field name with an optional boost; never null after construction.
     */
    @Annotations.SchemaProperty(title = "Search Fields", group = "simple")
    private final List<FieldAndBoost> queryFields;

    @Annotations.SchemaProperty(title = "Return Fields", group = "simple")
    private final List<String> returnFields;

    @Annotations.SchemaProperty(title = "Minimum Should Match")
    private final String minimumMatch;

    @JsonCreator
    public SearchFieldsConfig(@JsonProperty("id") final String id,
                              @JsonProperty("rows") final Integer rows,
                              @JsonProperty("start") final Integer start,
                              @JsonProperty("sort") final String sort,
                              @JsonProperty("queryFields") final List<FieldAndBoost> queryFields,
                              @JsonProperty("returnFields") final List<String> returnFields,
                              @JsonProperty("minimumMatch") final String minimumMatch) {
        super(id);
        this.rows = rows;
        this.start = start;
        this.sort = sort;

        // A missing list becomes an empty immutable list and a present one is wrapped in a
        // read-only view, so callers cannot add or remove entries through the getter.
        if (queryFields != null) {
            this.queryFields = Collections.unmodifiableList(queryFields);
        } else {
            this.queryFields = Collections.emptyList();
        }

        if (returnFields != null) {
            this.returnFields = Collections.unmodifiableList(returnFields);
        } else {
            this.returnFields = Collections.emptyList();
        }

        this.minimumMatch = minimumMatch;
    }

    @JsonProperty("rows")
    public Integer getRows() {
        return rows;
    }

    @JsonProperty("start")
    public Integer getStart() {
        return start;
    }

    @JsonProperty("sort")
    public String getSort() {
        return sort;
    }

    @JsonProperty("queryFields")
    public Collection<FieldAndBoost> getQueryFields() {
        return queryFields;
    }

    @JsonProperty("returnFields")
    public Collection<String> getReturnFields() {
        return returnFields;
    }

    @JsonProperty("minimumMatch")
    public String getMinimumMatch() {
        return minimumMatch;
    }

    /**
     * One field-and-boost entry, filled by Jackson through its public fields. The schema gives
     * boost a minimum of 0.0, but nothing here rejects a negative or null boost.
     */
    public static class FieldAndBoost {
        @Annotations.SchemaProperty(title = "Field Name")
        public String field;
        @Annotations.SchemaProperty(title = "Field Boost")
        @Annotations.NumberProperty(minimum = 0.0)
        public Double boost;

        public Double getBoost() {
            return boost;
        }
    }
}
