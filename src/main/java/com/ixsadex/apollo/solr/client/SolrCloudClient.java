/*
 * Talks to a SolrCloud cluster through a ZooKeeper connection held by Curator. The constructor
 * starts that connection if needed, reads the URL scheme from ZooKeeper, and builds a live-nodes
 * cache and a load balancer on it. It then hands the balancer to the HTTP API objects, so their
 * requests go to cluster nodes. Collection operations combine these objects, for example uploading
 * a config set before creating a collection, and removing it on delete only when no other
 * collection uses it. Cluster state comes from ZookeeperAPI for servers older than 4.8.0 or of
 * unknown version, and from CollectionsAPI otherwise. Closing stops the nodes cache, and closes
 * Curator only when this class created it.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class SolrCloudClient extends SolrClient {
  private static final Logger LOG = LoggerFactory.getLogger(SolrCloudClient.class);
  /**
   * ZooKeeper node read by getUrlScheme to learn whether nodes serve http or https.
   */
  private static final String CLUSTER_PROPS = "/clusterprops.json";

  private final CollectionsAPI collectionsAPI;
  private final CoreAdminAPI coreAdminAPI;
  private final InfoAPI infoAPI;
  private final PingAPI pingAPI;
  /**
   * Sends schema requests to nodes through the load balancer, while xmlSchemaAPI works on config
   * files through ZooKeeper; getSchemaAPI returns the XML one.
   */
  private final SchemaAPI restSchemaAPI;
  private final SchemaAPI xmlSchemaAPI;
  private final SearchAPI searchAPI;
  private final MBeanAPI mbeanAPI;
  private final LukeAPI lukeAPI;

  private ZkConfUploader zkConfUploader;
  private ZkConfManager zkConfManager;
  private CuratorFramework curator;
  /**
   * True only for the zkAddress constructor, where this class built the Curator instance; shutdown
   * closes Curator only in that case.
   */
  private final boolean isCuratorManaged;
  private SolrLoadBalancer loadBalancer;
  private SolrLiveNodesCache nodesCache;
  //Might be null depending on the Solr version running on the cluster
  private ZookeeperAPI zookeeperAPI;

  /**
   * The caller keeps ownership of this Curator instance, so closing the client leaves it open.
   */
  public SolrCloudClient(CuratorFramework curator, Client client, MetricRegistry metricRegistry) throws Exception {
    this(curator, false, client, metricRegistry);
  }

  private SolrCloudClient(CuratorFramework curator, boolean isCuratorManaged, Client client, MetricRegistry metricRegistry) throws Exception {
    super(client, metricRegistry);
    this.curator = curator;
    // Only a LATENT instance is started, since Curator refuses a second start; a caller's already
    // started instance is used as is.
    if (curator.getState() == CuratorFrameworkState.LATENT) {
      curator.start();
    }
    this.isCuratorManaged = isCuratorManaged;
    // getUrlScheme reads ZooKeeper through curator, so it must run after the start above, and the
    // nodes cache is built with the scheme it returns.
    nodesCache = new SolrLiveNodesCache(curator, getUrlScheme());
    loadBalancer = new SolrLoadBalancer(nodesCache);
    collectionsAPI = new CollectionsAPI(this.client, this.metricRegistry, loadBalancer);
    coreAdminAPI = new CoreAdminAPI(this.client, this.metricRegistry, loadBalancer);
    infoAPI = new InfoAPI(this.client, this.metricRegistry, loadBalancer);
    restSchemaAPI = new RestSchemaAPI(this.client, this.metricRegistry, loadBalancer);
    searchAPI = new SearchAPI(this.client, this.metricRegistry, loadBalancer);
    // PingAPI works through searchAPI, so searchAPI must exist first.
    pingAPI = new PingAPI(searchAPI);
    mbeanAPI = new MBeanAPI(this.client, this.metricRegistry, loadBalancer);
    lukeAPI = new LukeAPI(this.client, this.metricRegistry, loadBalancer);
    // zkConfUploader needs infoAPI, and xmlSchemaAPI below needs zkConfManager, which fixes the
    // order of these three lines.
    zkConfUploader = new ZkConfUploader(curator, infoAPI);
    zkConfManager = new ZkConfManager(curator);
    xmlSchemaAPI = new XmlSchemaAPI(zkConfManager);
    // A null result counts the same as an older server: for 4.7.2 the check is false and
    // zookeeperAPI is created, while for 4.10.0 it is true and the field stays null.
    Boolean checkVersion = isServerVersionAtLeast(4, 8, 0);
    if (checkVersion == null || !checkVersion) {
      // solr versions before 4.8.0 are read through the Zookeeper API instead of the Collections API
      zookeeperAPI = new ZookeeperAPI(this.client, this.metricRegistry, loadBalancer);
    }
  }

  public SolrCloudClient(String zkAddress, Client client, MetricRegistry metricRegistry) throws Exception {
    // ExponentialBackoffRetry(1000, 3) makes Curator retry failed ZooKeeper operations up to 3
    // times, starting from a 1000 ms base sleep; passing true marks this instance as owned by the
    // client.
    this(CuratorFrameworkFactory.newClient(zkAddress, new ExponentialBackoffRetry(1000, 3)), true, client, metricRegistry);
  }

  /**
   * The nodes cache is closed first, because it reads through Curator and would otherwise still
   * use the connection while it closes.
   */
  private void shutdown() throws Exception {
    if (nodesCache != null) {
      nodesCache.close();
    }
    if (isCuratorManaged && curator != null) {
      // Waiting a bit before closing the managed curator instance
      try {
        // An interruption only cuts this one-second wait short; closing goes on either way.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        // ignore
      }
      curator.close();
    }
  }

  @Override
  public void close() throws IOException {
    try {
      shutdown();
    } catch (Exception e) {
      throw new IOException("Error while closing SolrCloudClient: ", e);
    }
  }

  @Override
  public Collection<String> listCollections() throws Exception {
    if (zookeeperAPI != null) {
      return zookeeperAPI.getClusterState().collections.keySet();
    } else {
      return getCollectionsAPI().listCollections();
    }
  }

  public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
    if (zookeeperAPI != null) {
      return zookeeperAPI.getClusterState();
    } else {
      return getCollectionsAPI().getClusterState();
    }
  }

  public ZookeeperAPI.CollectionInfo getCollectionInfo(String collection) throws SolrAPIException, IOException {
    if (zookeeperAPI != null) {
      return zookeeperAPI.getClusterState().collections.get(collection);
    } else {
      // Asks CollectionsAPI for the state of this one collection and then picks it from the
      // returned map by the same name; the null check in getCoreAdminApis handles a collection the
      // map lacks.
      return getCollectionsAPI().getClusterState(collection).collections.get(collection);
    }
  }

  @Override
  public boolean isCloud() {
    return true;
  }

  @Override
  public String getBaseUri(boolean lb) {
    // With lb true each call asks the balancer for a random endpoint; otherwise it uses
    // getEndpoint.
    if (lb)
      return loadBalancer.getRandomEndpoint();
    else
      return loadBalancer.getEndpoint();
  }

  public void createCollection(CollectionsAPI.CreateCollectionCmd cmd) throws Exception {
    createCollection(cmd, null/* template */);
  }

  public void createCollection(CollectionsAPI.CreateCollectionCmd command, String template) throws Exception {
    // The command is copied so that filling in collectionConfigName below never changes the
    // caller's object.
    final CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd(command);
    // A config set is uploaded only when the caller named none; a non-null template selects the
    // overload that uploads from that template.
    if (cmd.collectionConfigName == null) {
      if (template == null) {
        cmd.collectionConfigName = getZkConfUploader().uploadConfigsForCollection(cmd.name);
      } else {
        cmd.collectionConfigName = getZkConfUploader().uploadConfigsForCollection(cmd.name, template);
      }
    }

    // create the collection using Solr
    getCollectionsAPI().createCollection(cmd);

    // verify the collection
    getPingAPI().waitForOkPing(cmd.name, 60, 500);
  }

  public void reloadCollection(String collectionName) throws Exception {
    getCollectionsAPI().reloadCollection(collectionName);
    // verify the collection
    getPingAPI().waitForOkPing(collectionName, 60, 500);
  }

  public void deleteCollection(String collection, boolean deleteConfigs) throws Exception {
    // Remember the collection config name
    final String configSet = getZkConfManager().getConfigSetForCollection(collection);
    // Now delete the collection itself
    getCollectionsAPI().deleteCollection(collection);
    if (!deleteConfigs)
      return;
    // Every other collection is compared, without stopping early. Deleting "a" while "b" also uses
    // "conf1" sets shared to true and keeps conf1; if no other collection uses it, the config set
    // is deleted.
    boolean shared = false;
    Collection<String> collections = listCollections();
    for (String collectionName : collections) {
      if (collectionName.equals(collection))
        continue;
      if (configSet.equals(getZkConfManager().getConfigSetForCollection(collectionName)))
        shared = true;
    }
    if (shared) {
      LOG.warn("Not removing configSet {} for collection {} because it is shared with other collections",
        configSet, collection);
    } else {
      getZkConfUploader().deleteConfigSet(configSet);
    }
  }


  public CollectionsAPI getCollectionsAPI() {
    return collectionsAPI;
  }

  @Override
  public CoreAdminAPI getCoreAdminAPI() {
    return coreAdminAPI;
  }

  @Override
  public InfoAPI getInfoAPI() {
    return infoAPI;
  }

  /**
   * Builds one InfoAPI per live node, keyed by its endpoint, each bound to that endpoint directly
   * instead of the balancer; the single shared infoAPI is used only when there is no nodes cache.
   */
  public Map<String,InfoAPI> getInfoAPIs() {
    Map<String,InfoAPI> apis = new HashMap<String, InfoAPI>();
    if (nodesCache != null) {
      for (String endpoint : nodesCache.getLiveNodes()) {
        apis.put(endpoint, new InfoAPI(client, metricRegistry, endpoint));
      }
    } else {
      apis.put(getBaseUri(), infoAPI);
    }
    return apis;
  }

  /**
   * Walks every shard and replica of the collection and adds one CoreAdminAPI for each replica
   * whose state is "active", bound to that replica's base URL; an unknown collection or missing
   * shard data gives an empty list.
   */
  public List<CoreAdminAPI> getCoreAdminApis(String collection) throws SolrAPIException, IOException {
    List<CoreAdminAPI> apis = new ArrayList<>();
    ZookeeperAPI.CollectionInfo collectionInfo = getCollectionInfo(collection);
    if (collectionInfo != null && collectionInfo.shards != null) {
      for (ZookeeperAPI.ShardInfo shardInfo : collectionInfo.shards.values()) {
        if (shardInfo.replicas != null) {
          for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
            if ("active".equals(replicaInfo.state)) {
              CoreAdminAPI api = new CoreAdminAPI(client, metricRegistry, replicaInfo.baseUrl);
              apis.add(api);
            }
          }
        }
      }
    }
    return apis;
  }

  /**
   * Returns the first matching core init failure found across those APIs, or null when none match.
   * API errors are logged and also give null.
   */
  public String getCoresInitFailures(String collection) {
    try {
      List<CoreAdminAPI> apis = getCoreAdminApis(collection);
      for (CoreAdminAPI api : apis) {
        Map<String, String> initFailures = api.getAllCoreStatus().initFailures;
        if (initFailures != null) {
          Iterator<String> keyIterator = initFailures.keySet().iterator();
          String key;
          while(keyIterator.hasNext()) {
            key = keyIterator.next();
            // if the core init failure is a full core name "catalog_stage_shard1_replica1" for example
            if (key.equals(collection) || key.startsWith(collection + "_shard")) {
              return initFailures.get(key);
            }
          }
        }
      }
    } catch (SolrAPIException | IOException ex) {
      LOG.warn("Could not check Solr cores init failures using Solr API-s", ex);
    }
    return null;
  }

  @Override
  public PingAPI getPingAPI() {
    return pingAPI;
  }

  @Override
  public SchemaAPI getSchemaAPI() {
    // The general schema accessor returns the ZooKeeper-backed XML implementation; the REST one is
    // reachable only through getRestSchemaAPI.
    return xmlSchemaAPI;
  }

  public SchemaAPI getRestSchemaAPI() {
    return restSchemaAPI;
  }

  public SchemaAPI getXmlSchemaAPI() {
    return xmlSchemaAPI;
  }

  @Override
  public SearchAPI getSearchAPI() {
    return searchAPI;
  }

  @Override
  public MBeanAPI getMBeanAPI() {
    return mbeanAPI;
  }

  public LukeAPI getLukeAPI() {
    return lukeAPI;
  }

  public ZkConfUploader getZkConfUploader() {
    return zkConfUploader;
  }

  public ZkConfManager getZkConfManager() {
    return zkConfManager;
  }

  public SolrLiveNodesCache getSolrLiveNodesCache() {
    return nodesCache;
  }

  public CuratorFramework getCuratorFramework() {
    return curator;
  }

  public ZookeeperAPI getZookeeperAPI() {
    return zookeeperAPI;
  }

  /**
   * Maps only urlScheme from the cluster properties JSON; ignoreUnknown lets any other property be
   * skipped.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ClusterProps {
    public String urlScheme;
  }

  /**
   * Reads ZooKeeper on every call, with no caching. It falls back to "http" when the node is
   * missing, empty, has no urlScheme, or cannot be read or parsed; read failures are logged rather
   * than thrown.
   */
  public String getUrlScheme() {
    String urlScheme = "http";
    try {
      // Curator's checkExists returns null when the node does not exist, so a cluster without
      // cluster properties keeps the default.
      if (curator.checkExists().forPath(CLUSTER_PROPS) != null) {
        byte[] clusterPropsJson = curator.getData().forPath(CLUSTER_PROPS);
        if (clusterPropsJson != null) {
          ObjectMapper mapper = new ObjectMapper();
          ClusterProps props = mapper.readValue(clusterPropsJson, ClusterProps.class);
          if (props != null && props.urlScheme != null)
            urlScheme = props.urlScheme;
        }
      }
    } catch (Exception e) {
      LOG.warn("Could not read Solr " + CLUSTER_PROPS + " file", e);
    }
    return urlScheme;
  }

}
