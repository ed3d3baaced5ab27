/*
 * Configuration for the index-logging stage, carrying only an id and a detailed-logging flag, both
 * bound from JSON through the creator constructor.
 */
package com.ixsadex.apollo.pipeline.index.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("index-logging")
@Annotations.Schema(type = "index-logging", title = "Logging", description = "A stage that simply passes a document unchanged and logs it")
public class LoggingIndexStageConfig extends StageConfig {

  /**
   * Stays null when the JSON omits it, because this class does not fill in the schema default of
   * false.
   */
  @Annotations.SchemaProperty(title = "Detailed Logging", defaultValue = "false")
  private final Boolean detailed;

  @JsonCreator
  public LoggingIndexStageConfig(@JsonProperty("id") String id, @JsonProperty("detailed") Boolean detailed) {
    super(id);
    this.detailed = detailed;
  }

  @JsonProperty("detailed")
  public Boolean getDetailed() {
    return detailed;
  }
}
