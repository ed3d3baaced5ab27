/*
 * Shared transport for the Solr REST clients. Each request resolves its base URI at call time,
 * either the fixed one or the one the load balancer picks then, appends the subclass's path and
 * query parameters, and runs under a per-class timer. Answers with status 300 or above are turned
 * into SolrAPIException, with Solr's JSON error when the body holds one and the HTTP status
 * otherwise. Successful bodies come back as strings, or are mapped to a class by the shared static
 * mapper.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrErrorResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of the Solr REST clients: sends the requests to a fixed base URI or to the endpoint the load balancer picks,
 * reads the answers with the project's own mapper and turns Solr's error answers into {@link SolrAPIException}.
 */
public abstract class BaseSolrAPI {
  private static final Logger LOG = LoggerFactory.getLogger(BaseSolrAPI.class);
  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  protected final Client client;
  protected final MetricRegistry metricRegistry;
  private final String baseUri;
  private final SolrLoadBalancer loadBalancer;
  private final Timer requests;

  protected BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    this(client, metricRegistry, baseUri, null);
  }

  protected BaseSolrAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    this(client, metricRegistry, null, loadBalancer);
  }

  /**
   * Exactly one of baseUri and loadBalancer is set by the two protected constructors that lead
   * here.
   */
  private BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri, SolrLoadBalancer loadBalancer) {
    this.client = client;
    this.metricRegistry = metricRegistry;
    this.baseUri = baseUri;
    this.loadBalancer = loadBalancer;
    // Named after the runtime class, so each subclass gets its own timer, for example
    // "...solr.client.SearchAPI.requests".
    this.requests = metricRegistry.timer(MetricRegistry.name(getClass(), "requests"));
  }

  public String getBaseUri() {
    // Asked again on every request, so successive requests made through a load balancer may go to
    // different endpoints.
    return loadBalancer != null ? loadBalancer.getEndpoint() : baseUri;
  }

  protected String doGetRequest(String url, MultivaluedMap<String, String> params) throws SolrAPIException {
    WebResource resource = client.resource(getBaseUri()).path(url).queryParams(params);
    LOG.debug("GET {}", resource.getURI());
    // The timer covers both the HTTP call and reading the body, and stops even when readResponse
    // throws.
    try (Timer.Context ignored = requests.time()) {
      return readResponse(resource.get(ClientResponse.class));
    }
  }

  protected <T> T doGetRequest(String url, MultivaluedMap<String, String> params, Class<T> clazz) throws SolrAPIException, IOException {
    // A body that does not map to clazz fails with the mapper's IOException rather than
    // SolrAPIException.
    return mapper.readValue(doGetRequest(url, params), clazz);
  }

  protected String doPostRequest(String url, MultivaluedMap<String, String> params, Object body) throws SolrAPIException {
    String json;
    try {
      json = mapper.writeValueAsString(body);
    } catch (IOException e) {
      // The body is serialised before any request is made, so an unserialisable body never reaches
      // Solr.
      throw new IllegalArgumentException("Could not write the request body as JSON", e);
    }
    WebResource resource = client.resource(getBaseUri()).path(url).queryParams(params);
    LOG.debug("POST {} {}", resource.getURI(), json);
    try (Timer.Context ignored = requests.time()) {
      return readResponse(resource.type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, json));
    }
  }

  private static String readResponse(ClientResponse response) throws SolrAPIException {
    try {
      // The body is read before the status check, so error answers can still be parsed for Solr's
      // message.
      String body = response.hasEntity() ? response.getEntity(String.class) : null;
      // Redirects count as errors too, since anything at 300 or above is rejected.
      if (response.getStatus() >= 300) {
        throw new SolrAPIException(readError(response, body));
      }
      return body;
    } finally {
      // Closing in finally releases the connection whether the body was returned or an exception
      // was thrown.
      response.close();
    }
  }

  // Solr's own errors come as {"error":{"msg":...,"code":...}}; anything else (a servlet container page) keeps the HTTP status
  private static SolrError readError(ClientResponse response, String body) {
    if (body != null) {
      try {
        SolrErrorResponse errorResponse = mapper.readValue(body, SolrErrorResponse.class);
        if (errorResponse.error != null) {
          return errorResponse.error;
        }
      } catch (IOException e) {
        LOG.debug("Solr error answer is not JSON: {}", body);
      }
    }
    // Fallback error: the HTTP reason phrase, or null when the client does not know the code,
    // together with the numeric status, for example 404 with "Not Found".
    return new SolrError(response.getClientResponseStatus() != null ? response.getClientResponseStatus().getReasonPhrase() : null, response.getStatus(), null);
  }
}
