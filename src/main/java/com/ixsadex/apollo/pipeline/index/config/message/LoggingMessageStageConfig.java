/*
 * Configures a message stage that writes the message to a log instead of sending it elsewhere. It
 * takes every common message setting from JSON and fixes the supported type to "log". The only
 * extra setting is the level to log at.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("logging-message")
@Annotations.Schema(
    type = "logging-message",
    title = "Log a Message",
    description = "Log a Message to the configured logging system in Fusion using the messaging service"
)
public class LoggingMessageStageConfig extends MessageStageConfig {

  /**
   * The allowed values and the default "info" are schema metadata only; the constructor stores
   * whatever string arrives, including null or any other text.
   */
  @Annotations.SchemaProperty(title = "Log Level", description = "The Log Level.  May be: debug, info, warn, error")
  @Annotations.StringProperty(allowedValues = {"debug", "info", "warn", "error"},
      defaultValue = "info")
  protected final String logLevel;

  @JsonCreator
  public LoggingMessageStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty("from") String from,
                                   @JsonProperty("to") List<String> to,
                                   @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                   @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                   @JsonProperty("storeInContext") Boolean storeInContext,
                                   @JsonProperty("responseKey") String responseKey,
                                   @JsonProperty("errorKey") String errorKey,
                                   @JsonProperty("logLevel") String level) {
    // "log" is passed as the supported type and is not read from JSON, so every instance of this
    // class reports the same type.
    super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "log");
    this.logLevel = level;
  }

  @JsonProperty("logLevel")
  public String getLogLevel() {
    return logLevel;
  }
}
