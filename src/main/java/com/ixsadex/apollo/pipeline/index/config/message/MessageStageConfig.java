/*
 * Holds the settings shared by every message stage: sender, recipients, subject and body
 * templates, and whether and under which keys the result goes into the pipeline context. The class
 * is abstract and has no creator of its own. Subclasses own the @JsonCreator constructor and pass
 * all these values up, along with a fixed supported-type string that tells them apart. Getters use
 * the same keys the subclass constructors read, so a config serializes back under its input names.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Stage for sending messages to some Messaging service
 **/
public abstract class MessageStageConfig extends StageConfig {

  /**
   * Created empty for each instance and filled in the constructor, so this object owns the list
   * and does not share it with the caller; the initial capacity 3 is only a sizing hint.
   */
  @Annotations.SchemaProperty(title = "To", required = true, description = "Who to send the message to.  May be a string template similar to the body and subject. ")
  protected final List<String> to = new ArrayList<>(3);

  @Annotations.SchemaProperty(title = "From", required = true, description = "Who the message is from.  May be a string template similar to the body and subject. ")
  protected final String from;

  @Annotations.SchemaProperty(title = "Message Body Template", description = "A Message Template that is used to create the message body to send.  See https://theantlrguy.atlassian" +
      ".net/wiki/display/ST4/StringTemplate+4+Documentation for details on the template language", defaultValue = "Processing Document <doc.id>", required = true,
      hints = {"lengthy", "code"})
  protected final String messageBodyTemplate;

  @Annotations.SchemaProperty(title = "Message Subject Template", description = "A Message Template that is used to create the message subject to send.  See https://theantlrguy.atlassian" +
      ".net/wiki/display/ST4/StringTemplate+4+Documentation for details on the template language", defaultValue = "Hello", required = true)
  protected final String messageSubjectTemplate;

  /**
   * Unlike the fields above, this field and the two below are not final and are stored as given,
   * so an absent key leaves null rather than the schema default.
   */
  @Annotations.SchemaProperty(title = "Add to Pipeline Context", description = "Put the generated Message later in the pipeline.", defaultValue = "false", hints = "advanced")
  protected Boolean storeInContext;

  @Annotations.SchemaProperty(title = "Message Response Context Key", description = "The name of the key to store the MessageResponse under in the Pipeline Context.", hints = "advanced",
      defaultValue = "messageResponse")
  protected String responseKey;

  @Annotations.SchemaProperty(title = "Message Response Failure Key",
      description = "The name of the key to store a boolean if sending a message failed.  If set, you can check the MessageResponse errorCode " +
          "and other attributes for the reason.",
      hints = "advanced",
      defaultValue = "messageResponseFailure")
  protected String errorKey;

  /**
   * Not bound from JSON: each subclass passes its own constant, such as "log", "smtp" or "slack".
   */
  protected String supportedType;

  public MessageStageConfig(@JsonProperty("id") String id,
                            @JsonProperty("from") String from,
                            @JsonProperty("to") List<String> to,
                            @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                            @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                            @JsonProperty("storeInContext") Boolean storeInContext,
                            @JsonProperty("responseKey") String responseKey,
                            @JsonProperty("errorKey") String errorKey,
                            String supportedType) {
    super(id);
    this.supportedType = supportedType;
    this.from = from;
    // Recipients are copied into this object's list with duplicates kept. A null list leaves it
    // empty, so getTo never returns null.
    if (to != null) {
      this.to.addAll(to);
    }
    this.messageBodyTemplate = messageBodyTemplate;
    this.messageSubjectTemplate = messageSubjectTemplate;
    this.storeInContext = storeInContext;
    this.responseKey = responseKey;
    this.errorKey = errorKey;


  }

  public String getSupportedType() {
    return supportedType;
  }

  /**
   * Returns the boxed value, which is null when the key was absent.
   */
  @JsonProperty("storeInContext")
  public Boolean isStoreInContext() {
    return storeInContext;
  }

  @JsonProperty("messageBodyTemplate")
  public String getMessageBodyTemplate() {
    return messageBodyTemplate;
  }

  @JsonProperty("messageSubjectTemplate")
  public String getMessageSubjectTemplate() {
    return messageSubjectTemplate;
  }


  @JsonProperty("responseKey")
  public String getResponseKey() {
    return responseKey;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  @JsonProperty("to")
  public List<String> getTo() {
    return to;
  }

  @JsonProperty("from")
  public String getFrom() {
    return from;
  }


  @JsonProperty("errorKey")
  public String getErrorKey() {
    return errorKey;
  }


}
