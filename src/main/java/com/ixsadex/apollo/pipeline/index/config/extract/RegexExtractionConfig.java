/*
 * Configuration for the regex-extractor stage, holding the regular-expression extraction rules
 * bound from JSON and returned through the parent's generic getRules.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("regex-extractor")
@Annotations.Schema(type = "regex-extractor", title = "Regular Expression Extractor", description = "This stage allows you to extract text using regular expressions")
public class RegexExtractionConfig extends ExtractionStageConfig<RegexExtractionRule> {

  @Annotations.SchemaProperty(title = "Regex Rules")
  private final List<RegexExtractionRule> rules;

  @JsonCreator
  public RegexExtractionConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<RegexExtractionRule> rules) {
    super(id);

    // Null rules become an empty list, so getRules never returns null. A supplied list is wrapped,
    // not copied.
    if (rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }

  }

  @Override
  @JsonProperty("rules")
  public List<RegexExtractionRule> getRules() {
    return rules;
  }

}
