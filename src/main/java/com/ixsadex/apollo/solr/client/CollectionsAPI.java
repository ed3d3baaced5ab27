/*
 * Client for the SolrCloud Collections API, sent through the load-balanced endpoint of the base
 * class. Each action builds its own parameter map with wt=json and an action name, sends a GET to
 * the collections admin path and maps the JSON answer into a small private response class. The
 * create, reload and delete actions also check the answer's "failure" map, because Solr reports
 * per-node failures there even on a successful HTTP status.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * REST client for the SolrCloud Collections API (LIST, CLUSTERSTATUS, CREATE, RELOAD, DELETE)
 */
public class CollectionsAPI extends BaseSolrAPI {

  private static final String url = "/admin/collections";

  CollectionsAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  public Collection<String> listCollections() throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    params.add("action", "LIST");
    // Gives null when the answer has no "collections" key, since the field is then never set.
    return doGetRequest(url, params, ListResponse.class).collections;
  }

  public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
    return getClusterState(null);
  }

  /**
   * The cluster state of one collection, or of all of them when collection is null
   */
  public ZookeeperAPI.ClusterState getClusterState(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    params.add("action", "CLUSTERSTATUS");
    if (collection != null) {
      params.add("collection", collection);
    }
    ClusterStatusResponse resp = doGetRequest(url, params, ClusterStatusResponse.class);
    ZookeeperAPI.ClusterState state = new ZookeeperAPI.ClusterState();
    // A missing "cluster" object or "collections" map gives an empty map rather than null, so
    // callers can iterate the result without checking.
    if (resp.cluster != null && resp.cluster.collections != null) {
      state.collections = resp.cluster.collections;
    } else {
      state.collections = Collections.emptyMap();
    }
    return state;
  }

  public void createCollection(CreateCollectionCmd cmd) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    params.add("action", "CREATE");
    params.add("name", cmd.name);
    // The counts come from the command's int fields, which default to 1 each, so a command with
    // only a name asks for one shard, one replica and one shard per node.
    params.add("numShards", Integer.toString(cmd.numShards));
    params.add("replicationFactor", Integer.toString(cmd.replicationFactor));
    params.add("maxShardsPerNode", Integer.toString(cmd.maxShardsPerNode));
    // Left out when null, so Solr's own default applies for the configset.
    if (cmd.collectionConfigName != null) {
      params.add("collection.configName", cmd.collectionConfigName);
    }
    checkFailure(doGetRequest(url, params, CollectionsResponse.class));
  }

  public void reloadCollection(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    params.add("action", "RELOAD");
    params.add("name", collection);
    checkFailure(doGetRequest(url, params, CollectionsResponse.class));
  }

  public void deleteCollection(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    params.add("action", "DELETE");
    params.add("name", collection);
    checkFailure(doGetRequest(url, params, CollectionsResponse.class));
  }

  // The Collections API answers HTTP 200 even when the command failed on some node: the node errors come in "failure"
  private static void checkFailure(CollectionsResponse resp) throws SolrAPIException {
    if (resp.failure != null && !resp.failure.isEmpty()) {
      // All node failures are joined into one message via the map's toString, with a fixed code of
      // 500, whatever status the HTTP answer had.
      throw new SolrAPIException(new SolrError(resp.failure.toString(), 500, null));
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class CreateCollectionCmd {
    public String name;
    public int numShards = 1;
    public int replicationFactor = 1;
    public int maxShardsPerNode = 1;
    // the configset in ZooKeeper; when null, SolrCloudClient uploads one for the collection
    public String collectionConfigName;

    public CreateCollectionCmd() {
    }

    /**
     * Copies all five fields, so the copy can be changed without touching the original.
     */
    public CreateCollectionCmd(CreateCollectionCmd cmd) {
      this.name = cmd.name;
      this.numShards = cmd.numShards;
      this.replicationFactor = cmd.replicationFactor;
      this.maxShardsPerNode = cmd.maxShardsPerNode;
      this.collectionConfigName = cmd.collectionConfigName;
    }

    @Override
    public String toString() {
      return "CreateCollectionCmd [name=" + name + ", numShards=" + numShards + ", replicationFactor=" + replicationFactor + ", maxShardsPerNode=" + maxShardsPerNode + ", collectionConfigName=" + collectionConfigName + "]";
    }
  }

  /**
   * Each private response class ignores unknown keys, so the extra entries Solr puts in its
   * answers (such as the response header) do not break mapping.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class ListResponse {
    public List<String> collections;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class ClusterStatusResponse {
    public ClusterStatus cluster;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class ClusterStatus {
    public Map<String, ZookeeperAPI.CollectionInfo> collections;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static private class CollectionsResponse {
    /**
     * Mapped for completeness; only failure is read.
     */
    public ResponseHeader responseHeader;
    public Map<String, Object> failure;
  }
}
