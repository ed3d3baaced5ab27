/*
 * Describes an exclusion-filter stage as Jackson-bound configuration: a stage id plus an ordered
 * list of rules. Each rule names a source field and the values to exclude, which can be listed
 * inline, given by a location, or picked out of the field by an optional regex and capture group.
 * JSON is read through the @JsonCreator constructors, and each getter carries the same
 * @JsonProperty key, so a config writes back out under the keys it was read with. The schema
 * annotations hold titles, required flags and defaults, but the constructors do not apply those
 * defaults.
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

@Annotations.Schema(
    type = "exclusion-filter",
    title = "Exclusion Filter",
    description = "Filters fields or documents based on pre-defined exclusion lists"
)
@JsonTypeName("exclusion-filter")
public class ExclusionListFilterConfig extends StageConfig{

  @Annotations.SchemaProperty(title = "Filtering Rules")
  private final List<ExclusionFilterRule> filters;



  /**
   * A missing "filters" key arrives as null and is replaced by an empty list, so callers can
   * iterate without a null check. Non-null input is wrapped in a read-only view rather than
   * copied, so later changes to the caller's list still show through.
   */
  @JsonCreator
  public ExclusionListFilterConfig(@JsonProperty("id") String id,
                                   @JsonProperty("filters") List<ExclusionFilterRule> filters) {
    super(id);
    if (filters != null) {
      this.filters = Collections.unmodifiableList(filters);
    } else {
      this.filters = Collections.emptyList();
    }
  }

  @JsonProperty("filters")
  public List<ExclusionFilterRule> getFilters() {
    return filters;
  }

  /**
   * One exclusion rule. excludeValues and location are both optional sources of values, and
   * nothing here requires either one or rejects a rule that sets both.
   */
  public static class ExclusionFilterRule {
    @Annotations.SchemaProperty(name = "sourceField", title = "Source Field", required = true)
    private final String sourceField;

    @Annotations.SchemaProperty(title = "Exclusion List URI (Blob name)" )
    private final String location;

    @Annotations.SchemaProperty(title = "Exclusion List")
    private final List<String> excludeValues;

    @Annotations.SchemaProperty(title = "Case Sensitive", required = true, defaultValue = "false")
    private final Boolean caseSensitive;

    @Annotations.SchemaProperty(title = "Regex expression", required = false)
    private final RegexRule regexPattern;

    @Annotations.SchemaProperty(title = "Skip document", defaultValue="false")
    private final Boolean skipDocument;

    /**
     * The Boolean flags are stored exactly as given. An absent caseSensitive or skipDocument stays
     * null instead of taking the schema default false, so code reading them must handle null.
     */
    @JsonCreator
    public ExclusionFilterRule(@JsonProperty("sourceField") String sourceField,
                               @JsonProperty("location") String location,
                               @JsonProperty("excludeValues") List<String> excludeValues,
                               @JsonProperty("caseSensitive") Boolean caseSensitive,
                               @JsonProperty("regexPattern") RegexRule regexPattern,
                               @JsonProperty("skipDocument")  Boolean skipDocument)
        throws RESTValidationError{
      this.sourceField = sourceField;
      // Uses the same null-to-empty handling as the outer list, so getExcludeValues never returns
      // null.
      if(excludeValues != null) {
        this.excludeValues = Collections.unmodifiableList(excludeValues);
      } else {
        this.excludeValues = Collections.emptyList();
      }
      this.location = location;
      this.regexPattern = regexPattern;
      this.caseSensitive = caseSensitive;
      this.skipDocument = skipDocument;

    }

    /**
     * Builds a location-only rule with no inline values, which become an empty list, no regex, and
     * skipDocument set to false.
     */
    public ExclusionFilterRule(String sourceField, String location, Boolean caseSensitive) throws RESTValidationError {
      this(sourceField, location, null, caseSensitive, null, false);
    }

    public ExclusionFilterRule(String sourceField, String location, Boolean caseSensitive, RegexRule regexPattern, Boolean skipDocument) throws RESTValidationError{
      this(sourceField, location, null, caseSensitive, regexPattern, skipDocument);
    }

    @JsonProperty("sourceField")
    public String getSourceField() {
      return sourceField;
    }

    @JsonProperty("location")
    public String getLocation() {
      return location;
    }

    @JsonProperty("excludeValues")
    public List<String> getExcludeValues() {
      return excludeValues;
    }

    @JsonProperty("caseSensitive")
    public Boolean getCaseSensitive() {
      return caseSensitive;
    }

    @JsonProperty("regexPattern")
    public RegexRule getRegexPattern() {
      return regexPattern;
    }

    @JsonProperty("skipDocument")
      public Boolean getSkipDocument() {
      return skipDocument;
    }

  }

  /**
   * Optional regex part of a rule. The pattern string is passed to SchemaValidator.parseRegex
   * under the property name "pattern", and only the returned Pattern is kept. The constructor
   * declares RESTValidationError for input that method rejects. group is stored as given, so a
   * missing "group" is null rather than the schema default 0.
   */
  public static class RegexRule {


    @Annotations.SchemaProperty(title = "Regex expression", required = true)
    private final Pattern pattern;

    @Annotations.SchemaProperty(title = "Regex Capture Group", defaultValue = "0")
    private final Integer group;


    @JsonCreator
    public RegexRule(@JsonProperty("pattern") String pattern,
                     @JsonProperty("group") Integer group) throws RESTValidationError {
      this.pattern = SchemaValidator.parseRegex("pattern", pattern);
      this.group = group;
    }

    @JsonProperty("pattern")
    public Pattern getPattern() {
      return pattern;
    }

    @JsonProperty("group")
    public Integer getGroup() {
      return group;
    }
  }

}
