/*
 * Round-trips a generic recommendation response and a queries-for-item response with the shared
 * mapper. It checks the header's timing and query parameters and the debug block. Query parameters
 * are compared by toString, so only what toString prints is checked.
 */
package com.ixsadex.apollo.common.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.TypeReference;

public class RecommendationModelsTest {

  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  @Test
  public void recommendationResponsesRoundTrip() throws Exception {
    RecommenderQueryParams params = new RecommenderQueryParams("ipod", Arrays.asList("type:music"), 10, 100, "products", "click", true);
    RecommendationDebugQuery debug = new RecommendationDebugQuery();
    debug.setQueryTime(30);
    debug.setAggrTime(50);
    debug.setSolrParams(Collections.singletonMap("q", Arrays.asList("ipod")));
    SolrResult doc = new SolrResult();
    doc.put("id", "doc1");
    RecommendationResponse<SolrResult> resp = new RecommendationResponse<>(new ResponseHeader(params, 80),
        Arrays.asList(doc), debug);

    String json = mapper.writeValueAsString(resp);
    // The TypeReference keeps the SolrResult type argument, so items read back as SolrResult
    // rather than as plain maps.
    RecommendationResponse<SolrResult> read = mapper.readValue(json, new TypeReference<RecommendationResponse<SolrResult>>() {});
    assertEquals(resp.getItems(), read.getItems());
    assertEquals(80, read.getResponseHeader().getTotalTime());
    assertEquals(params.toString(), read.getResponseHeader().getQueryParams().toString());
    // The last constructor argument, true, must come back as the debug flag.
    assertTrue(read.getResponseHeader().getQueryParams().isDebug());
    // Set as 50 but expected back as 20, which is 50 minus the query time of 30.
    assertEquals(20, read.getDebugInfo().getAggrTime());
    assertEquals(30, read.getDebugInfo().getQueryTime());
    assertEquals(debug.getSolrParams(), read.getDebugInfo().getSolrParams());

    // The four-argument constructor takes a document id instead of a query, and debug stays false.
    RecommenderQueryParams byDoc = mapper.readValue(mapper.writeValueAsString(
        new RecommenderQueryParams("doc1", 10, "products", "click")), RecommenderQueryParams.class);
    assertEquals("doc1", byDoc.getDocId());
    assertFalse(byDoc.isDebug());

    QueriesForItemResponse queries = new QueriesForItemResponse(new ResponseHeader(byDoc, 5),
        Arrays.asList(new QueryResult(), new QueryResult()));
    QueriesForItemResponse readQueries = mapper.readValue(mapper.writeValueAsString(queries), QueriesForItemResponse.class);
    // Two empty QueryResults must still produce two entries.
    assertEquals(2, readQueries.getQueryResults().size());
    assertEquals(byDoc.toString(), readQueries.getResponseHeader().getQueryParams().toString());
  }
}
