/*
 * Holds one aggregate definition: a function type name, the source fields it reads, the target
 * field it writes and free-form parameters. Jackson builds instances through the annotated
 * four-argument constructor and skips unknown JSON properties. The three-argument constructor
 * delegates to that constructor with no parameters.
 */
package com.ixsadex.apollo.aggregation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * The aggregated fields and their functions
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FunctionSpec implements Serializable {

  public static final String NOOP = "noop";

  /**
   * The type of aggregation.
   */
  public String type;

  /**
   * The list of fields to aggregate.
   */
  public List<String> sourceFields;

  /**
   * The field in which the value of this aggregate should be stored.
   */
  public String targetField;

  /**
   * Custom parameters as key-value pairs.
   */
  public Map<String, Object> params;

  @JsonCreator
  public FunctionSpec(@JsonProperty("type") String type,
                      @JsonProperty("sourceFields") List<String> sourceFields,
                      @JsonProperty("targetField") String targetField,
                      @JsonProperty("params") Map<String, Object> params) {
    this.type = type;
    if (sourceFields != null) {
      // Wraps the caller's list as a read-only view rather than copying it, so later changes the
      // caller makes to that list still show through here.
      this.sourceFields = Collections.unmodifiableList(sourceFields);
    } else {
      // A null list becomes an empty immutable list, so readers never need a null check.
      this.sourceFields = Collections.emptyList();
    }
    this.targetField = targetField;
    // Params are copied into a fresh mutable map, and null input gives an empty map.
    this.params = new HashMap<>();
    if (params != null) {
      this.params.putAll(params);
    }
  }

  @JsonIgnore
  public FunctionSpec(String type, List<String> sourceFields, String targetField) {
    this(type, sourceFields, targetField, null);
  }

  @Override
  public String toString() {
    return "FuncSpec [type=" + type + ", sourceFields=" + sourceFields + ", targetField=" + targetField + ", params=" + params + "]";
  }
}
