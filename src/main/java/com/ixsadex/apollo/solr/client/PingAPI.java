/*
 * Checks whether a collection answers OK on its ping handler, by running a search against
 * "/admin/ping" and comparing the "status" entry of the answer. waitForOkPing repeats that check
 * until it succeeds or its deadline passes.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Map;

/**
 * Pings a collection through its "/admin/ping" handler
 */
public class PingAPI {
  private static final String PING_HANDLER = "/admin/ping";
  private static final String STATUS_OK = "OK";

  private final SearchAPI searchAPI;

  public PingAPI(SearchAPI searchAPI) {
    this.searchAPI = searchAPI;
  }

  public boolean ping(String collection) throws SolrAPIException, IOException {
    Map<String, Object> resp = searchAPI.search(collection, PING_HANDLER, new MultivaluedMapImpl());
    // Any other status, or a missing one, counts as not OK rather than as an error.
    return STATUS_OK.equals(resp.get("status"));
  }

  /**
   * Pings the collection every intervalMillis until it answers OK
   *
   * @throws SolrAPIException with the last error (or a 503) when no OK came within timeoutSecs
   */
  public void waitForOkPing(String collection, int timeoutSecs, long intervalMillis) throws SolrAPIException, IOException, InterruptedException {
    // Multiplying by 1000L works in long, so large timeouts do not overflow an int; 30 s gives a
    // deadline 30000 ms away.
    long deadline = System.currentTimeMillis() + timeoutSecs * 1000L;
    SolrAPIException lastError = null;
    while (true) {
      // The first ping is sent before the deadline is checked, so a timeout of 0 still tries once;
      // an IOException is not caught and ends the wait at once.
      try {
        if (ping(collection)) {
          return;
        }
      } catch (SolrAPIException e) {
        lastError = e;
      }
      if (System.currentTimeMillis() >= deadline) {
        break;
      }
      Thread.sleep(intervalMillis);
    }
    // A failed ping throws the last Solr error it got; pings that only answered without OK end in
    // the 503 below.
    if (lastError != null) {
      throw lastError;
    }
    throw new SolrAPIException(new SolrError("Collection " + collection + " did not answer an OK ping within " + timeoutSecs + " s", 503, null));
  }
}
