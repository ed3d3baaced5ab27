/*
 * Generic JSON response envelope that carries a list of items of type T, a header and optional
 * debug details; null fields are left out when written and unknown properties are ignored when
 * read. The header is read and written under the key "header", not "responseHeader".
 */
package com.ixsadex.apollo.common.recommendation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecommendationResponse<T> {

  private List<T> items;
  private ResponseHeader responseHeader;
  private RecommendationDebugQuery debugInfo;


  /**
   * Starts with a mutable empty item list and an empty header; debugInfo stays null, so it is
   * omitted from output.
   */
  public RecommendationResponse() {
    this.items =  new ArrayList<>();
    this.responseHeader = new ResponseHeader();
  }

  @JsonCreator
  public RecommendationResponse(@JsonProperty("header") ResponseHeader responseHeader,
                                @JsonProperty("items") List<T> items,
                                @JsonProperty("debugInfo") RecommendationDebugQuery debugInfo) {
    this.responseHeader = responseHeader;
    // Items passed to this constructor become a read-only view, and a missing list becomes an
    // empty one, so items is not null after JSON reading.
    if (items != null) {
      this.items = Collections.unmodifiableList(items);
    } else {
      this.items = Collections.emptyList();
    }
    this.debugInfo = debugInfo;
  }

  public List<T> getItems() {
    return items;
  }

  @JsonProperty("header")
  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }

  public RecommendationDebugQuery getDebugInfo() {
    return debugInfo;
  }

  public void setDebugInfo(RecommendationDebugQuery debugInfo) {
    this.debugInfo = debugInfo;
  }

  public void setResponseHeader(ResponseHeader responseHeader) {
    this.responseHeader = responseHeader;
  }

  /**
   * Stores the list as given, without the read-only wrapping the JSON constructor applies.
   */
  public void setDocResults(List<T> docResults) {
    this.items = docResults;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(64);
    sb.append("RecommendationResponse ").append("{");
    sb.append("responseHeader= ").append(getResponseHeader());
    sb.append(",");
    sb.append("items= ").append(getItems());
    sb.append(", ");
    sb.append("debugInfo= ").append(getDebugInfo());
    sb.append("}");
    return sb.toString();
  }
}
