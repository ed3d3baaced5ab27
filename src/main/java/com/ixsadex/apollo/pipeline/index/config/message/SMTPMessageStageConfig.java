/*
 * Configures a message stage that sends mail over SMTP. It adds a user name and password to the
 * common message settings and fixes the supported type to "smtp". The credentials are bound from
 * JSON like every other field and are returned by getters under the same keys.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("smtp-message")
@Annotations.Schema(
    type = "smtp-message",
    title = "Send email (via SMTP)",
    description = "Send an SMTP Message using the Fusion Messaging Service.  This " +
        "can be used for things like alerting, emailing results and more."
)
public class SMTPMessageStageConfig extends MessageStageConfig {

  /**
   * The schema marks both credentials required, but they are stored here without checks, so a
   * missing key leaves null.
   */
  @Annotations.SchemaProperty(title = "SMTP Username", required = true, description = "The SMTP user to send the message from")
  protected final String smtpUser;
  /**
   * The "secret" hint is part of the schema annotation only; this class stores and returns the
   * value unchanged.
   */
  @Annotations.SchemaProperty(title = "SMTP Password", required = true, description = "The SMTP password for the user credentials", hints = "secret")
  protected final String smtpPassword;

  @JsonCreator
  public SMTPMessageStageConfig(@JsonProperty("id") String id,
                                @JsonProperty("from") String from,
                                @JsonProperty("to") List<String> to,
                                @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                @JsonProperty("storeInContext") Boolean storeInContext,
                                @JsonProperty("responseKey") String responseKey,
                                @JsonProperty("errorKey") String errorKey,
                                @JsonProperty("smtpUser") String smtpUser,
                                @JsonProperty("smtpPassword") String smtpPassword) {
    // "smtp" is the fixed supported type handed to the shared constructor; every other value is
    // passed through unchanged in the order the parent expects.
    super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "smtp");
    this.smtpUser = smtpUser;
    this.smtpPassword = smtpPassword;
  }

  @JsonProperty("smtpUser")
  public String getSmtpUser() {
    return smtpUser;
  }

  @JsonProperty("smtpPassword")
  public String getSmtpPassword() {
    return smtpPassword;
  }
}
