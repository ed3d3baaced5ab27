/*
 * Describes one gazetteer lookup rule: the inherited source fields and target, the entity types
 * with their definition strings, an optional list of additional entities, and a case-sensitivity
 * flag. The constructor first turns both lists into non-null read-only views. It then folds each
 * list into a name-to-definitions map, which is kept out of JSON and offered for lookups. equals
 * and hashCode cover the two lists, the flag and both derived maps.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class LookupExtractionRule extends ExtractionRule {
  /**
   * Property names shared by the schema annotations, the creator parameters and the getters, so
   * all three stay in step.
   */
  private static final String ENTITY_TYPES = "entityTypes";
  private static final String ADDITIONAL_ENTITIES = "additionalEntities";
  private static final String CASE_SENSITIVE = "caseSensitive";

  @Annotations.SchemaProperty(title = "Entity Types", name = ENTITY_TYPES)
  private final List<EntityType> entityTypes;
  @Annotations.SchemaProperty(title = "Additional Entities", name = ADDITIONAL_ENTITIES)
  private final List<EntityType> additionalEntities;
  @Annotations.SchemaProperty(title = "Case Sensitive", name = CASE_SENSITIVE, defaultValue = "false")
  private final Boolean caseSensitive;
  /**
   * Built from entityTypes at construction and left out of JSON, since the list it comes from is
   * already serialized.
   */
  @JsonIgnore
  private final Map<String, List<String>> entityTypeMap;
  @JsonIgnore
  private final Map<String, List<String>> additionalEntityMap;

  @JsonCreator
  public LookupExtractionRule(@JsonProperty("source") List<String> source,
      @JsonProperty("target") String target,
      @JsonProperty(ENTITY_TYPES) List<EntityType> entityTypes,
      @JsonProperty(ADDITIONAL_ENTITIES) List<EntityType> additionalEntities,
      @JsonProperty(CASE_SENSITIVE) Boolean caseSensitive) throws IOException {
    super(source, target);

    if (entityTypes != null) {
      this.entityTypes = Collections.unmodifiableList(entityTypes);
    } else {
      this.entityTypes = Collections.emptyList();
    }

    if (additionalEntities != null) {
      this.additionalEntities = Collections.unmodifiableList(additionalEntities);
    } else {
      this.additionalEntities = Collections.emptyList();
    }

    this.caseSensitive = caseSensitive;

    // Both maps are built only after the lists have been normalized, so mapify never receives
    // null.
    this.entityTypeMap = mapify(this.entityTypes);
    this.additionalEntityMap = mapify(this.additionalEntities);
  }

  /**
   * Groups definitions by entity name. The first entity with a given name gets a fresh ArrayList
   * copy, and later entries with the same name are appended to that copy, so the EntityType lists
   * themselves are not changed. For example, city with [Paris] followed by city with [Rome, Oslo]
   * gives city -> [Paris, Rome, Oslo]. Each entity's definitions list must be non-null, because it
   * is either copied or appended.
   */
  private Map<String, List<String>> mapify(List<EntityType> entities) {
    Map<String, List<String>> map = new HashMap<>(entities.size());
    for (EntityType entity : entities) {
      if (map.containsKey(entity.getName())) {
        map.get(entity.getName()).addAll(entity.getEntityDefinitions());
      } else {
        map.put(entity.getName(), new ArrayList<>(entity.getEntityDefinitions()));
      }
    }
    return map;
  }

  @JsonProperty(ENTITY_TYPES)
  public List<EntityType> getEntityTypes() {
    return entityTypes;
  }

  @JsonProperty(ADDITIONAL_ENTITIES)
  public List<EntityType> getAdditionalEntities() {
    return additionalEntities;
  }

  @JsonProperty(CASE_SENSITIVE)
  public Boolean getCaseSensitive() {
    return caseSensitive;
  }

  @JsonIgnore
  public Map<String, List<String>> getEntityTypeMap() {
    return entityTypeMap;
  }

  @JsonIgnore
  public Map<String, List<String>> getAdditionalEntityMap() {
    return additionalEntityMap;
  }

  /**
   * A named entity and its list of definition strings, read from JSON and stored as given.
   */
  public static class EntityType {

    @Annotations.SchemaProperty(name = "name", title = "Entity Name", required = true)
    String name;

    @Annotations.SchemaProperty(name = "definitions", title = "Entity Definitions", required = true)
    List<String> entityDefinitions;

    @JsonCreator
    public EntityType(@JsonProperty("name") String name, @JsonProperty("definitions") List<String> entityDefinitions) {
      this.name = name;
      this.entityDefinitions = entityDefinitions;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("definitions")
    public List<String> getEntityDefinitions() {
      return entityDefinitions;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LookupExtractionRule that = (LookupExtractionRule) o;

    if (!entityTypes.equals(that.entityTypes)) return false;
    if (!additionalEntities.equals(that.additionalEntities)) return false;
    // caseSensitive may be null: two nulls count as equal, and null never equals a set flag.
    if (caseSensitive != null ? !caseSensitive.equals(that.caseSensitive) : that.caseSensitive != null) return false;
    if (!entityTypeMap.equals(that.entityTypeMap)) return false;
    return additionalEntityMap.equals(that.additionalEntityMap);

  }

  @Override
  public int hashCode() {
    // Combines the same fields as equals, using the usual multiplier of 31, so equal rules always
    // produce the same hash.
    int result = entityTypes.hashCode();
    result = 31 * result + additionalEntities.hashCode();
    result = 31 * result + (caseSensitive != null ? caseSensitive.hashCode() : 0);
    result = 31 * result + entityTypeMap.hashCode();
    result = 31 * result + additionalEntityMap.hashCode();
    return result;
  }
}
