/*
 * Holds the settings for a part-of-speech tagging stage: where the tokenizer model and the tagging
 * model are found, and which document fields to tag. Jackson builds an instance through the
 * annotated constructor and writes it back through the annotated getters. The private key
 * constants tie the schema property names, the constructor parameters and the getter names
 * together, so one key is used both for reading and for writing.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(
  type = "part-of-speech",
  title = "Part of Speech",
  description = "Tag sentences with part of speech information.  Requires Sentence Detection on the same fields earlier in the pipeline"
)
@JsonTypeName("part-of-speech")
public class PartOfSpeechStageConfig extends StageConfig {
  /**
   * Used for the schema name, the constructor parameter and the getter, so renaming it changes the
   * JSON key in all three places at once.
   */
  private static final String POS_MODEL = "posModel";
  private static final String TOKENIZER_MODEL = "tokenizerModel";
  @Annotations.SchemaProperty(
    title = "Tokenizer Model",
    required = true,
    name = PartOfSpeechStageConfig.TOKENIZER_MODEL
  )
  private final String tokenizerModelLocation;
  @Annotations.SchemaProperty(
    title = "Part of Speech Model",
    required = true,
    name = PartOfSpeechStageConfig.POS_MODEL
  )
  private final String posModelLocation;
  @Annotations.SchemaProperty(
    title = "Source Fields",
    required = true
  )
  @Annotations.ArrayProperty(minItems = 1)
  public final List<String> source;

  /**
   * Both model locations are stored as given, so a missing one stays null. The source list is
   * wrapped as a read-only view rather than copied, and a null list becomes an empty one, so
   * getSource never returns null.
   */
  public PartOfSpeechStageConfig(@JsonProperty("id") String id, @JsonProperty(POS_MODEL) String posModelLocation, @JsonProperty(TOKENIZER_MODEL) String tokenizerModel, @JsonProperty("source") List<String> source) {
    super(id);
    this.posModelLocation = posModelLocation;
    this.tokenizerModelLocation = tokenizerModel;
    if (source != null) {
      this.source = Collections.unmodifiableList(source);
    } else {
      this.source = Collections.emptyList();
    }
  }

  @JsonProperty(POS_MODEL)
  public String getPosModelLocation() {
    return posModelLocation;
  }

  @JsonProperty(TOKENIZER_MODEL)
  public String getTokenizerModelLocation() {
    return tokenizerModelLocation;
  }

  public List<String> getSource() {
    return source;
  }
}
