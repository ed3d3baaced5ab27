package com.ixsadex.apollo.common.recommendation;

import java.util.ArrayList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes a list of QueryResult and a ResponseHeader.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueriesForItemResponse {

  private List<QueryResult> queryResults;
  private ResponseHeader responseHeader;

  public QueriesForItemResponse() {
    queryResults = new ArrayList<>();
    responseHeader = new ResponseHeader();
  }

  /**
   *
   * @param responseHeader object that describes the header in a list of query results.
   * @param queries list of query results.
   */
  @JsonCreator
  public QueriesForItemResponse(@JsonProperty("responseHeader") ResponseHeader responseHeader,
                                @JsonProperty("items") List<QueryResult> queries) {
    this.queryResults = queries;
    this.responseHeader = responseHeader;
  }



  @JsonProperty("responseHeader")
  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }


  @JsonProperty("items")
  public List<QueryResult> getQueryResults() {
    return queryResults;
  }
}
