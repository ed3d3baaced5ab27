/*
 * Reads query-handler statistics for one core from that core's mbeans admin handler.
 * getQueryMBeans requests only the QUERYHANDLER category with stats enabled and returns that
 * category's map from bean name to MBeanInfo. getQueryMBeansOfClass builds on it, keeping only
 * entries whose reported class equals a given name. Replies bind into MBeanResponse, MBeanInfo and
 * MBeanStats, and main is a manual run against a local node.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class MBeanAPI extends BaseSolrAPI {

  private static final String uriTemplate = "/{core}/admin/mbeans";

  public MBeanAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  MBeanAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Makes one request through getQueryMBeans and copies the matching entries, keys unchanged, into
   * a new HashMap, so the caller may change the result freely. The match is exact string equality
   * on the class; clazz must be non-null, while a bean with no class simply does not match, and no
   * match yields an empty map.
   */
  public Map<String, MBeanInfo> getQueryMBeansOfClass(String core, String clazz) throws SolrAPIException, IOException {
    Map<String, MBeanInfo> returnMap = new HashMap<>();
    Map<String, MBeanInfo> mbeans = getQueryMBeans(core);
    for (Map.Entry<String, MBeanInfo> entry : mbeans.entrySet()) {
      MBeanInfo mbeanInfo = entry.getValue();
      if (clazz.equals(mbeanInfo.clazz)) {
        returnMap.put(entry.getKey(), entry.getValue());
      }
    }
    return returnMap;
  }

  @SuppressWarnings("unchecked")
  public Map<String, MBeanInfo> getQueryMBeans(String core) throws SolrAPIException, IOException {

    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    // json.nl=map asks the server to write named lists as JSON objects, which lets the nested
    // reply bind into Map fields.
    params.add("json.nl", "map");
    params.add("stats", "true");
    // An enum's toString is its constant name, so this sends cat=QUERYHANDLER, and the same string
    // is the key read back below.
    params.add("cat", MBeanCategory.QUERYHANDLER.toString());

    String url = UriBuilder.fromPath(uriTemplate).build(core).toString();
    MBeanResponse resp = doGetRequest(url, params, MBeanResponse.class);

    // solr-mbeans maps category to bean name to info; the result is null when the category key is
    // absent.
    return resp.mbeans.get(MBeanCategory.QUERYHANDLER.toString());
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class MBeanResponse {
    @JsonProperty("solr-mbeans")
    public Map<String, Map<String, MBeanInfo>> mbeans;
  }

  /**
   * Only QUERYHANDLER is used here; the constant names double as the category strings in requests
   * and replies.
   */
  private enum MBeanCategory {
    CORE,
    QUERYHANDLER,
    UPDATEHANDLER,
    CACHE,
    HIGHLIGHTING,
    QUERYPARSER,
    OTHER,
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class MBeanInfo {
    /**
     * class is a Java keyword, so the JSON key is mapped onto clazz.
     */
    @JsonProperty("class")
    public String clazz;
    public String description;
    public MBeanStats stats;

    @Override
    public String toString() {
      return "MBeanInfo [clazz=" + clazz + ", description=" + description + ", stats=" + stats + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class MBeanStats {
    /**
     * Bound from the bean's stats object, which the server includes because the request sets
     * stats=true.
     */
    public int requests;
    public float totalTime;

    @Override
    public String toString() {
      return "MBeanStats [requests=" + requests + ", totalTime=" + totalTime + "]";
    }
  }

  public static void main(String[] args) throws Exception {

    ClientConfig clientConfig = new DefaultClientConfig();
    clientConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
    Client client = Client.create(clientConfig);
    MetricRegistry metricRegistry = new MetricRegistry();
    SolrCloudClient solrClient = new SolrCloudClient("localhost:9983", client, metricRegistry);
    try {
      System.out.println(solrClient.getMBeanAPI().getQueryMBeans("collection1"));
    } finally {
      solrClient.close();
    }
  }
}
