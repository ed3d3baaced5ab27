/*
 * Holds the settings of the user-recommendation stage: how many recommendations to fetch, which
 * aggregation type and collection to read, the key to save results under, and the weight range for
 * recommended items. Jackson builds it through the annotated constructor and reads it back through
 * getters bound to the same private name constants the schema annotations use. Equality and
 * hashing cover the base class state plus all six settings, so two configs are equal only when
 * every setting matches, nulls included.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The stage configuration for the user recommendation boosting pipeline stage.
 */
@JsonTypeName("user-recommendation")
@Annotations.Schema(title = "User Recommendation Boosting", description = "Uses user recommendations for search time boosting", type = "user-recommendation")
public class UserRecommendationStageConfig extends StageConfig {

    public static final String REC_FQ_PARAM = "lw.rec.fq";

    /**
     * Each private name constant serves as the schema property name and as the JSON key in both
     * the constructor and the getter, keeping the three in step.
     */
    private static final String NUM_RECOMMENDATIONS = "numRecommendations";
    @Annotations.SchemaProperty(title = "Number of Recommendations", name = NUM_RECOMMENDATIONS, defaultValue = "10")
    private Integer numRecommendations;

    /**
     * The JSON key is maxPositionalWeight while the field and getter say maxPosWeight; serialized
     * output uses the longer key because the getter is annotated with it.
     */
    private static final String MAX_POS_WEIGHT = "maxPositionalWeight";
    @Annotations.SchemaProperty(title = "Maximum weight", description = "The weight of the first item in the recommended item list. Subsequent items will have decreasing weight. ", name = MAX_POS_WEIGHT, defaultValue = "10.0")
    private Double maxPosWeight;

    private static final String MIN_POS_WEIGHT = "minPositionalWeight";
    @Annotations.SchemaProperty(title = "Minimum weight", description = "The weight of the last item in the recommended item list.", name = MIN_POS_WEIGHT, defaultValue = "1.0")
    private Double minPosWeight;

    private static final String AGGR_TYPE = "aggrType";
    @Annotations.SchemaProperty(title = "Aggregation Type", name = AGGR_TYPE, defaultValue = "*")
    private String aggrType;

    private static final String COLLECTION = "collection";
    @Annotations.SchemaProperty(title = "Aggregation Collection", name = COLLECTION, description = "if left blank, we will use the default aggregation collection for the collection being queried.")
    private String collection;

    private static final String RESULT_KEY = "resultKey";
    @Annotations.SchemaProperty(title = "Result Key", name = RESULT_KEY, description = "The key name to use to save the raw recommendation results. This should correspond to the 'key' value of a Rollup Aggregator.", defaultValue = "results")
    private String resultKey;

    /**
     * Fields are stored as received, but for the number of recommendations, which falls back to its
     * schema default, 10. The other schema defaults ("*", "results", 10.0, 1.0) are advertised but
     * not applied here, so omitted values stay null.
     */
    @JsonCreator
    public UserRecommendationStageConfig(@JsonProperty("id") final String id,
                                         @JsonProperty(NUM_RECOMMENDATIONS) final Integer numRecommendations,
                                         @JsonProperty(AGGR_TYPE) final String aggrType,
                                         @JsonProperty(COLLECTION) final String collection,
                                         @JsonProperty(RESULT_KEY) final String resultKey,
                                         @JsonProperty(MAX_POS_WEIGHT) final Double maxPosWeight,
                                         @JsonProperty(MIN_POS_WEIGHT) final Double minPosWeight) {
        super(id);
        this.numRecommendations = numRecommendations != null ? numRecommendations : 10;
        this.aggrType = aggrType;
        this.resultKey = resultKey;
        this.collection = collection;
        this.minPosWeight = minPosWeight;
        this.maxPosWeight = maxPosWeight;
    }

    /**
     * Returns a primitive int by unboxing the field. This cannot throw, because the constructor
     * never leaves the field null and nothing else assigns it.
     */
    @JsonProperty(NUM_RECOMMENDATIONS)
    public int getNumRecommendations() {
        return numRecommendations;
    }

    @JsonProperty(AGGR_TYPE)
    public String getAggrType() {
        return aggrType;
    }

    @JsonProperty(COLLECTION)
    public String getCollection() {
        return collection;
    }

    @JsonProperty(RESULT_KEY)
    public String getResultKey() {
        return resultKey;
    }

    @JsonProperty(MAX_POS_WEIGHT)
    public Double getMaxPosWeight() {
        return maxPosWeight;
    }

    @JsonProperty(MIN_POS_WEIGHT)
    public Double getMinPosWeight() {
        return minPosWeight;
    }

    /**
     * Checks identity, then type, then the base class's equality, and only then compares the six
     * settings pairwise, treating two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserRecommendationStageConfig)) return false;
        if (!super.equals(o)) return false;

        UserRecommendationStageConfig that = (UserRecommendationStageConfig) o;

        if (aggrType != null ? !aggrType.equals(that.aggrType) : that.aggrType != null) return false;
        if (resultKey != null ? !resultKey.equals(that.resultKey) : that.resultKey != null) return false;
        if (collection != null ? !collection.equals(that.collection) : that.collection != null) return false;
        if (numRecommendations != null ? !numRecommendations.equals(that.numRecommendations) : that.numRecommendations != null)
            return false;
        // Weights compare with Double.equals, so 10.0 matches 10.0, but a null weight differs from
        // any set weight, including the advertised default 10.0.
        if (maxPosWeight != null ? !maxPosWeight.equals(that.maxPosWeight) : that.maxPosWeight != null) return false;
        if (minPosWeight != null ? !minPosWeight.equals(that.minPosWeight) : that.minPosWeight != null) return false;

        return true;
    }

    /**
     * Folds the base hash with the same six fields that equals compares, multiplying by 31 at each
     * step, so equal configs hash alike; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (numRecommendations != null ? numRecommendations.hashCode() : 0);
        result = 31 * result + (aggrType != null ? aggrType.hashCode() : 0);
        result = 31 * result + (collection != null ? collection.hashCode() : 0);
        result = 31 * result + (resultKey != null ? resultKey.hashCode() : 0);
        result = 31 * result + (maxPosWeight != null ? maxPosWeight.hashCode() : 0);
        result = 31 * result + (minPosWeight != null ? minPosWeight.hashCode() : 0);
        return result;
    }

    /**
     * Prints only the count, aggregation type, collection and result key. The two positional
     * weights are left out, so configs that differ only in weight print the same text.
     */
    @Override
    public String toString() {
        return "UserRecommendationStageConfig{" +
                "numRecommendations=" + numRecommendations +
                ", aggrType='" + aggrType + '\'' +
                ", collection='" + collection + '\'' +
                ", resultKey=" + resultKey +
                '}';
    }
}
