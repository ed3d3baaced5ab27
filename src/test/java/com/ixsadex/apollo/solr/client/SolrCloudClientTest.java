/*
 * Runs SolrCloudClient against a cluster started once for the class, with a collection 'docs' of
 * two shards that holds one document. The cluster and the client are static state shared by every
 * test, so each test that adds a collection or core deletes or unloads it again. The last test
 * instead points new clients at a ZooKeeper chroot whose only live node is a local HTTP stub. That
 * exercises the paths for servers older than 4.8 and for an unreachable https scheme.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.solr.SolrCloudLauncher;

/**
 * SolrCloudClient against a real two-node Solr 5.5 cluster started once (by the launcher the programs use), one
 * test per group of calls; then the client's own branches.
 */
public class SolrCloudClientTest {
  /**
   * Created in startCluster with two shards; most tests read or extend it.
   */
  private static final String COLLECTION = "docs";

  private static SolrCloudLauncher cluster;
  private static SolrCloudClient solr;

  @BeforeClass
  public static void startCluster() throws Exception {
    cluster = new SolrCloudLauncher(0, 2, Files.createTempDirectory("solr-cloud"));
    // One client shared by all tests; stopCluster closes it before the cluster.
    solr = new SolrCloudClient(cluster.getZkAddress(), Client.create(), new MetricRegistry());
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = COLLECTION;
    cmd.numShards = 2;
    solr.createCollection(cmd);
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", "1");
    doc.addField("name", "apollo");
    // The single document is indexed through the launcher, not the client, so search expects
    // numFound 1 and Luke finds it in only one of the shards.
    cluster.indexDocuments(COLLECTION, doc);
  }

  @AfterClass
  public static void stopCluster() throws Exception {
    // The null checks let cleanup run even when startCluster failed partway.
    if (solr != null) {
      solr.close();
    }
    if (cluster != null) {
      cluster.close();
    }
  }

  @Test
  public void collectionsAreCreatedListedReloadedAndDeleted() throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = "created";
    solr.createCollection(cmd);
    // With no config name given, the new collection gets a config set named after itself.
    assertEquals("created", solr.getZkConfManager().getConfigSetForCollection("created"));
    assertTrue(solr.listCollections().containsAll(Arrays.asList(COLLECTION, "created")));
    assertTrue(solr.getClusterState().collections.containsKey("created"));
    ZookeeperAPI.CollectionInfo info = solr.getCollectionInfo(COLLECTION);
    assertEquals(2, info.shards.size());
    // The first replica of shard1 is expected to be active and the leader right after setup.
    ZookeeperAPI.ReplicaInfo replica = info.shards.get("shard1").replicas.values().iterator().next();
    assertEquals("active", replica.state);
    assertTrue(replica.leader);

    solr.reloadCollection("created");
    // After deleting with true, the collection's solrconfig.xml reads as null, so its config set
    // went with it.
    solr.deleteCollection("created", true);
    assertFalse(solr.listCollections().contains("created"));
    assertNull(solr.getZkConfManager().getConfigFile("created", "solrconfig.xml"));
  }

  @Test
  public void coresAreAdministeredOnEachReplica() throws Exception {
    // Two core admin APIs are expected for the two-shard collection.
    List<CoreAdminAPI> apis = solr.getCoreAdminApis(COLLECTION);
    assertEquals(2, apis.size());
    // Returns null, not an empty map, when no core has failed to load.
    assertNull(solr.getCoresInitFailures(COLLECTION));

    CoreAdminAPI coreAdmin = solr.getCoreAdminAPI();
    String core = COLLECTION + "_extra";
    // Adds a core outside the collection's normal layout, tied to docs through the collection
    // property.
    coreAdmin.createCore(core, core, null, null, null, false, false, Collections.singletonMap("collection", COLLECTION));
    assertEquals(core, coreAdmin.getCoreStatus(core).name);
    coreAdmin.reloadCore(core);
    coreAdmin.unloadCore(core, true, true, true);
    // After unload the status call still answers, but with a null name.
    assertNull(coreAdmin.getCoreStatus(core).name);
    try {
      coreAdmin.reloadCore("no_such_core");
      fail();
    } catch (SolrAPIException e) {
      // Solr's error response is turned into a SolrAPIException carrying its code and message.
      assertEquals(400, e.error.code);
      assertTrue(e.error.msg, e.error.msg.contains("no_such_core"));
    }
  }

  @Test
  public void systemInfoOfEachNode() throws Exception {
    InfoAPI.SystemInfo info = solr.getInfoAPI().getSystemInfo();
    assertEquals(InfoAPI.Mode.solrcloud, info.mode);
    // The cluster runs 5.5.5, so the version check below is true for 4.8.0 and false for 5.6.0.
    assertEquals("5.5.5", info.version.solrSpecVersion);
    assertEquals(solr.getBaseUri(), info.baseUrl);
    // Keyed by node base URL, and each node reports its own URL.
    Map<String, InfoAPI> infoAPIs = solr.getInfoAPIs();
    assertEquals(2, infoAPIs.size());
    for (Map.Entry<String, InfoAPI> entry : infoAPIs.entrySet()) {
      assertEquals(entry.getKey(), entry.getValue().getSystemInfo().baseUrl);
    }
    assertTrue(solr.isServerVersionAtLeast(4, 8, 0));
    assertFalse(solr.isServerVersionAtLeast(5, 6, 0));
    // A 5.5.5 server gets no ZookeeperAPI; the older-server test below expects one.
    assertNull(solr.getZookeeperAPI());
    assertEquals("http", solr.getUrlScheme());
  }

  @Test
  public void searchPingLukeAndMBeans() throws Exception {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("q", "name:apollo");
    // The search result is the raw parsed JSON map; numFound counts across both shards.
    Map<?, ?> response = (Map<?, ?>) solr.getSearchAPI().search(COLLECTION, params).get("response");
    assertEquals(1, response.get("numFound"));
    assertTrue(solr.getPingAPI().ping(COLLECTION));
    try {
      // An unknown collection is reported as a 404 exception rather than a false return.
      solr.getPingAPI().ping("no_such_collection");
      fail();
    } catch (SolrAPIException e) {
      assertEquals(404, e.error.code);
    }

    // Luke reads one core's index: the document is in one of the two shards
    boolean indexed = false;
    // Only the first replica of each shard is asked. indexed becomes true if any shard's core has
    // name as a string field with exactly one document.
    for (ZookeeperAPI.ShardInfo shard : solr.getCollectionInfo(COLLECTION).shards.values()) {
      String core = shard.replicas.values().iterator().next().core;
      LukeAPI.FieldInfo name = solr.getLukeAPI().getIndexFields(core).get("name");
      indexed |= name != null && "string".equals(name.type) && name.docs == 1;
    }
    assertTrue(indexed);

    // /select is among the collection's query MBeans, and filtering by the PingRequestHandler
    // class leaves exactly /admin/ping.
    assertTrue(solr.getMBeanAPI().getQueryMBeans(COLLECTION).containsKey("/select"));
    assertEquals(Collections.singleton("/admin/ping"),
      solr.getMBeanAPI().getQueryMBeansOfClass(COLLECTION, "org.apache.solr.handler.PingRequestHandler").keySet());
  }

  @Test
  public void restSchemaReadsAndAddsFields() throws Exception {
    SchemaAPI schema = solr.getRestSchemaAPI();
    // Fields come back keyed by name, and id is required in the collection's schema.
    assertTrue(schema.getFieldsAsMap(COLLECTION).get("id").required);
    SolrField title = new SolrField("title", "string", true, true, false);
    // defaultValue is set before the add, so the equality check after reading back covers it as
    // well.
    title.defaultValue = "untitled";
    schema.addField(COLLECTION, title);
    assertEquals(title, schema.getFieldsAsMap(COLLECTION).get("title"));
    schema.addCopyField(COLLECTION, new SolrCopyField("title", "text"));
    boolean copied = false;
    // The copy field list is searched because the schema already holds other copy fields.
    for (SolrCopyField copyField : schema.getCopyFields(COLLECTION)) {
      copied |= "title".equals(copyField.source) && "text".equals(copyField.dest);
    }
    assertTrue(copied);
    assertEquals("date", schema.getDynamicFieldsAsMap(COLLECTION).get("*_dt").type);
    assertEquals("solr.TextField", schema.getFieldTypesAsMap(COLLECTION).get("text_general").clazz);
    try {
      // An unknown field type is rejected with 400, and the message names the type.
      schema.addField(COLLECTION, new SolrField("bad", "no_such_type", true, true, false));
      fail();
    } catch (SolrAPIException e) {
      assertEquals(400, e.error.code);
      assertTrue(e.error.msg, e.error.msg.contains("no_such_type"));
    }
  }

  @Test
  public void xmlSchemaIsReadAndChangedInZooKeeper() throws Exception {
    SchemaAPI xml = solr.getSchemaAPI();
    // The schema files read from ZooKeeper must list the same field types as the REST schema API.
    assertEquals(solr.getRestSchemaAPI().getFieldTypesAsMap(COLLECTION).keySet(), xml.getFieldTypesAsMap(COLLECTION).keySet());
    assertTrue(xml.getFieldsAsMap(COLLECTION).get("id").required);
    assertEquals("string", xml.getDynamicFieldsAsMap(COLLECTION).get("*_s").type);
    assertEquals("name", xml.getCopyFields(COLLECTION).get(0).source);

    xml.addField(COLLECTION, new SolrField("xml_added", "long", true, true, false));
    // Solr watches its managed schema in ZooKeeper
    for (int i = 0; i < 50 && !solr.getRestSchemaAPI().getFieldsAsMap(COLLECTION).containsKey("xml_added"); i++) {
      // Polls up to 50 times at 200 ms, about 10 seconds, for the REST API to see the field
      // written to ZooKeeper.
      Thread.sleep(200);
    }
    assertEquals("long", solr.getRestSchemaAPI().getFieldsAsMap(COLLECTION).get("xml_added").type);
    // The delete is checked through the same ZooKeeper reader right away, without waiting for Solr
    // to pick it up.
    xml.deleteField(COLLECTION, "xml_added");
    assertFalse(xml.getFieldsAsMap(COLLECTION).containsKey("xml_added"));
  }

  @Test
  public void sharedConfigSetIsKeptUntilItsLastCollectionIsDeleted() throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = "first";
    solr.createCollection(cmd);
    cmd.name = "second";
    // second reuses the config set created for first.
    cmd.collectionConfigName = "first";
    solr.createCollection(cmd);

    // second still uses the config set, so deleting first must keep its managed-schema file.
    solr.deleteCollection("first", true);
    assertNotNull(solr.getZkConfManager().getConfigFile("first", "managed-schema"));
    solr.deleteCollection("second", true);
    assertNull(solr.getZkConfManager().getConfigFile("first", "managed-schema"));
  }

  @Test
  public void failedCreateAnsweredWithHttp200IsAnError() throws Exception {
    // Uploads a config set whose solrconfig.xml is an empty config element; creating a collection
    // with it fails on the Solr side.
    solr.getZkConfManager().setConfigFile("broken", "solrconfig.xml", "<config/>".getBytes(StandardCharsets.UTF_8));
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = "broken";
    cmd.collectionConfigName = "broken";
    try {
      // Called on the CollectionsAPI directly. It must throw, with code 500 and a message naming
      // the collection, and no collection may be left behind.
      solr.getCollectionsAPI().createCollection(cmd);
      fail();
    } catch (SolrAPIException e) {
      assertEquals(500, e.error.code);
      assertTrue(e.error.msg, e.error.msg.contains("broken"));
    }
    assertFalse(solr.listCollections().contains("broken"));
    // Removes the config set uploaded above, since no collection was created that could delete it.
    solr.getZkConfUploader().deleteConfigSet("broken");
  }

  /**
   * A Solr 4.7 node (a few canned answers) under its own ZooKeeper chroot: /admin/info/system is missing (404 page), so the
   * version comes from /admin/system and the client reads the cluster through the ZooKeeper API; with the
   * cluster's urlScheme https the node can't be reached and the version is unknown.
   */
  @Test
  public void serverOlderThan48IsReadThroughZookeeperAPI() throws Exception {
    // Port 0 picks a free port; the live_nodes entry below is built from the chosen port.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only this path and /solr/zookeeper are served. Any other path, /solr/admin/info/system
    // included, gets the HTTP server's 404, so the version must come from this older reply.
    answer(server, "/solr/admin/system", "{\"mode\":\"solrcloud\",\"lucene\":{\"solr-spec-version\":\"4.7.2\"}}");
    // The znode's data is clusterstate.json held as an escaped JSON string: one collection 'old'
    // whose shard1 has no replicas.
    answer(server, "/solr/zookeeper", "{\"znode\":{\"path\":\"/clusterstate.json\",\"data\":"
      + "\"{\\\"old\\\":{\\\"shards\\\":{\\\"shard1\\\":{\\\"replicas\\\":{}}}}}\"}}");
    server.start();
    // Creates the chroot node through the shared client's Curator before a second Curator connects
    // under it.
    solr.getCuratorFramework().create().forPath("/old");
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(cluster.getZkAddress() + "/old", new RetryOneTime(100))) {
      curator.start();
      // Registers the stub, by host, port and _solr suffix, as the only live node in the chroot.
      curator.create().creatingParentsIfNeeded().forPath("/live_nodes/127.0.0.1:" + server.getAddress().getPort() + "_solr");
      SolrCloudClient old = new SolrCloudClient(curator, Client.create(), new MetricRegistry());
      // The 4.7.2 read from /admin/system is below 4.8.
      assertFalse(old.isServerVersionAtLeast(4, 8, 0));
      assertNotNull(old.getZookeeperAPI());
      // The collection list comes from the stub's clusterstate.json, read through the
      // ZookeeperAPI.
      assertEquals(Collections.singleton("old"), old.listCollections());
      assertTrue(old.getCollectionInfo("old").shards.containsKey("shard1"));
      assertNull(old.getCoresInitFailures("absent"));
      old.close();

      // urlScheme https in the cluster properties makes the client address the plain-HTTP stub as
      // https.
      curator.create().forPath("/clusterprops.json", "{\"urlScheme\":\"https\"}".getBytes(StandardCharsets.UTF_8));
      Client client = Client.create();
      // The read timeout keeps the failing https call from hanging the test.
      client.setReadTimeout(2000);
      SolrCloudClient https = new SolrCloudClient(curator, client, new MetricRegistry());
      assertTrue(https.getBaseUri(), https.getBaseUri().startsWith("https://127.0.0.1:"));
      // null means the version couldn't be read, which is distinct from false.
      assertNull(https.isServerVersionAtLeast(4, 8, 0));
      // With the version unknown, the client still falls back to the ZookeeperAPI.
      assertNotNull(https.getZookeeperAPI());
      https.close();
    } finally {
      server.stop(0);
    }
  }

  /**
   * Registers a handler on the path that always replies 200 with the given JSON, declaring its
   * exact byte length.
   */
  private static void answer(HttpServer server, String path, final String json) {
    server.createContext(path, exchange -> {
      byte[] body = json.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
  }
}
