/*
 * Describes a pipeline as an optional id plus an ordered, read-only list of stage configurations,
 * mapped to and from JSON; equality and hashing use both.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Pipeline {
  /**
   * The Optional field is hidden from JSON; getId exposes the id as a plain string that may be
   * null.
   */
  @JsonIgnore
  public final Optional<String> id;
  public final List<StageConfig> stages;

  @JsonCreator
  public Pipeline(@JsonProperty("id") String id, @JsonProperty("stages") List<? extends StageConfig> stages) {
    this.id = Optional.fromNullable(id);

    if (stages != null) {
      // A read-only view of the given list; a null list becomes an empty one.
      this.stages = Collections.unmodifiableList(stages);
    } else {
      this.stages = Collections.emptyList();
    }
  }

  public Pipeline(String id) {
    this(id, new ArrayList<StageConfig>());
  }

  public Pipeline newId(String id) {
    // The new pipeline shares this one's stage list.
    return new Pipeline(id, stages);
  }

  @JsonProperty("id")
  public String getId() {
    return id.orNull();
  }

  public List<StageConfig> getStages() {
    return stages;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Pipeline pipeline = (Pipeline) o;

    if (!id.equals(pipeline.id)) return false;
    if (!stages.equals(pipeline.stages)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + stages.hashCode();
    return result;
  }
}
