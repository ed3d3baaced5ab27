/*
 * Configuration for a stage that boosts documents in results. Each rule pairs a keyword and match
 * strategy with a Solr field and a list of value and boost pairs. queryParam names the request
 * parameter the rules are matched against. MatchableStageConfig exposes the query param and rules
 * to generic matching code. Both the rule list and each rule's boost list are wrapped read-only,
 * and null lists become empty.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("boosts")
@Schema(type = "boosts",
        title = "Boost Documents",
        description = "Boost results based on document or query"
)
public class BoostStageConfig extends StageConfig implements MatchableStageConfig {

    @SchemaProperty(title = "Query param for matching", defaultValue = "q")
    private final String queryParam;

    @SchemaProperty(title = "Boost rules")
    private final List<BoostRule> rules;

    @JsonCreator
    public BoostStageConfig(@JsonProperty("id") String id,
                            @JsonProperty("queryParam") String queryParam,
                            @JsonProperty("rules") List<BoostRule> rules) {
        super(id);
        // The schema default "q" is not applied here, so an absent queryParam stays null.
        this.queryParam = queryParam;
        // A null list becomes an empty one. Otherwise the list is wrapped read-only as a view, so
        // later changes to the caller's list still show through.
        if (rules == null) {
            this.rules = Collections.emptyList();
        } else {
            this.rules = Collections.unmodifiableList(rules);
        }
    }

    @Override
    @JsonProperty("queryParam")
    public String getQueryParam() {
        return queryParam;
    }

    @Override
    @JsonProperty("rules")
    public List<BoostRule> getRules() {
        return rules;
    }

    /**
     * Keyword and mode come from AbstractMatchableRule. The field is stored as given, and its
     * schema default "id" is not applied by the constructor.
     */
    public static class BoostRule extends AbstractMatchableRule implements MatchableRule {

        @SchemaProperty(title = "Field", description = "The name of the Solr Field to use for boosting", required = true, defaultValue = "id")
        private final String field;

        @SchemaProperty(title = "Boosts", description = "The documents to boost", required = false)
        private final List<ValueAndBoost> boosts;

        @JsonCreator
        public BoostRule(@JsonProperty("keyword") String keyword,
                         @JsonProperty("mode") MatchStrategy mode,
                         @JsonProperty("field") String field,
                         @JsonProperty("boosts") List<ValueAndBoost> boosts) {
            super(keyword, mode);
            this.field = field;
            if ( boosts == null ) {
                this.boosts = Collections.emptyList();
            } else {
                this.boosts = Collections.unmodifiableList(boosts);
            }
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        @JsonProperty("boosts")
        public List<ValueAndBoost> getBoosts() {
            return boosts;
        }
    }

    /**
     * Stores one field value and the boost applied to documents carrying that value. The schema
     * asks for a minimum boost of 0, but the constructor does not check it.
     */
    public static class ValueAndBoost {

        @SchemaProperty(title = "Field Value", description = "The value for which documents should get boosted", required = true)
        private String value;

        @SchemaProperty(title = "Boost Value", description = "The amount to boost the document by", required = true, defaultValue = "100.0")
        @NumberProperty(minimum = 0)
        private double boost;

        /**
         * The boost arrives as a float and is widened to double, so precision beyond float is
         * lost. For example, a JSON boost of 1.1 passes through float and is stored as
         * 1.100000023841858. A negative boost is kept unchanged.
         */
        @JsonCreator
        public ValueAndBoost(@JsonProperty("value") String value,
                             @JsonProperty("boost") float boost) {
            this.value = value;
            this.boost = boost;
        }

        @JsonProperty("value")
        public String getValue() {
            return value;
        }


        @JsonProperty("boost")
        public double getBoost() {
            return boost;
        }
    }

}
