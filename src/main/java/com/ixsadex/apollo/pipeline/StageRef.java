/*
 * A stage config of type "ref" that points to another stage by id and carries a read-only map of
 * parameters for it. Unlike its base class it requires an id, and its equality uses the id and the
 * parameters.
 */
package com.ixsadex.apollo.pipeline;

import java.util.Collections;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("ref")
public class StageRef extends StageConfig {
  private final Map<String, Object> stageParams;

  public StageRef(String stageId, Map<String, Object> stageParams, Boolean skip) {
    this(stageId, stageParams, skip, null);
  }

  @JsonCreator
  public StageRef(@JsonProperty("id") String stageId,
                  @JsonProperty("stageParams") Map<String, Object> stageParams,
                  @JsonProperty("skip") Boolean skip,
                  @JsonProperty("condition") String condition) {
    // No label is passed, so the base class sets it to the type name "ref".
    super(stageId, skip, condition);
    // Java requires the super call first. Without this check, the base class would have generated
    // a UUID for a null id.
    if (stageId == null) {
      throw new IllegalArgumentException("id must not be null");
    }
    if (stageParams != null) {
      // A read-only view; a null map becomes an empty one.
      this.stageParams = Collections.unmodifiableMap(stageParams);
    } else {
      this.stageParams = Collections.emptyMap();
    }
  }

  public Map<String, Object> getStageParams() {
    return stageParams;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StageRef stageRef = (StageRef) o;

    // Type needs no check because the classes already match; skip and condition are not compared.
    if (!id.equals(stageRef.id)) return false;
    if (!stageParams.equals(stageRef.stageParams)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + stageParams.hashCode();
    return result;
  }

}
