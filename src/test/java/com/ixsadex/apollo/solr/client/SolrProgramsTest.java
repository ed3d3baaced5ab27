/*
 * Runs the command-line programs of the Solr client package against live Solr clusters and checks
 * what they print. Each test first brings up a cluster with a collection, then runs the program's
 * main method through printed, which captures System.out so the text can be searched. The first
 * two tests use the in-JVM launcher in try-with-resources, so the cluster is closed even when an
 * assertion fails. The third starts Solr 4.7.2 as a separate process, polls until it is ready, and
 * kills that process in a finally block.
 */
package com.ixsadex.apollo.solr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

import stubs.solr.SolrCloudLauncher;

/**
 * The programs of solr/client, each against a real Solr on the ZooKeeper port the program names: Solr 5.5.5 from
 * the launcher in this JVM, and for ZookeeperAPI.main, which reads the "/zookeeper" servlet of the Solr versions
 * before 4.8, Solr 4.7.2 from stubs/solr-4.7.2/start.sh in a process of its own.
 */
public class SolrProgramsTest {

  /**
   * Lets printed take a main call that throws checked exceptions, which Runnable would not allow.
   */
  private interface Program {
    void run() throws Exception;
  }

  @Test
  public void mbeanProgramListsTheQueryHandlersOfCollection1() throws Exception {
    // The programs take no arguments, so 9983 has to match the ZooKeeper address MBeanAPI connects
    // to. A fresh temp directory keeps each run's index data apart.
    try (SolrCloudLauncher launcher = new SolrCloudLauncher(9983, 1, Files.createTempDirectory("solr-cloud"))) {
      launcher.createCollection("collection1", 1);
      String out = printed(new Program() {
        @Override
        public void run() throws Exception {
          MBeanAPI.main(new String[0]);
        }
      });
      assertTrue(out, out.contains("/select=MBeanInfo [clazz=org.apache.solr.handler.component.SearchHandler"));
    }
  }

  @Test
  public void lukeProgramListsTheFieldsOfTheSecondShard() throws Exception {
    try (SolrCloudLauncher launcher = new SolrCloudLauncher(9888, 1, Files.createTempDirectory("solr-cloud"))) {
      launcher.createCollection("logs", 2);
      // Every document carries level_s, so whichever shard the program inspects holds that field,
      // provided the shard received at least one of the eight documents.
      SolrInputDocument[] docs = new SolrInputDocument[8];
      for (int i = 0; i < docs.length; i++) {
        docs[i] = new SolrInputDocument();
        docs[i].addField("id", "log-" + i);
        docs[i].addField("level_s", "INFO");
      }
      launcher.indexDocuments("logs", docs);
      String out = printed(new Program() {
        @Override
        public void run() throws Exception {
          LukeAPI.main(new String[0]);
        }
      });
      assertTrue(out, out.contains("level_s=FieldInfo [type=string"));
    }
  }

  @Test
  public void zookeeperProgramPrintsTheClusterStateOfASolrBefore48() throws Exception {
    File log = File.createTempFile("solr-4.7.2", ".log");
    Process solr = new ProcessBuilder("bash", "../stubs/solr-4.7.2/start.sh").redirectErrorStream(true)
        .redirectOutput(log).start();
    try {
      String state = "";
      // Polls every 2 seconds for up to 300000 ms (5 minutes) until the cluster state JSON served
      // by the /zookeeper servlet contains "leader".
      for (long deadline = System.currentTimeMillis() + 300000; !state.contains("leader"); Thread.sleep(2000)) {
        // Fails at once if the process has exited. A broken start script therefore shows up as
        // this message with the log path, not as a five-minute wait.
        assertTrue("Solr 4.7.2 did not start, see " + log, solr.isAlive() && System.currentTimeMillis() < deadline);
        try (InputStream in = new URL("http://localhost:8983/solr/zookeeper?path=/clusterstate.json&detail=true")
            .openStream()) {
          // The \A delimiter makes next() return the whole stream as a single token. A connection
          // error before Solr is up is swallowed, and the loop tries again.
          state = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
          // not up yet
        }
      }
      String out = printed(new Program() {
        @Override
        public void run() throws Exception {
          ZookeeperAPI.main(new String[0]);
        }
      });
      assertTrue(out, out.contains("ClusterState [collections={collection1=CollectionInfo"));
      assertTrue(out, out.contains("state=active, baseUrl=http://127.0.0.1:8983/solr, core=collection1, "
          + "nodeName=127.0.0.1:8983_solr, leader=true"));
      // Also checks that the client itself can list collections on the old Solr, through ZooKeeper
      // on 9983.
      try (SolrCloudClient client = new SolrCloudClient("localhost:9983", Client.create(), new MetricRegistry())) {
        assertEquals(Collections.singleton("collection1"), client.listCollections());
      }
    } finally {
      // waitFor after destroy makes sure the process has exited before the test returns, so its
      // ports are free for the next run.
      solr.destroy();
      solr.waitFor();
    }
  }

  /**
   * Replaces System.out with an autoflushing UTF-8 buffer while the program runs, and restores it
   * in finally so a throwing program does not leave later output captured. System.out is shared by
   * the whole JVM, so programs run in parallel would mix their output.
   */
  private static String printed(Program program) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      program.run();
    } finally {
      System.setOut(stdout);
    }
    return out.toString("UTF-8");
  }
}
