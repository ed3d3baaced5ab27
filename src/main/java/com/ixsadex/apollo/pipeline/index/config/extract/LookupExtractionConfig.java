/*
 * Configuration for the lookup-extractor stage: a list of gazetteer lookup rules bound from JSON
 * and exposed through the generic getRules of its extraction-stage parent.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("lookup-extractor")
@Annotations.Schema(type = "lookup-extractor", title = "Gazetteer Lookup Extractor", description = "This stage allows you to extract entities using pre-defined gazetteers")
public class LookupExtractionConfig extends ExtractionStageConfig<LookupExtractionRule> {

  @Annotations.SchemaProperty(title = "Extraction Rules")
  private final List<LookupExtractionRule> rules;

  @JsonCreator
  public LookupExtractionConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<LookupExtractionRule> rules) {
    super(id);

    // A missing rules array yields an empty list, so callers can iterate without a null check. A
    // supplied list is wrapped read-only, not copied.
    if (rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }
  }

  @Override
  @JsonProperty("rules")
  public List<LookupExtractionRule> getRules() {
    return rules;
  }

}
