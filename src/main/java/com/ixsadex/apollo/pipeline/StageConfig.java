/*
 * Base class for pipeline stage configurations that Jackson reads and writes polymorphically. The
 * subclass is chosen by a "type" property whose value comes from that subclass's JsonTypeName
 * annotation. The constructor chain fills in defaults: a random UUID id, skip false, and a label
 * equal to the type name. Unknown JSON keys are kept in additionalProperties and written back as
 * top-level fields. Equality and hashing use only id and type.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonAnyGetter;
import shaded.org.codehaus.jackson.annotate.JsonAnySetter;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeInfo;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;
import shaded.org.codehaus.jackson.node.ObjectNode;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
public abstract class StageConfig {
  private static final Logger log = LoggerFactory.getLogger(StageConfig.class);

  protected final Optional<String> id;

  @Annotations.SchemaProperty(title = "Skip This Stage", hints = "advanced", defaultValue = "false")
  protected final boolean skip;

  @Annotations.SchemaProperty(title = "Label")
  @Annotations.StringProperty(maxLength = 255)
  protected String label;

  @Annotations.SchemaProperty(title = "Conditional Script", hints = {"code", "javascript", "advanced"})
  protected String condition;

  /**
   * Filled by the any-setter during deserialization and written back as top-level fields by the
   * any-getter.
   */
  protected final Map<String, Object> additionalProperties = new HashMap<>();

  protected final String type;

  protected StageConfig(String id) {
    this(id, false);
  }

  protected StageConfig(String id, Boolean skip) {
    this(id, skip, null);
  }

  protected StageConfig(String id, Boolean skip, String condition) {
    this(id, skip, condition, null);
  }

  protected StageConfig(String id, Boolean skip, String condition, String label) {
    if (skip == null) {
      this.skip = false;
    } else {
      this.skip = skip;
    }

    if (id == null) {
      // A null id gets a random UUID, so every config has an id present.
      this.id = Optional.of(UUID.randomUUID().toString());
    } else {
      this.id = Optional.of(id);
    }

    this.condition = condition;
    // Resolved per concrete class through the cache below; it is null when the class has no
    // JsonTypeName annotation.
    this.type = getType(this.getClass());

    if (label == null) {
      // A missing label falls back to the type name, e.g. "ref" for StageRef.
      this.label = this.type;
    } else {
      this.label = label;
    }
  }

  public Optional<String> getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public static String getType(Class<? extends StageConfig> stageConfigClass) {
    try {
      // Guava throws InvalidCacheLoadException when the loader returns null, which happens for an
      // unannotated class. That and any load failure are logged and turned into null.
      return cache.get(stageConfigClass);
    } catch (ExecutionException e) {
      log.error("Error getting type for StageConfig class " + stageConfigClass.getCanonicalName() + ": ", e);
      return null;
    } catch (CacheLoader.InvalidCacheLoadException e) {
      log.error("Error getting type for StageConfig: ", e);
      return null;
    }
  }

  /**
   * Holds at most 200 classes; an evicted class is read again from its annotation on its next
   * lookup.
   */
  private static LoadingCache<Class<? extends StageConfig>, String> cache
      = CacheBuilder.newBuilder().maximumSize(200).build(
          new CacheLoader<Class<? extends StageConfig>, String>() {
            @Override
            public String load(Class<? extends StageConfig> key) throws Exception {
              JsonTypeName typeName = key.getAnnotation(JsonTypeName.class);
              if (typeName != null) {
                return typeName.value();
              }
              // Returning null makes the cache raise InvalidCacheLoadException instead of storing
              // a value.
              return null;
            }
          });

  public static String getType(StageConfig stageConfig) {
    return getType(stageConfig.getClass());
  }

  @JsonProperty("skip")
  public boolean getSkip() {
    return skip;
  }

  @JsonProperty("condition")
  public String getCondition() {
    return condition;
  }

  @JsonProperty("condition")
  public void setCondition(String condition) {
    this.condition = condition;
  }

  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  @JsonProperty("label")
  public void setLabel(String label) {
    this.label = label;
  }

  @JsonAnySetter
  public void addAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  public static <T> T newId(ObjectMapper mapper, T obj, String id) throws IOException {
    // Serializes the object to a tree, replaces "id", and reads the tree back into the same
    // concrete class. The result is a new instance whose other fields come through the JSON round
    // trip.
    ObjectNode existing = mapper.valueToTree(obj);
    existing.put("id", id);
    return mapper.readValue(existing, (Class<T>) obj.getClass());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    StageConfig that = (StageConfig) o;

    // skip, label, condition and additional properties are not compared.
    if (!id.equals(that.id)) {
      return false;
    }
    if (!type.equals(that.type)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }

}
