/*
 * Configuration for a stage that aggregates query results, identified by an aggregation id. It
 * reads Solr results from a context key, saves the output under a result key, and caps the output
 * at a maximum row count. Jackson builds it through the annotated constructor. Only maxRows gets a
 * default; the other values are stored as given.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("aggregating-query")
@Schema(type = "aggregating-query",
        title = "Aggregate Query Results",
        description = "Aggregate query results using the aggregators framework")
public class AggregatingQueryConfig extends StageConfig {

    @SchemaProperty(required = true, title = "Aggregation id")
    private final String aggregationId;

    @SchemaProperty(description = "The key name to use from context to read Solr results.", title = "Key")
    public final String key;

    @SchemaProperty(description = "The key name to which the results should be saved", title = "Result Key", required = true)
    public final String resultKey;

    @SchemaProperty(description = "The maximum number of results to return", title = "Max rows", defaultValue = "10")
    public final Integer maxRows;

    @JsonCreator
    public AggregatingQueryConfig(@JsonProperty("id") String id, @JsonProperty("aggregationId") String aggregationId,
                                  @JsonProperty("key") String key, @JsonProperty("resultKey") String resultKey,
                                  @JsonProperty("maxRows") Integer maxRows) {
        super(id);
        this.aggregationId = aggregationId;
        this.key = key;
        this.resultKey = resultKey;
        // A null maxRows, whether absent or explicit, becomes 10. An explicit 0 or a negative
        // value is kept as given.
        this.maxRows = maxRows != null ? maxRows : 10;
    }

    @JsonProperty("aggregationId")
    public String getAggregationId() {
        return aggregationId;
    }

    public String getKey() {
        return key;
    }

    public String getResultKey() {
        return resultKey;
    }

    public Integer getMaxRows() {
        return maxRows;
    }

}
