/*
 * Runs BufferingSolrServer against a one-node MiniSolrCloudCluster that is started once for the
 * class. All tests share one collection, so each test uses its own id prefix and queries only that
 * prefix. The tests check when buffered documents are sent: when the buffer fills, when the
 * interval passes, on an explicit flush, or at shutdown. They do so through the gauge, meters and
 * histogram the server registers. Visibility is checked by polling with found.
 */
package com.ixsadex.apollo.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BufferingSolrServer against a real Solr 5.5.5 (one node of a MiniSolrCloudCluster, the default configset, no autoCommit). */
public class BufferingSolrServerTest {

  private static MiniSolrCloudCluster cluster;
  private static SolrClient solr;

  @BeforeClass
  public static void startSolr() throws Exception {
    System.setProperty("jetty.testMode", "true"); // Jetty then listens on 127.0.0.1 only
    cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solr"), JettyConfig.builder().setContext("/solr").build());
    // The default configset is loaded from the test classpath and uploaded under the name default;
    // createCollection then uses it for one shard with one replica.
    cluster.uploadConfigDir(new File(BufferingSolrServerTest.class.getResource("/solr/configsets/default/conf").toURI()), "default");
    cluster.createCollection("buffered", 1, 1, "default", null);
    // The client points at the collection's path, so requests need no collection parameter.
    solr = new HttpSolrClient(cluster.getJettySolrRunners().get(0).getBaseUrl() + "/buffered");
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    solr.close();
    cluster.shutdown();
  }

  private static SolrInputDocument doc(String id, Object number) {
    SolrInputDocument doc = new SolrInputDocument();
    doc.addField("id", id);
    doc.addField("number_i", number);
    return doc;
  }

  /** Documents visible to a search, waiting up to ten seconds for them to be committed. */
  private static long found(SolrClient client, String query, long expected) throws Exception {
    // Starting at -1 forces at least one query, unless -1 is the expected count.
    long found = -1;
    // Polls every 100 ms for up to ten seconds. The sleep also runs after the query that matches.
    // The last count is returned, so on timeout the assertion shows the actual number.
    for (long end = System.currentTimeMillis() + 10000; found != expected && System.currentTimeMillis() < end; Thread.sleep(100)) {
      found = client.query(new SolrQuery(query)).getResults().getNumFound();
    }
    return found;
  }

  @Test
  public void buffersAddsAndFlushesThemToSolr() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    // Buffer size 10 and a 60 second interval, so nothing is sent here without a flush; cluster
    // and buffered name the metrics checked below.
    BufferingSolrServer server = new BufferingSolrServer(solr, 10, 60000, 1, "cluster", "buffered", metrics);
    server.flush();
    server.add(doc("job-1", 1));
    server.add(doc("job-2", 2), 500);
    // Two documents are buffered and none has been sent yet.
    assertEquals(2, metrics.getGauges().get("com.ixsadex.apollo.component.BufferingSolrServer.buffered.bufferSize").getValue());
    assertEquals(0, metrics.meter("solr.add").getCount());
    // flush returns the number of documents sent, here the two buffered ones.
    assertEquals(2, server.flush());
    server.add(doc("job-3", 3), 500);
    server.shutdown();

    assertEquals(0, metrics.getGauges().get("com.ixsadex.apollo.component.BufferingSolrServer.buffered.bufferSize").getValue());
    assertEquals(3, metrics.meter("solr.add").getCount());
    assertEquals(3, metrics.meter("solr.cluster.add").getCount());
    // Three documents went in two requests: two from the explicit flush and one at shutdown.
    assertEquals(2, metrics.histogram("solr.cluster.docsPerRequest").getCount());
    // Queries through the BufferingSolrServer itself, after shutdown.
    assertEquals(3, found(server, "id:job-*", 3));
  }

  @Test
  public void fullBufferFlushesAtOnceWithTheSmallestCommitWithin() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    // With a buffer of 3, the third add sends all three documents at once, with no flush call.
    BufferingSolrServer server = new BufferingSolrServer(solr, 3, 60000, 1, "cluster", null, metrics);
    server.flush();
    server.add(doc("size-1", 1), 600000);
    server.add(Collections.singletonList(doc("size-2", 2)));
    assertEquals(0, metrics.meter("solr.add").getCount());
    // If the largest commitWithin of 600000 ms applied, found below would time out after ten
    // seconds; passing shows the smallest, 500, was used.
    server.add(doc("size-3", 3), 500);
    assertEquals(3, metrics.meter("solr.add").getCount());
    // nothing commits here but the commitWithin sent with the batch
    assertEquals(3, found(solr, "id:size-*", 3));
    server.shutdown();
  }

  @Test
  public void bufferBelowSizeIsFlushedAfterTheInterval() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    // A 1000 ms interval and a buffer of 100 that one document never fills, so only the timer can
    // send it.
    BufferingSolrServer server = new BufferingSolrServer(solr, 100, 1000, 1, "cluster", null, metrics);
    server.flush();
    server.add(doc("interval-1", 1), 200);
    long added = System.currentTimeMillis();
    assertEquals(1, found(solr, "id:interval-*", 1));
    // The document must appear no sooner than about one interval after the add; 900 leaves 100 ms
    // of slack.
    assertTrue(System.currentTimeMillis() - added >= 900);
    assertEquals(1, metrics.meter("solr.add").getCount());
    server.shutdown();
  }

  @Test
  public void documentSolrRefusesIsLoggedAndLaterBatchesGo() throws Exception {
    StringWriter log = new StringWriter();
    org.apache.log4j.Logger.getLogger(BufferingSolrServer.class).addAppender(new WriterAppender(new SimpleLayout(), log));
    // The three-argument constructor with size 1 sends each add at once.
    BufferingSolrServer server = new BufferingSolrServer(solr, 1, 60000);
    // number_i cannot hold this text, so Solr refuses the document; the error is logged rather
    // than thrown from add.
    server.add(doc("refused-1", "not a number"), 200);
    assertTrue(log.toString(), log.toString().contains("ERROR - Could not index documents!"));
    server.add(doc("later-1", 1), 200);
    assertEquals(1, found(solr, "id:later-*", 1));
    // Checked after later-1 is visible, so a zero here is not just a commit still pending.
    assertEquals(0, found(solr, "id:refused-*", 0));
    server.shutdown();
  }

  @Test
  public void documentsStayBufferedWhileSolrCannotBeReached() throws Exception {
    MetricRegistry metrics = new MetricRegistry();
    // The client points at port 1 on the local host, which the test relies on being unreachable;
    // cluster is null, and unreachable names the gauge.
    BufferingSolrServer server = new BufferingSolrServer(new HttpSolrClient("http://127.0.0.1:1/solr/buffered"), 10, 60000, 1,
      null, "unreachable", metrics);
    server.flush();
    server.add(doc("kept-1", 1));
    server.flush();
    // The failed flush leaves the document counted in the buffer.
    assertEquals(1, metrics.getGauges().get("com.ixsadex.apollo.component.BufferingSolrServer.unreachable.bufferSize").getValue());
    server.shutdown();
  }
}
