/*
 * Header object nested in the response classes, read by Jackson through the two-argument
 * constructor and changeable through setters afterwards.
 */
package com.ixsadex.apollo.common.recommendation;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * Describes the query parameters and the total time taken by the query.
 */
public class ResponseHeader {

  @JsonProperty("queryParams")
  private RecommenderQueryParams queryParams;

  @JsonProperty("totalTime")
  private long totalTime;

  /**
   * Leaves queryParams null and totalTime 0 until the setters are called.
   */
  @JsonIgnore
  public ResponseHeader() {
  }

  /**
   * Used by Jackson when reading, mapping the "queryParams" and "totalTime" keys to the fields.
   */
  @JsonCreator
  public ResponseHeader(@JsonProperty("queryParams") RecommenderQueryParams queryParams,
                        @JsonProperty("totalTime") long totalTime) {
    this.queryParams = queryParams;
    this.totalTime = totalTime;
  }


  public RecommenderQueryParams getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(RecommenderQueryParams queryParams) {
    this.queryParams = queryParams;
  }

  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  /**
   * Nests the query parameters' own toString output inside braces, so one call prints the full
   * parameter set alongside the time.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    sb.append("{");
    sb.append("queryParams= ").append(this.queryParams);
    sb.append(",");
    sb.append("totalTime= ").append(this.totalTime);
    sb.append("}");
    return sb.toString();
  }
}
