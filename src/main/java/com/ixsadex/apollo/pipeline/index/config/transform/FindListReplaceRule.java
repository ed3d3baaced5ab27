/*
 * One rule for a find-and-replace stage: the field to search, the name of a stored blob that holds
 * the list, the replacement value and whether matching is case sensitive. It is a plain immutable
 * holder that goes through JSON via its creator and getters. Nothing is defaulted or checked, so
 * every field may be null.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class FindListReplaceRule {

  @SchemaProperty(name = "sourceField", title = "Source Field", required = true)
  private final String sourceField;

  @SchemaProperty(name = "listLocation", title = "Blob name of the list", required = true)
  private final String listLocation;

  /**
   * The schema advertises an empty-string default here and true for caseSensitive, but neither
   * default is applied in this class. A JSON rule that omits them yields null from
   * getReplacementValue and getCaseSensitive, so the code that reads them has to handle null.
   */
  @SchemaProperty(name = "replacementValue", title = "Replacement Value", defaultValue = "")
  private final String replacementValue;

  @SchemaProperty(name = "caseSensitive", title = "Case sensitive", defaultValue = "true")
  private final Boolean caseSensitive;

  @JsonCreator
  public FindListReplaceRule(@JsonProperty("sourceField") String sourceField,
                             @JsonProperty("listLocation") String listLocation,
                             @JsonProperty("replacementValue") String replacementValue,
                             @JsonProperty("caseSensitive") Boolean caseSensitive) {
    this.sourceField = sourceField;
    this.listLocation = listLocation;
    this.replacementValue = replacementValue;
    this.caseSensitive = caseSensitive;
  }

  @Override
  public String toString() {
    return "FindReplaceRule{" +
            "sourceField='" + sourceField + '\'' +
            ", listLocation='" + listLocation + '\'' +
            ", replacementValue='" + replacementValue + '\'' +
            ", caseSensitive=" + caseSensitive +
            '}';
  }

  @JsonProperty("sourceField")
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("listLocation")
  public String getListLocation() {
    return listLocation;
  }

  @JsonProperty("replacementValue")
  public String getReplacementValue() {
    return replacementValue;
  }

  @JsonProperty("caseSensitive")
  public Boolean getCaseSensitive() {
    return caseSensitive;
  }
}
