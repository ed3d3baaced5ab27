/*
 * Configures a message stage that posts to Slack. It adds no settings of its own and only binds
 * the common message fields from JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("slack-message")
@Annotations.Schema(
    type = "slack-message",
    title = "Send Slack Message",
    description = "Send a Slack Message using the Fusion Messaging Service.  This can be used for things like alerting and more."
)
public class SlackMessageStageConfig extends MessageStageConfig {
  @JsonCreator
  public SlackMessageStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("from") String from,
                                 @JsonProperty("to") List<String> to,
                                 @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                 @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                 @JsonProperty("storeInContext") Boolean storeInContext,
                                 @JsonProperty("responseKey") String responseKey,
                                 @JsonProperty("errorKey") String errorKey) {
    // The fixed supported type "slack" is the only thing that distinguishes this config from the
    // other message stages, since every other argument is passed straight through.
    super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "slack");
  }
}
