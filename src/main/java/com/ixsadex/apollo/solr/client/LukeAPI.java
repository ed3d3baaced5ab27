/*
 * Reads per-field index information for one core from that core's Luke admin handler.
 * getIndexFields expands the core name into the handler path and sends it through the inherited
 * doGetRequest with wt=json. It returns the fields map from the bound LukeResponse. main is a
 * manual run against a local node.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class LukeAPI extends BaseSolrAPI {

  private static final String uriTemplate = "/{core}/admin/luke";

  public LukeAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  LukeAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  public Map<String, FieldInfo> getIndexFields(String core) throws SolrAPIException, IOException {

    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");

    // UriBuilder fills {core} and encodes it as a path segment, e.g. core logs gives
    // /logs/admin/luke.
    String url = UriBuilder.fromPath(uriTemplate).build(core).toString();
    LukeResponse resp = doGetRequest(url, params, LukeResponse.class);

    // Keyed by field name as the reply lists them; null if the reply has no fields object.
    return resp.fields;
  }

  /**
   * Private because only its fields map is handed out, and every other part of the reply is
   * ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class LukeResponse {
    public Map<String, FieldInfo> fields;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class FieldInfo {
    public String type;
    public String schema;
    public String index;
    public String dynamicBase;
    public int docs;

    @Override
    public String toString() {
      return "FieldInfo [type=" + type + ", schema=" + schema + ", index=" + index + ", docs=" + docs + "]";
    }
  }

  public static void main(String[] args) throws Exception {

    ClientConfig clientConfig = new DefaultClientConfig();
    // Turns on Jersey's JSON-to-POJO mapping so replies can bind into the model classes.
    clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
    Client client = Client.create(clientConfig);
    MetricRegistry metricRegistry = new MetricRegistry();
    SolrCloudClient solrClient = new SolrCloudClient("localhost:9888", client, metricRegistry);
    // close runs in finally, so the client is released even when the call throws.
    try {
      System.out.println(solrClient.getLukeAPI().getIndexFields("logs_shard2_replica1"));
    } finally {
      solrClient.close();
    }
  }
}
