/*
 * Configures a rollup aggregation stage: which context key holds the results, where to save the
 * output, the field to group on, and optional exclusion, weight and sorting settings. The fields
 * are public and final, and the getters also expose them to Jackson. The constructor fills in
 * defaults for maxRows and sort, so their int and boolean getters and their uses in equals and
 * hashCode never meet null. equals and hashCode are built over the same eight fields plus the
 * parent's result.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "rollup-rec-aggr" )
@Annotations.Schema( type = "rollup-rec-aggr", title = "Rollup Aggregator", description = "Rollup stage to aggregate Solr results in the format of List<DocumentResult>" )
public class RollupRecAggregatorStageConfig extends StageConfig
{
    /**
     * Marked required in the schema, yet stored as given by the constructor. equals and hashCode
     * call methods on key, resultKey and rollupField directly.
     */
    @Annotations.SchemaProperty( title = "Key", description = "The key name to use from context to read Solr results.", required = true )
    public final String key;

    @Annotations.SchemaProperty( title = "Result Key", description = "The key name to which the results should be saved", required = true )
    public final String resultKey;

    @Annotations.SchemaProperty( title = "Rollup Field", description = "The field to rollup on", required = true )
    public final String rollupField;

    @Annotations.SchemaProperty( title = "Results to Exclude", description = "The key containing a set of results to exclude from this rollup" )
    public final String excludeResultsKey;

    @Annotations.SchemaProperty( title = "Weight Field", description = "The numerical field to consider as weight" )
    public final String weightField;

    /**
     * The allowed names and the "sum" default are schema metadata; the constructor stores any
     * string or null without checking it against the list.
     */
    @Annotations.SchemaProperty( title = "Weight Arithmetic Function", description = "The arithmetic function to use for weight fields on documents with same rollup field", defaultValue = "sum" )
    @Annotations.StringProperty( allowedValues = { "sum", "mean", "max", "min", "stddev", "variance", "geoMean", "sumOfSquares", "sumOfLogs" } )
    public final String weightFunction;

    @Annotations.SchemaProperty( title = "Max rows", description = "The maximum number of results to return", defaultValue = "10" )
    public final Integer maxRows;

    @Annotations.SchemaProperty( title = "Sort results", description = "If enabled, the output is sorted based on weight field if it is not null", defaultValue = "true" )
    public final Boolean sort;

    /**
     * No field is validated here, even though the signature declares RESTValidationError.
     */
    public RollupRecAggregatorStageConfig( @JsonProperty( "id" ) String id,
                                           @JsonProperty( "key" ) String key,
                                           @JsonProperty( "resultKey" ) String resultKey,
                                           @JsonProperty( "rollupField" ) String rollupField,
                                           @JsonProperty( "excludeResultsKey" ) String excludeResultsKey,
                                           @JsonProperty( "weightField" ) String weightField,
                                           @JsonProperty( "weightFunction" ) String weightFunction,
                                           @JsonProperty( "maxRows" ) Integer maxRows,
                                           @JsonProperty( "sort" ) Boolean sort ) throws RESTValidationError
    {
        super( id );
        this.key = key;
        this.resultKey = resultKey;
        this.rollupField = rollupField;
        this.weightField = weightField;
        this.excludeResultsKey = excludeResultsKey;
        this.weightFunction = weightFunction;
        // Missing values become maxRows 10 and sort true, matching the schema defaults. For
        // example, JSON with no "sort" key yields getSort() == true.
        this.maxRows = maxRows != null ? maxRows : 10;
        this.sort = sort != null ? sort : true;
    }

    @JsonProperty( "key" )
    public String getKey()
    {
        return key;
    }

    @JsonProperty( "resultKey" )
    public String getResultKey()
    {
        return resultKey;
    }

    @JsonProperty( "rollupField" )
    public String getRollupField()
    {
        return rollupField;
    }

    @JsonProperty( "weightField" )
    public String getWeightField()
    {
        return weightField;
    }

    @JsonProperty( "weightFunction" )
    public String getWeightFunction()
    {
        return weightFunction;
    }

    @JsonProperty( "excludeResultsKey" )
    public String getExcludeResultsKey()
    {
        return excludeResultsKey;
    }

    /**
     * Unboxing works because the constructor never leaves maxRows or sort null.
     */
    @JsonProperty( "maxRows" )
    public int getMaxRows()
    {
        return maxRows;
    }

    @JsonProperty( "sort" )
    public boolean getSort()
    {
        return sort;
    }

    /**
     * The label differs from the class name, and excludeResultsKey is not included in the output.
     */
    @Override
    public String toString()
    {
        return "RollupRecAggregatorConfig{" +
                "key='" + key + '\'' +
                ", resultKey='" + resultKey + '\'' +
                ", rollupField='" + rollupField + '\'' +
                ", weightField='" + weightField + '\'' +
                ", weightFunction='" + weightFunction + '\'' +
                ", maxRows=" + maxRows +
                ", sort=" + sort +
                '}';
    }

    /**
     * Requires the same runtime class and equality by the parent's rule first. The required fields
     * and the defaulted maxRows and sort are then compared directly, while weightField,
     * weightFunction and excludeResultsKey are compared in a way that treats two nulls as equal.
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

        RollupRecAggregatorStageConfig that = ( RollupRecAggregatorStageConfig ) o;

        if ( !key.equals( that.key ) )
        {
            return false;
        }
        // maxRows and sort are always set by the constructor, so these direct equals calls never
        // see a null receiver.
        if ( !maxRows.equals( that.maxRows ) )
        {
            return false;
        }
        if ( !resultKey.equals( that.resultKey ) )
        {
            return false;
        }
        if ( !rollupField.equals( that.rollupField ) )
        {
            return false;
        }
        if ( !sort.equals( that.sort ) )
        {
            return false;
        }
        if ( weightField != null ? !weightField.equals( that.weightField ) : that.weightField != null )
        {
            return false;
        }
        if ( weightFunction != null ? !weightFunction.equals( that.weightFunction ) : that.weightFunction != null )
        {
            return false;
        }
        if ( excludeResultsKey != null ? !excludeResultsKey.equals( that.excludeResultsKey ) : that.excludeResultsKey != null )
        {
            return false;
        }

        return true;
    }

    /**
     * Folds the parent hash and the eight fields in order with multiplier 31, using 0 for the
     * three optional fields when they are null. For example, with default maxRows 10 and sort
     * true, the last two steps add 10 and then Boolean.TRUE's hash. The fields match those in
     * equals, so equal configs hash alike.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + resultKey.hashCode();
        result = 31 * result + rollupField.hashCode();
        result = 31 * result + ( weightField != null ? weightField.hashCode() : 0 );
        result = 31 * result + ( weightFunction != null ? weightFunction.hashCode() : 0 );
        result = 31 * result + ( excludeResultsKey != null ? excludeResultsKey.hashCode() : 0 );
        result = 31 * result + maxRows.hashCode();
        result = 31 * result + sort.hashCode();
        return result;
    }
}
