/*
 * Holds the settings for a sentence-splitting stage: the location of the sentence model and the
 * fields to split. Jackson reads an instance through the annotated constructor and writes the
 * model location back under the same sentenceModel key through its getter.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(
  type = "sentence-detection",
  title = "Sentence Detection",
  description = "Split a field into sentences"
)
@JsonTypeName("sentence-detection")
public class SentenceDetectionStageConfig extends StageConfig {
  private static final String SENTENCE_MODEL = "sentenceModel";
@Annotations.SchemaProperty(
  title = "Sentence Model",
  required = true,
  name = SENTENCE_MODEL
)
  private final String sentenceModelLocation;

  @Annotations.SchemaProperty(
    title = "Source Fields",
    required = true
  )
  @Annotations.ArrayProperty(minItems = 1)
  public final List<String> source;

  /**
   * A null source becomes an empty list and a non-null one is wrapped read-only, so getSource
   * never returns null. The model location is kept exactly as given, null included.
   */
  public SentenceDetectionStageConfig(@JsonProperty("id") String id,
                                      @JsonProperty(SENTENCE_MODEL) String sentenceModelLocation,
                                      @JsonProperty("source") List<String> source) {
    super(id);
    this.sentenceModelLocation = sentenceModelLocation;
    if (source != null) {
      this.source = Collections.unmodifiableList(source);
    } else {
      this.source = Collections.emptyList();
    }

  }

  @JsonProperty(SENTENCE_MODEL)
  public String getSentenceModelLocation() {
    return sentenceModelLocation;
  }

  public List<String> getSource() {
    return source;
  }
}
