/*
 * Request parameters for a recommendation query, written to JSON with short keys such as "q" and
 * "fq". Every field is a wrapper type, so anything a constructor does not set stays null and is
 * left out of the output. Each constructor fills a different set: a text query with filters and
 * debug, a document id with a row count, or a document id with aggregation rows and shingle and
 * term limits.
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecommenderQueryParams {
  @JsonProperty("aggrType")
  private String aggrType;

  @JsonProperty("rows")
  private Integer rows;

  @JsonProperty("collection")
  private String collection;

  @JsonProperty("aggrRows")
  private Integer aggrRows;

  @JsonProperty("q")
  private String query;

  @JsonProperty("fq")
  private List<String> filterQueries;

  @JsonProperty("docId")
  private String docId;

  @JsonProperty("debug")
  private Boolean debug;

  @JsonProperty("shinglesLimit")
  private Integer shinglesLimit;

  @JsonProperty("termsLimit")
  private Integer termsLimit;

  public RecommenderQueryParams() {
    //empty for Jackson
  }

  /**
   * The int and boolean arguments are boxed, so rows, aggrRows and debug are never null after this
   * constructor; docId and the two limits stay null.
   */
  public RecommenderQueryParams(String q, List<String> fq, int rows, int aggrRows, String collection, String aggrType, boolean debug) {
    this.query = q;
    this.aggrType = aggrType;
    this.rows = rows;
    this.aggrRows = aggrRows;
    this.filterQueries = fq;
    this.collection = collection;
    this.debug = debug;
  }

  /**
   * Leaves query, filters, aggrRows, debug and both limits null.
   */
  public RecommenderQueryParams(String docId,  int rows, String collection, String aggrType) {
    this.docId = docId;
    this.aggrType = aggrType;
    this.rows = rows;
    this.collection = collection;
  }
  /**
   * Takes aggrRows before rows, the reverse of the query constructor: ("d1", 5, 10, ...) sets
   * aggrRows to 5 and rows to 10.
   */
  public RecommenderQueryParams(String docId,  int aggrRows, int rows,
                                String collection, int shinglesLimit, int termsLimit,
                                String aggrType) {
    this.docId = docId;
    this.aggrRows = aggrRows;
    this.rows = rows;
    this.collection = collection;
    this.shinglesLimit = shinglesLimit;
    this.termsLimit = termsLimit;
    this.aggrType = aggrType;
  }

  @JsonProperty("q")
  public String getQuery() {
    return query;
  }

  public String getAggrType() {
    return aggrType;
  }

  public Integer getRows() {
    return rows;
  }

  public Integer getAggrRows() { return aggrRows; }

  public List<String> getFilterQueries() {
    return filterQueries;
  }

  public String getCollection() {
    return collection;
  }

  public String getDocId() {
    return docId;
  }

  /**
   * Hidden from JSON so only getDebug writes the "debug" key; this view turns an unset flag into
   * false.
   */
  @JsonIgnore
  public Boolean isDebug() {
    if (debug != null) {
      return debug;
    }
    return false;
  }

  public Boolean getDebug() {
    return debug;
  }

  public Integer getShinglesLimit() {
    return shinglesLimit;
  }

  public Integer getTermsLimit() {
    return termsLimit;
  }

  /**
   * The only setter; it lets a caller replace the query text after construction.
   */
  public void setQuery(String newQuery) {
    this.query = newQuery;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RecommenderQueryParams{");
    sb.append("aggrType='").append(aggrType).append('\'');
    sb.append(", rows=").append(rows);
    sb.append(", collection='").append(collection).append('\'');
    sb.append(", aggrRows=").append(aggrRows);
    sb.append(", query='").append(query).append('\'');
    sb.append(", filterQueries=").append(filterQueries);
    sb.append(", docId='").append(docId).append('\'');
    sb.append(", debug=").append(debug);
    sb.append(", shinglesLimit=").append(shinglesLimit);
    sb.append(", termsLimit=").append(termsLimit);
    sb.append('}');
    return sb.toString();
  }
}
