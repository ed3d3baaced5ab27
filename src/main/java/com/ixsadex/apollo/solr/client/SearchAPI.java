/*
 * Runs queries against one collection's request handlers and returns Solr's JSON answer as a
 * generic map. The collection name becomes the first path segment and the handler is appended
 * after it; the JSON request goes through the base class, at a fixed base URI or a load-balanced
 * one.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

/**
 * Sends queries to a collection's request handlers and returns Solr's JSON answer as a map
 */
public class SearchAPI extends BaseSolrAPI {

  private static final String uriTemplate = "/{collection}";

  public SearchAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  SearchAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  public Map<String, Object> search(String collection, MultivaluedMap<String, String> params) throws SolrAPIException, IOException {
    return search(collection, "/select", params);
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> search(String collection, String requestHandler, MultivaluedMap<String, String> params) throws SolrAPIException, IOException {
    // Changes the caller's map: any "wt" it held is replaced by "json", so the answer can be
    // parsed as a map.
    params.putSingle("wt", "json");
    // The template encodes the collection name, so "my coll" with the default handler gives
    // "/my%20coll/select"; the handler is added as given, without encoding.
    String url = UriBuilder.fromPath(uriTemplate).build(collection).toString() + requestHandler;
    return doGetRequest(url, params, Map.class);
  }
}
