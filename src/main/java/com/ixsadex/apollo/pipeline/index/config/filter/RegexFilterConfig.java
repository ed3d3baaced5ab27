/*
 * Describes a regex-filter stage: a stage id and a list of rules, each pairing a source field with
 * a regular expression. Each rule's pattern string is turned into a Pattern while the JSON is
 * deserialized. An expression that parseRegex rejects with RESTValidationError therefore stops the
 * config from being built, instead of failing later when documents are processed.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("regex-filter")
@Annotations.Schema(
    type = "regex-filter",
    title = "Regular Expression Filter",
    description = "This stage can filter entities using regular expressions"
)
public class RegexFilterConfig extends StageConfig {
  @Annotations.SchemaProperty(title = "Filters")
  private final List<RegexFilterRule> filters;

  /**
   * An absent "filters" key becomes an empty list; any other input is wrapped in a read-only view
   * over the given list.
   */
  @JsonCreator
  public RegexFilterConfig(@JsonProperty("id") String id,
                           @JsonProperty("filters") List<RegexFilterRule> rules) {
    super(id);
    if (rules != null) {
      this.filters = Collections.unmodifiableList(rules);
    } else {
      this.filters = Collections.emptyList();
    }
  }

  @JsonProperty("filters")
  public List<RegexFilterRule> getFilters() {
    return filters;
  }

  public static class RegexFilterRule {
    @Annotations.SchemaProperty(name = "sourceField", title = "Source Field", required = true)
    private final String sourceField;

    @Annotations.SchemaProperty(name = "pattern", title = "Filter Pattern", required = true)
    private final Pattern pattern;

    /**
     * sourceField is not checked here even though the schema marks it required, so null is
     * accepted.
     */
    @JsonCreator
    public RegexFilterRule(@JsonProperty("sourceField") String sourceField,
                           @JsonProperty("pattern") String pattern) throws RESTValidationError {
      this.sourceField = sourceField;
      // Only the parsed Pattern is kept, so getPattern returns the Pattern object and not the
      // original string.
      this.pattern = SchemaValidator.parseRegex("pattern", pattern);
    }

    @JsonProperty("sourceField")
    public String getSourceField() {
      return sourceField;
    }

    @JsonProperty("pattern")
    public Pattern getPattern() {
      return pattern;
    }
  }
}
