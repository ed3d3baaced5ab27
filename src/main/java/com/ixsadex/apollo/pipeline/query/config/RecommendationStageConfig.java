/*
 * Configures recommendation-based boosting: how many recommendations and signals to use, an
 * aggregation type, and the field to boost on. The constructor fills in the two counts when they
 * are missing, so the int getters never unbox a null. equals, hashCode and toString all use the
 * same four fields, on top of the parent's identity from super.equals and super.hashCode.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "recommendation" )
@Annotations.Schema( type = "recommendation", title = "Recommendation Boosting", description = "Uses recommended items for search time boosting" )
public class RecommendationStageConfig extends StageConfig
{
    public static final String REC_FQ_PARAM = "lw.rec.fq";

    private static final String NUM_RECOMMENDATIONS = "numRecommendations";
    @Annotations.SchemaProperty( title = "Number of Recommendations", name = NUM_RECOMMENDATIONS, defaultValue = "10" )
    private Integer numRecommendations;

    private static final String NUM_SIGNALS = "numSignals";
    @Annotations.SchemaProperty( title = "Number of signals", description = "Number of signals to process when getting recommended items", name = NUM_SIGNALS, defaultValue = "100" )
    private Integer numSignals;

    private static final String AGGR_TYPE = "aggrType";
    @Annotations.SchemaProperty( title = "Aggregation Type", name = AGGR_TYPE, defaultValue = "*" )
    private String aggrType;

    private static final String BOOST_ID = "boostId";
    @Annotations.SchemaProperty( title = "Solr field to boost on", description = "Which Solr field to use when applying recommendation boosts", name = BOOST_ID, defaultValue = "id" )
    private String boostId;

    @JsonCreator
    public RecommendationStageConfig( @JsonProperty( "id" ) String id, @JsonProperty( NUM_RECOMMENDATIONS ) Integer numRecommendations,
                                      @JsonProperty( NUM_SIGNALS ) Integer numSignals,
                                      @JsonProperty( AGGR_TYPE ) String aggrType,
                                      @JsonProperty( BOOST_ID ) String boostId )
    {
        super( id );

        // Missing counts become 10 recommendations and 100 signals, matching the schema defaults.
        // Because of this, getNumRecommendations and getNumSignals can return int without a null
        // check.
        this.numRecommendations = numRecommendations != null ? numRecommendations : 10;
        // Unlike the counts, aggrType and boostId keep null when absent; the "*" and "id" defaults
        // exist only in the annotations.
        this.aggrType = aggrType;
        this.numSignals = numSignals != null ? numSignals : 100;
        this.boostId = boostId;
    }

    /**
     * Unboxes the stored Integer; this works because the constructor never leaves it null.
     */
    @JsonProperty( NUM_RECOMMENDATIONS )
    public int getNumRecommendations()
    {
        return numRecommendations;
    }

    @JsonProperty( NUM_SIGNALS )
    public int getNumSignals()
    {
        return numSignals;
    }

    @JsonProperty( AGGR_TYPE )
    public String getAggrType()
    {
        return aggrType;
    }

    @JsonProperty( BOOST_ID )
    public String getBoostId()
    {
        return boostId;
    }

    /**
     * Two configs are equal only if they are of the same runtime class, equal by the parent's
     * rule, and equal in all four fields. Each field comparison treats two nulls as equal.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        if ( !super.equals( o ) )
        {
            return false;
        }

        RecommendationStageConfig that = ( RecommendationStageConfig ) o;

        if ( aggrType != null ? !aggrType.equals( that.aggrType ) : that.aggrType != null )
        {
            return false;
        }

        if ( boostId != null ? !boostId.equals( that.boostId ) : that.boostId != null )
        {
            return false;
        }
        if ( numRecommendations != null ? !numRecommendations.equals( that.numRecommendations ) : that.numRecommendations != null )
        {
            return false;
        }

        if ( numSignals != null ? !numSignals.equals( that.numSignals ) : that.numSignals != null )
        {
            return false;
        }

        return true;
    }

    /**
     * Starts from the parent hash and folds in each field with multiplier 31, using 0 for null.
     * For example, with parent hash h, 10 recommendations and 100 signals, the value is 31*h+10
     * and then 31*(31*h+10)+100, before aggrType and boostId are added. It uses the same fields as
     * equals, so equal objects hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + ( numRecommendations != null ? numRecommendations.hashCode() : 0 );
        result = 31 * result + ( numSignals != null ? numSignals.hashCode() : 0 );
        result = 31 * result + ( aggrType != null ? aggrType.hashCode() : 0 );
        result = 31 * result + ( boostId != null ? boostId.hashCode() : 0 );
        return result;
    }

    /**
     * Lists the four settings but not the parent's id.
     */
    @Override
    public String toString()
    {
        return "RecommendationStageConfig{" +
                "numRecommendations=" + numRecommendations +
                ", numSignals=" + numSignals +
                ", aggrType='" + aggrType + '\'' +
                ", boostId='" + boostId + '\'' +
                '}';
    }
}
