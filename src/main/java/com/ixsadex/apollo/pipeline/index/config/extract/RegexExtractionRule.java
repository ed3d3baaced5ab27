/*
 * One regular-expression extraction rule: the inherited source and target, a compiled pattern, an
 * optional annotation name and the capture group to take.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.List;
import java.util.regex.Pattern;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class RegexExtractionRule extends ExtractionRule {

  @Annotations.SchemaProperty(title = "Regex Pattern", required = true)
  public final Pattern pattern;
  @Annotations.SchemaProperty(title = "Annotation Name", name = "annotateAs")
  public final String annotateAs;
  @Annotations.SchemaProperty(title = "Regex Capture Group", hints = "advanced", defaultValue = "0")
  @Annotations.IntegerProperty(minimum = 0)
  public final Integer group;

  @JsonCreator
  public RegexExtractionRule(@JsonProperty("source") List<String> source, @JsonProperty("target") String target,
      @JsonProperty("pattern") String pattern, @JsonProperty("annotateAs") String annotateAs, @JsonProperty("group") Integer group) throws RESTValidationError {

    super(source, target);
    // The pattern string is compiled once here through SchemaValidator.parseRegex and labelled
    // with the property name pattern. That call can raise RESTValidationError while the rule is
    // being built.
    this.pattern = SchemaValidator.parseRegex("pattern", pattern);
    this.annotateAs = annotateAs;
    // Stored as given and null when omitted, because the schema default of 0 is not applied here.
    this.group = group;
  }

}
