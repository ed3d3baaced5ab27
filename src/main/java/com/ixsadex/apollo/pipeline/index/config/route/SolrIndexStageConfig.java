/*
 * Immutable settings, under the JSON type "solr-index", for a stage that sends documents to Solr.
 * They cover schema mapping, extra date formats, extra update request parameters and batching. The
 * JSON creator replaces each missing value with a default and wraps each supplied list in a
 * read-only view. It also builds a DateUtils once from the common formats plus the extra ones.
 * That DateUtils is kept out of JSON and is reached only through getDateUtils.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("solr-index")
@Schema(type = "solr-index", title = "Solr Indexer", description = "This stage sends documents to Solr")
public class SolrIndexStageConfig extends StageConfig {

  @SchemaProperty(title = "Map to Solr schema", defaultValue = "true")
  private final boolean enforceSchema;

  @SchemaProperty(title = "Additional date formats", hints = "advanced")
  private final List<String> dateFormats;

  @SchemaProperty(title = "Additional update request parameters", hints = "advanced")
  private final List<ParamAndValue> params;

  @SchemaProperty(title = "Buffer documents and send them to Solr in batches", defaultValue = "false", hints = "advanced")
  private final boolean bufferDocsForSolr;

  @JsonIgnore
  private final DateUtils dateUtils;

  /**
   * Convenience constructor for code that sets only schema enforcement: both lists end up empty,
   * buffering is off, and a null enforceSchema still becomes true.
   */
  public SolrIndexStageConfig(String id, Boolean enforceSchema) {
    this(id, enforceSchema, null, null, false);
  }

  @JsonCreator
  public SolrIndexStageConfig(@JsonProperty("id") String id, @JsonProperty("enforceSchema") Boolean enforceSchema,
                              @JsonProperty("dateFormats") List<String> dateFormats,
                              @JsonProperty("params") List<ParamAndValue> params,
                              @JsonProperty("bufferDocsForSolr") Boolean bufferDocsForSolr) {
    super(id);
    // A missing enforceSchema defaults to true, which matches the schema default.
    if (enforceSchema != null) {
      this.enforceSchema = enforceSchema.booleanValue();
    } else {
      this.enforceSchema = true;
    }

    // unmodifiableList gives a view, not a copy, so writes through this object fail, but later
    // changes to the caller's list still show through.
    if (dateFormats != null) {
      this.dateFormats = Collections.unmodifiableList(dateFormats);
    } else {
      this.dateFormats = Collections.emptyList();
    }
    if (params != null) {
      this.params = Collections.unmodifiableList(params);
    } else {
      this.params = Collections.emptyList();
    }
    if (bufferDocsForSolr == null) {
      this.bufferDocsForSolr = false;
    } else {
      this.bufferDocsForSolr = bufferDocsForSolr.booleanValue();
    }

    // The common formats always come first, and a format is added only if the list lacks it, which
    // also drops repeats inside dateFormats. Example: ["yyyy", "yyyy"] adds "yyyy" once after
    // COMMON_FORMATS. A null or empty list skips the merge and uses the DateUtils(false)
    // constructor instead.
    if (dateFormats != null && !dateFormats.isEmpty()) {
      List<String> formats = new ArrayList<>(DateUtils.COMMON_FORMATS);
      for (String format : dateFormats) {
        if (!formats.contains(format)) {
          formats.add(format);
        }
      }
      dateUtils = new DateUtils(formats);
    } else {
      dateUtils = new DateUtils(false);
    }
  }

  @JsonProperty("enforceSchema")
  public boolean getEnforceSchema() {
    return enforceSchema;
  }

  @JsonProperty("dateFormats")
  public List<String> getDateFormats() {
    return dateFormats;
  }

  @JsonProperty("params")
  public List<ParamAndValue> getParams() {
    return params;
  }

  @JsonProperty("bufferDocsForSolr")
  public boolean getBufferDocsForSolr() {
    return bufferDocsForSolr;
  }

  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }

  /**
   * One extra update request parameter. equals and hashCode both compare key and value, and two
   * nulls count as equal, so pairs behave consistently in hash-based collections.
   */
  public static class ParamAndValue {

    @SchemaProperty(title = "Parameter Name", required = true)
    public final String key;

    @SchemaProperty(title = "Parameter Value")
    public final String value;

    @JsonCreator
    public ParamAndValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ParamAndValue that = (ParamAndValue) o;

      if (key != null ? !key.equals(that.key) : that.key != null) return false;
      if (value != null ? !value.equals(that.value) : that.value != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // A null field contributes 0, so a pair with both fields null hashes to 31 * 0 + 0 = 0.
      int result = key != null ? key.hashCode() : 0;
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
  }
}
