/*
 * Configuration for the nlp-extractor stage: a list of OpenNLP named-entity rules bound from JSON.
 * Each rule names the sentence and tokenizer model locations and inherits its source fields and
 * target. It also holds a list of entity types, each pairing a name with one definition string.
 * When a rule is built it turns that list into a name-to-definition map, so consumers can look up
 * an entity by name without scanning the list.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("nlp-extractor")
@Annotations.Schema(type = "nlp-extractor", title = "OpenNLP NER Extractor", description = "This stage allows you to extract named entities using natural language processing models")
public class OpenNlpExtractorConfig extends ExtractionStageConfig<OpenNlpExtractorConfig.OpenNlpExtractorRule> {

  @Annotations.SchemaProperty(title = "Extractor Rules")
  private final List<OpenNlpExtractorRule> rules;

  @JsonCreator
  public OpenNlpExtractorConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<OpenNlpExtractorRule> rules) {
    super(id);

    // A missing rules array becomes an empty list, and a supplied one is wrapped read-only.
    if (rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }

  }

  @Override
  @JsonProperty("rules")
  public List<OpenNlpExtractorRule> getRules() {
    return rules;
  }

  public static class OpenNlpExtractorRule extends ExtractionRule {
    /**
     * JSON property names reused by the schema annotations, the creator parameters and the
     * getters.
     */
    private static final String ENTITY_TYPES = "entityTypes";
    private static final String SENTENCE_MODEL = "sentenceModel";
    private static final String TOKENIZER_MODEL = "tokenizerModel";

    /**
     * Both model locations are marked required in the schema, but they are stored as given with no
     * check here.
     */
    @Annotations.SchemaProperty(title = "Sentence Model", required = true, name = SENTENCE_MODEL)
    private final String sentenceModelLocation;
    @Annotations.SchemaProperty(title = "Tokenizer Model", required = true, name = TOKENIZER_MODEL)
    private final String tokenizerModelLocation;
    @Annotations.SchemaProperty(title = "Entity Types", name = ENTITY_TYPES)
    private final List<EntityType> entityTypes;
    @JsonIgnore
    private final Map<String, String> entityTypeMap;

    @JsonCreator
    public OpenNlpExtractorRule(@JsonProperty("source") List<String> source,
        @JsonProperty("target") String target,
        @JsonProperty(SENTENCE_MODEL) String sentenceModel,
        @JsonProperty(TOKENIZER_MODEL) String tokenizerModel,
        @JsonProperty(ENTITY_TYPES) List<EntityType> entityTypes) {
      super(source, target);

      sentenceModelLocation = sentenceModel;
      tokenizerModelLocation = tokenizerModel;
      // Entity types are normalized to a non-null list before mapify reads them.
      if (entityTypes != null) {
        this.entityTypes = Collections.unmodifiableList(entityTypes);
      } else {
        this.entityTypes = Collections.emptyList();
      }
      this.entityTypeMap = mapify(this.entityTypes);
    }

    /**
     * Maps each entity name to its definition. Unlike the lookup rule, duplicate names are not
     * merged: a later entry replaces an earlier one, so person -> a followed by person -> b leaves
     * person -> b. A null name is accepted, because HashMap allows a null key.
     */
    private Map<String, String> mapify(List<EntityType> entityTypes) {
      Map<String, String> map = new HashMap<>(entityTypes.size());
      for (EntityType entityType : entityTypes) {
        map.put(entityType.getName(), entityType.getDefinition());
      }
      return map;
    }

    @JsonProperty(SENTENCE_MODEL)
    public String getSentenceModelLocation() {
      return sentenceModelLocation;
    }

    @JsonProperty(TOKENIZER_MODEL)
    public String getTokenizerModelLocation() {
      return tokenizerModelLocation;
    }

    @JsonProperty(ENTITY_TYPES)
    public List<EntityType> getEntityTypes() {
      return entityTypes;
    }

    @JsonIgnore
    public Map<String, String> getEntityTypeMap() {
      return entityTypeMap;
    }
  }

  /**
   * Holds a single definition per name, unlike the lookup rule's entity type, which holds a list
   * of definitions.
   */
  public static class EntityType {

    @Annotations.SchemaProperty(name = "name", title = "Entity Name", required = true)
    String name;

    @Annotations.SchemaProperty(name = "definition", title = "Entity Definition", required = true)
    String definition;

    @JsonCreator
    public EntityType(@JsonProperty("name") String name, @JsonProperty("definition") String definition) {
      this.name = name;
      this.definition = definition;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("definition")
    public String getDefinition() {
      return definition;
    }
  }
}
