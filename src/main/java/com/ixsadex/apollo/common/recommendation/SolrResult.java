/*
 * Wraps a map from field name to value with lookups, puts and removals, and compares results by
 * their field maps. When given a map, the instance stores that map itself rather than a copy, so
 * later changes through either side are shared.
 */
package com.ixsadex.apollo.common.recommendation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/*
 * Contains a set of fields
 */
public class SolrResult implements Serializable {

  private final Map<String, Object> fields;

  @JsonCreator
  public SolrResult(@JsonProperty("fields") Map<String, Object> fields) {
    if (fields != null) {
      this.fields = fields;
    } else {
      this.fields = new HashMap<>();
    }
  }

  public SolrResult() {
    fields = new HashMap<>();
  }

  @JsonProperty("fields")
  public Map<String, Object> getFields() {
    return fields;
  }

  public boolean containsKey(Object key) {
    return fields.containsKey(key);
  }

  public Object put(String key, Object value) {
    return fields.put(key, value);
  }

  public Object getFieldValue(String name) {
    return fields.get(name);
  }

  public void removeField(String name) {
    fields.remove(name);
  }

  @Override
  public String toString() {
    return "SolrResult" + fields;
  }

  /**
   * Copies every entry into a LinkedHashMap, which keeps the source map's iteration order and
   * gives the result its own map.
   */
  public static SolrResult getResultFromMap(Map<String, Object> map) {
    Map<String, Object> fields = new LinkedHashMap<>();
    for (String key : map.keySet()) {
      Object value = map.get(key);
      fields.put(key, value);
    }
    return new SolrResult(fields);
  }

  /**
   * Uses the map's hash, which agrees with the entry-by-entry comparison in equals.
   */
  @Override
  public final int hashCode() {
    return fields.hashCode();
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || object.getClass() != getClass()) {
      return false;
    }

    SolrResult other = (SolrResult) object;
    Map<String, Object> otherFields = other.getFields();
    if (fields.size() != otherFields.size()) {
      return false;
    }

    for (Map.Entry<String, Object> entry : fields.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      Object otherValue = otherFields.get(key);
      // A null value matches only a key that is present with null on the other side: {a=null}
      // against {b=null} has equal sizes and a null lookup, but containsKey("a") is false, so they
      // differ.
      if (value == null ? otherValue != null || !otherFields.containsKey(key) : !value.equals(otherValue)) {
        return false;
      }
    }

    return true;
  }

}
