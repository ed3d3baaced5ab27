/*
 * Immutable configuration for a stage that calls another pipeline, read from and written to JSON
 * by Jackson under the type name "apollo". The constructor stores the pipeline id and the optional
 * collection exactly as given, with no defaults or checks, and the getters write them back under
 * the same property names.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("apollo")
@Schema(type = "apollo", title = "Fusion Pipeline", description = "Call another Fusion pipeline")
public class ApolloStageConfig extends StageConfig {

  @SchemaProperty(title = "Collection")
  protected final String collection;

  /**
   * The required flag only describes the schema, and the constructor still accepts a null
   * pipeline.
   */
  @SchemaProperty(title = "Pipeline ID", required = true)
  protected final String pipeline;

  @JsonCreator
  public ApolloStageConfig(@JsonProperty("id") String id, @JsonProperty("pipeline") String pipeline,
                           @JsonProperty("collection") String collection) {
    super(id);
    this.pipeline = pipeline;
    this.collection = collection;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return collection;
  }

  @JsonProperty("pipeline")
  public String getPipeline() {
    return pipeline;
  }
}
