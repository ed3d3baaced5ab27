/*
 * Concrete set-property configuration for index stages, registered under the JSON type
 * index-set-property. Its JSON creator binds every shared condition and output setting and hands
 * them to the abstract parent. It keeps only the output type itself, which the schema limits to
 * document or context.
 */
package com.ixsadex.apollo.pipeline.index.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("index-set-property")
@Annotations.Schema(type = "index-set-property", title = "Set Property", description = "A stage can conditionally set a value on a document or into the Pipeline Context for downstream consumption by having any one of the simple conditions return true.  If you wish to "
    + "have a more complex condition than the ones provided here, than use the Javascript Conditional option available on the stage.")
public class SetPropertyIndexStageConfig extends AbstractSetPropertyStageConfig {

  /**
   * Output-type value for writing onto the document, the counterpart of the inherited
   * CONTEXT_OUTPUT_TYPE.
   */
  public static final String DOCUMENT_OUTPUT_TYPE = "document";

  @Annotations.SchemaProperty(title = "Output Type", description = "Should we set the flag on the document or in the Pipeline Context?")
  @Annotations.StringProperty(allowedValues = {DOCUMENT_OUTPUT_TYPE, CONTEXT_OUTPUT_TYPE})
  private final String outputType;

  /**
   * The JSON name whatMatched is bound to the parent's whatMatchedKey; the other JSON names match
   * their parameters.
   */
  @JsonCreator
  public SetPropertyIndexStageConfig(@JsonProperty("id") String id, @JsonProperty("source") List<String> source, @JsonProperty("ifEquals") String ifEquals, @JsonProperty("regularExpression") String regularExpression,
      @JsonProperty("outputType") String outputType, @JsonProperty("outputKey") String outputKey, @JsonProperty("outputValue") String outputValue, @JsonProperty("whatMatched") String whatMatchedKey) {
    super(id, source, ifEquals, regularExpression, outputKey, outputValue, whatMatchedKey);
    this.outputType = outputType;
  }

  /**
   * Returns the stored string without checking it against the allowed values, and null when the
   * JSON omits outputType.
   */
  @Override
  @JsonProperty("outputType")
  public String getOutputType() {
    return outputType;
  }

}
