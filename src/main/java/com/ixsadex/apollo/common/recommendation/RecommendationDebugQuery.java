package com.ixsadex.apollo.common.recommendation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class encapsulates the debug information that can be returned as part of the RecommendationResponse. It is useful
 * to see the solr params used in the query so that it can be replicated.
 */

public class RecommendationDebugQuery {

  @JsonProperty("aggrTime")
  private long aggrTime;

  @JsonProperty("queryTime")
  private long queryTime;

  @JsonProperty("solrParams")
  private Map<String, List<String>> solrParams;

  public RecommendationDebugQuery() {
    solrParams = new HashMap<>();
  }

  public long getQueryTime() {
    return queryTime;
  }

  public void setAggrTime(long totalTime) {
    this.aggrTime = totalTime - queryTime;
  }

  public long getAggrTime() {
    return aggrTime;
  }

  public Map<String, List<String>> getSolrParams() {
    return solrParams;
  }

  public void setSolrParams(Map<String, List<String>> solrParams) {
    this.solrParams = solrParams;
  }

  public void setQueryTime(long queryTime) {
    this.queryTime = queryTime;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    sb.append("{");
    sb.append("aggrTime= ").append(this.aggrTime);
    sb.append("/");
    sb.append(",");
    sb.append("queryTime='").append(this.queryTime);
    sb.append(",");
    sb.append("solrParmas= ").append(this.solrParams);
    sb.append("}");
    return sb.toString();
  }

}
