/*
 * Configuration, under the JSON type "find-replace", that holds two separate rule lists: rules
 * that find values from a stored list, and FindReplaceRule entries. The creator turns each missing
 * list into an empty one and wraps each supplied list in a read-only view. Both getters therefore
 * never return null, and callers can iterate over them without checks.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("find-replace")
@Schema(type = "find-replace", title = "Find Replace", description = "Find strings from a list and replace them")
public class FindReplaceConfig extends StageConfig {

  @SchemaProperty(name = "findListReplaceRules", title = "Find List Replace rules")
  private final List<FindListReplaceRule> findListReplaceRules;

  @SchemaProperty(name = "findReplaceRules", title = "Find replace rules")
  private final List<FindReplaceRule> findReplaceRules;

  @JsonCreator
  public FindReplaceConfig(@JsonProperty("id") String id,
                           @JsonProperty("findListReplaceRules") List<FindListReplaceRule> findListReplaceRules,
                           @JsonProperty("findReplaceRules") List<FindReplaceRule> findReplaceRules) {
    super(id);
    // The view blocks writes through this object, but it still reflects any later change to the
    // list that was passed in.
    if (findListReplaceRules != null) {
      this.findListReplaceRules = Collections.unmodifiableList(findListReplaceRules);
    } else {
      this.findListReplaceRules = Collections.<FindListReplaceRule>emptyList();
    }
    if (findReplaceRules != null) {
      this.findReplaceRules = Collections.unmodifiableList(findReplaceRules);
    } else {
      this.findReplaceRules = Collections.<FindReplaceRule>emptyList();
    }
  }

  @JsonProperty("findListReplaceRules")
  public List<FindListReplaceRule> getFindListReplaceRules() {
    return findListReplaceRules;
  }

  @JsonProperty("findReplaceRules")
  public List<FindReplaceRule> getFindReplaceRules() {
    return findReplaceRules;
  }
}
