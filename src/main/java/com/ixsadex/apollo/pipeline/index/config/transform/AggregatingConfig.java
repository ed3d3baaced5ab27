/*
 * Immutable configuration, under the JSON type "aggregating-index", that carries only an
 * aggregation id next to the stage id. The schema marks the id as required, but the constructor
 * stores whatever it receives, null included, and the getter writes it back under the same key.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Schema(type = "aggregating-index", title = "Aggregating", description = "This stage aggregates documents on the fly.")
@JsonTypeName("aggregating-index")
public class AggregatingConfig extends StageConfig {

  @SchemaProperty(title = "Aggregation id", required = true)
  private final String aggregationId;

  @JsonCreator
  public AggregatingConfig(@JsonProperty("id") String id,
                           @JsonProperty("aggregationId") String aggregationId) {
    super(id);
    this.aggregationId = aggregationId;
  }

  @JsonProperty("aggregationId")
  public String getAggregationId() {
    return aggregationId;
  }
}
