/*
 * Holds the settings for the signal-formatter pipeline stage, read from and written to JSON
 * through the Jackson annotations and described for a schema through the Annotations markers. The
 * constructor copies the incoming type list into two collections: an ordered list, which is
 * serialized, and a set for lookups, which is not. It also builds one DateUtils from the locale,
 * and every caller of getDateUtils shares it. The getters for both collections return read-only
 * views, so the stored values can only be set at construction.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.DefaultValue;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("signal-formatter")
@Annotations.Schema(type = "signal-formatter", title = "Signal formatter", description = "This stage makes sure that incoming documents are properly formatted signal events.")
public class SignalFormatterConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Flatten", description = "Flatten nested values.", defaultValue = "true")
  private final boolean flatten;

  @Annotations.SchemaProperty(title = "Allowed Types", description = "List of allowed signal types.")
  private final List<String> allowedTypes;

  @Annotations.SchemaProperty(title = "Undefined Type", description = "Signal type when undefined. Null discards events with undefined type.")
  private final String undefinedType;

  @Annotations.SchemaProperty(title = "Timestamp locale", description = "Use this locale when parsing timestamp information. Null uses platform default locale.")
  private final String timestampLocale;

  private transient final Set<String> allowedTypesSet;
  /**
   * Not serialized, so an instance read from JSON gets it rebuilt by the constructor from
   * timestampLocale.
   */
  private transient final DateUtils dateUtils;

  @JsonCreator
  public SignalFormatterConfig(@JsonProperty("id") String id,
                               @JsonProperty("flatten") @DefaultValue("true") Boolean flatten,
                               @JsonProperty("allowedTypes") List<String> allowedTypes,
                               @JsonProperty("undefinedType") String undefinedType,
                               @JsonProperty("timestampLocale") String timestampLocale) {

    super(id);
    // Both collections start empty and stay empty when the argument is null or empty, so getters
    // never return null.
    this.allowedTypes = new ArrayList<>();
    allowedTypesSet = new HashSet<>();

    // A missing "flatten" in the JSON arrives as null and is treated as true, matching the schema
    // default.
    this.flatten = flatten != null ? flatten : true;
    if (allowedTypes != null && !allowedTypes.isEmpty()) {
      this.allowedTypes.addAll(allowedTypes);
      // Example: ["click","view","click"] gives a list of three entries and a set of two.
      allowedTypesSet.addAll(allowedTypes);
    }
    this.undefinedType = undefinedType;
    this.timestampLocale = timestampLocale;

    this.dateUtils = new DateUtils(true, timestampLocale, null);
  }

  @JsonProperty("flatten")
  public boolean isFlatten() {
    return flatten;
  }

  @JsonProperty("allowedTypes")
  public List<String> getAllowedTypes() {
    return Collections.unmodifiableList(allowedTypes);
  }

  @JsonProperty("undefinedType")
  public String getUndefinedType() {
    return undefinedType;
  }

  @JsonProperty("timestampLocale")
  public String getTimestampLocale() {
    return timestampLocale;
  }

  @JsonIgnore
  public Set<String> getAllowedTypesSet() {
    return Collections.unmodifiableSet(allowedTypesSet);
  }

  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }
}
