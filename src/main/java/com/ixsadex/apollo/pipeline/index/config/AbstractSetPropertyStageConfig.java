/*
 * Holds the immutable settings shared by set-property stages: which fields or context keys to
 * test, the equality and regular-expression conditions, and the key, value and match-report key to
 * write. A subclass passes every value through the single constructor and decides where the result
 * goes by implementing getOutputType. The getters expose the fields for JSON serialization.
 */
package com.ixsadex.apollo.pipeline.index.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.com.fasterxml.jackson.annotation.JsonProperty;

public abstract class AbstractSetPropertyStageConfig extends StageConfig {

  /**
   * Output-type value for the pipeline context. It lives here so every subclass can offer it next
   * to its own destinations, as SetPropertyIndexStageConfig does with its document type.
   */
  public static final String CONTEXT_OUTPUT_TYPE = "context";

  @Annotations.SchemaProperty(title = "Source", description = "The source fields and context keys to check conditions against.  If just the source fields are set and nothing else, than only set the property if all fields are present and "
      + "non-null on the document.  May be a String Template.")
  protected final List<String> source;

  @Annotations.SchemaProperty(title = "If Value Equals", description = "Check whether a value equals another value.  Valid entries for this are: another field/context key, the word 'null' or 'not null' (without the quotes) or a literal string (e.g. \"match\") in "
      + "quotes (single or double).  The value may be a String Template.")
  protected final String ifEquals;

  @Annotations.SchemaProperty(title = "Regular Expression Match", description = "Apply the regular expression to the source fields and or context keys.  If any of them match, than set the property.  The implementation returns true if the regular expression matches anywhere in the "
      + "string.")
  protected final String regularExpression;

  @Annotations.SchemaProperty(title = "Output Key", defaultValue = "setPropertyKey",
      description = "The name of the key to insert into the output location (document or context). "
              + "May be a String Template. See https://theantlrguy.atlassian.net/wiki/display/ST4/StringTemplate+4+Documentation")
  protected final String outputKey;

  @Annotations.SchemaProperty(title = "Output Value", defaultValue = "true",
      description = "The value to set.  May be a String Template. "
              + "See https://theantlrguy.atlassian.net/wiki/display/ST4/StringTemplate+4+Documentation")
  protected final String outputValue;

  @Annotations.SchemaProperty(title = "What Matched Key", defaultValue = "whatMatched", description = "The name of the context key to use to store a space separated list of what conditionals matched.")
  protected final String whatMatchedKey;

  public AbstractSetPropertyStageConfig(String id, List<String> source, String ifEquals, String regularExpression, String outputKey, String outputValue, String whatMatchedKey) {
    super(id);
    // A null source becomes an empty list, so getSource never returns null. A non-null list is
    // wrapped rather than copied, so later changes to the caller's list still show through the
    // read-only view.
    if (source != null) this.source = Collections.unmodifiableList(source);
    else this.source = Collections.emptyList();
    // The remaining settings are stored exactly as given, including null, so the schema defaults
    // such as setPropertyKey and true are not filled in by this constructor.
    this.ifEquals = ifEquals;
    this.regularExpression = regularExpression;
    this.outputKey = outputKey;
    this.outputValue = outputValue;
    this.whatMatchedKey = whatMatchedKey;
  }

  /**
   * Serialized as whatMatched, the same JSON name SetPropertyIndexStageConfig reads this value
   * from.
   */
  @JsonProperty("whatMatched")
  public String getWhatMatchedKey() {
    return whatMatchedKey;
  }

  @JsonProperty("source")
  public List<String> getSource() {
    return source;
  }

  @JsonProperty("equals")
  public String getIfEquals() {
    return ifEquals;
  }

  @JsonProperty("regex")
  public String getRegularExpression() {
    return regularExpression;
  }

  @JsonProperty("outputKey")
  public String getOutputKey() {
    return outputKey;
  }

  @JsonProperty("outputValue")
  public String getOutputValue() {
    return outputValue;
  }

  /**
   * Subclasses return where the output key is written, for example CONTEXT_OUTPUT_TYPE.
   */
  public abstract String getOutputType();
}
