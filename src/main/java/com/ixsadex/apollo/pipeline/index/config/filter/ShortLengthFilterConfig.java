/*
 * Describes a short-filter stage: a stage id plus rules that each pair a source field with a
 * minimum length. Both values are plain fields bound from JSON. The minimum of 1 and the default
 * of 3 exist only in the schema annotations, and these constructors do not enforce them.
 */
package com.ixsadex.apollo.pipeline.index.config.filter;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Annotations.Schema(
    type = "short-filter",
    title = "Short Field Filter",
    description = "Filter for removing short fields"
)
@JsonTypeName("short-filter")
public class ShortLengthFilterConfig extends StageConfig {
  @Annotations.SchemaProperty(title = "Filters")
  private final List<ShortLengthFilterRule> filters;

  /**
   * The rule list gets the same handling as in the other filter configs: null becomes empty, and
   * anything else is wrapped in a read-only view.
   */
  @JsonCreator
  public ShortLengthFilterConfig(@JsonProperty("id") String id,
                                 @JsonProperty("filters") List<ShortLengthFilterRule> filters) {
    super(id);
    if (filters != null) {
      this.filters = Collections.unmodifiableList(filters);
    } else {
      this.filters = Collections.emptyList();
    }
  }

  @JsonProperty("filters")
  public List<ShortLengthFilterRule> getFilters() {
    return filters;
  }

  public static class ShortLengthFilterRule {
    @Annotations.SchemaProperty(title = "Source Field", required = true)
    private final String sourceField;

    /**
     * Per the schema description, entities shorter than this value are the ones not permitted;
     * with the default 3, a two-character value falls below the minimum.
     */
    @Annotations.SchemaProperty(title = "Minimum Length", description = "Minimum length of permissible entities", required = true,
        defaultValue = "3")
    @Annotations.IntegerProperty(minimum = 1)
    private final Integer length;

    /**
     * length is boxed and kept as given, so a missing "length" key leaves null, and code reading
     * it must handle that before unboxing.
     */
    @JsonCreator
    public ShortLengthFilterRule(@JsonProperty("sourceField") String sourceField,
                                 @JsonProperty("length") Integer length) {
      this.sourceField = sourceField;
      this.length = length;
    }

    @JsonProperty("sourceField")
    public String getSourceField() {
      return sourceField;
    }

    @JsonProperty("length")
    public Integer getLength() {
      return length;
    }
  }
}
