/*
 * Starts a ZooKeeper test server and the requested number of Jetty-hosted Solr nodes, each with
 * its own home under baseDir, then creates collections and indexes documents through that
 * ZooKeeper address; close stops the nodes before ZooKeeper.
 */
package stubs.solr;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.CollectionsAPI;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.sun.jersey.api.client.Client;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.cloud.ZkTestServer;
import org.apache.solr.common.SolrInputDocument;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Launcher (not a stand-in): starts a real ZooKeeper on a given port with no chroot and real Solr 5.5 nodes
 * (JettySolrRunner with Solr's REST schema servlet), then creates a collection with the library's own
 * SolrCloudClient (which uploads the library's configset) and indexes two documents, for the programs of solr/client
 * and for the tests.
 *
 * <pre>main args: zkPort collection [numShards [nodes]]</pre>
 * e.g. "9983 collection1" for MBeanAPI/ZookeeperAPI, "9888 logs 2" for LukeAPI (core logs_shard2_replica1).
 * Runs until the process is stopped.
 */
public class SolrCloudLauncher implements Closeable {
  private final ZkTestServer zkServer;
  private final List<JettySolrRunner> nodes = new ArrayList<>();

  public SolrCloudLauncher(int zkPort, int numNodes, Path baseDir) throws Exception {
    Path zkDir = Files.createDirectories(baseDir.resolve("zookeeper"));
    zkServer = new ZkTestServer(zkDir.toString(), zkPort);
    zkServer.run();
    // Solr nodes read the zkHost system property to join the cluster in cloud mode, so it must be
    // set before any node starts.
    System.setProperty("zkHost", getZkAddress());
    for (int i = 1; i <= numNodes; i++) {
      Path home = Files.createDirectories(baseDir.resolve("node" + i));
      Files.write(home.resolve("solr.xml"), MiniSolrCloudCluster.DEFAULT_CLOUD_SOLR_XML.getBytes(StandardCharsets.UTF_8));
      ServletHolder schemaServlet = new ServletHolder("SolrSchemaRestApi", org.restlet.ext.servlet.ServerServlet.class);
      schemaServlet.setInitParameter("org.restlet.application", "org.apache.solr.rest.SolrSchemaRestApi");
      JettyConfig config = JettyConfig.builder().setContext("/solr").setPort(0).withServlet(schemaServlet, "/schema/*").build();
      JettySolrRunner node = new JettySolrRunner(home.toString(), config);
      node.start();
      nodes.add(node);
    }
  }

  public String getZkAddress() {
    return "127.0.0.1:" + zkServer.getPort();
  }

  public List<JettySolrRunner> getNodes() {
    return nodes;
  }

  public void createCollection(String collection, int numShards) throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = collection;
    cmd.numShards = numShards;
    // Rounds up so every shard fits on the nodes, e.g. 2 shards on 1 node give (2+1-1)/1 = 2.
    cmd.maxShardsPerNode = (numShards + nodes.size() - 1) / nodes.size();
    try (SolrCloudClient client = new SolrCloudClient(getZkAddress(), Client.create(), new MetricRegistry())) {
      client.createCollection(cmd);
    }
  }

  public void indexDocuments(String collection, SolrInputDocument... docs) throws Exception {
    try (CloudSolrClient solr = new CloudSolrClient(getZkAddress())) {
      solr.setDefaultCollection(collection);
      solr.add(Arrays.asList(docs));
      solr.commit();
    }
  }

  @Override
  public void close() throws IOException {
    try {
      for (JettySolrRunner node : nodes) {
        node.stop();
      }
      zkServer.shutdown();
      System.clearProperty("zkHost");
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  public static void main(String[] args) throws Exception {
    int zkPort = Integer.parseInt(args[0]);
    String collection = args[1];
    int numShards = args.length > 2 ? Integer.parseInt(args[2]) : 1;
    int numNodes = args.length > 3 ? Integer.parseInt(args[3]) : 1;
    final SolrCloudLauncher launcher = new SolrCloudLauncher(zkPort, numNodes, Files.createTempDirectory("solr-cloud"));
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        try {
          launcher.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    });
    launcher.createCollection(collection, numShards);
    SolrInputDocument doc1 = new SolrInputDocument();
    doc1.addField("id", "1");
    doc1.addField("name", "first");
    SolrInputDocument doc2 = new SolrInputDocument();
    doc2.addField("id", "2");
    doc2.addField("name", "second");
    doc2.addField("level_s", "INFO");
    launcher.indexDocuments(collection, doc1, doc2);
    System.out.println("READY: ZooKeeper " + launcher.getZkAddress() + ", collection " + collection + " (" + numShards + " shard(s))");
    Thread.currentThread().join();
  }
}
