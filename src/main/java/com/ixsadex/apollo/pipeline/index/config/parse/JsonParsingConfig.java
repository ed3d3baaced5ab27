/*
 * Describes a JSON parsing stage: which field holds the raw JSON, the path at which it is split
 * into separate documents, and a list of rules that map JSON paths to destination fields. Jackson
 * builds it through the creator constructors of both the outer class and the nested rule class.
 * Each rule can render itself as a mapping string of the form field:path, or just the path when no
 * field is named.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(
  type = "json-parser",
  title = "JSON Parser",
  description = "This stage parses JSON content from a document field into new documents"
)
@JsonTypeName("json-parser")
public class JsonParsingConfig extends StageConfig implements ParsingConfig {

  @Annotations.SchemaProperty(
    title = "Source Field",
    description = "The document field where the CSV content should be read from",
    defaultValue = "_raw_content_"
  )
  private final String sourceField;

  /**
   * Stored as given; the required flag and the slash default are schema metadata only and are not
   * enforced here.
   */
  @Annotations.SchemaProperty(
    title = "JSON split point",
    required = true,
    defaultValue = "/"
  )
  private final String splitPath;

  @Annotations.SchemaProperty(
    title = "JSON mapping rules"
  )
  private final List<JsonMappingRule> mappingRules;

  @JsonCreator
  public JsonParsingConfig(@JsonProperty("id") String id,
                           @JsonProperty("sourceField") String sourceField,
                           @JsonProperty("splitPath") String splitPath,
                           @JsonProperty("mappingRules") List<JsonMappingRule> mappingRules) {
    super(id);
    this.sourceField = sourceField;
    this.splitPath = splitPath;
    if (mappingRules != null) {
      this.mappingRules = Collections.unmodifiableList(mappingRules);
    } else {
      this.mappingRules = Collections.singletonList(new JsonMappingRule("/**", null));
    }
  }

  @JsonProperty("sourceField")
  @Override
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("splitPath")
  public String getSplitPath() {
    return splitPath;
  }

  @JsonProperty("mappingRules")
  public List<JsonMappingRule> getMappingRules() {
    return mappingRules;
  }

  /**
   * One extraction rule: a JSON path and an optional destination field name.
   */
  public static class JsonMappingRule {

    @Annotations.SchemaProperty(
      title = "JSON path to extract",
      required = true
    )
    private final String path;

    @Annotations.SchemaProperty(
      title = "Destination field name",
      description = "If omitted, will default to the extracted JSON property"
    )
    private final String field;

    @JsonCreator
    public JsonMappingRule(@JsonProperty("path") String path,
                           @JsonProperty("field") String field) {
      this.path = path;
      this.field = field;
    }

    @JsonProperty("path")
    public String getPath() {
      return path;
    }

    @JsonProperty("field")
    public String getField() {
      return field;
    }

    /**
     * With field title and path /doc/title this returns title:/doc/title; with a null field it
     * returns /doc/title.
     */
    public String toSolrJsonMappingString() {
      if (this.field == null) {
        return this.path;
      } else {
        return this.field + ":" + this.path;
      }
    }
  }
}
