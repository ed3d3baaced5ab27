package com.ixsadex.apollo.solr.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

import stubs.solr.SolrCloudLauncher;

/**
 * J9: the programs of solr/client, each against the launcher's real Solr on the ZooKeeper port the program names.
 * (ZookeeperAPI.main needs a Solr older than 4.8; see the README.)
 */
public class SolrProgramsTest {

  private interface Program {
    void run() throws Exception;
  }

  @Test
  public void mbeanProgramListsTheQueryHandlersOfCollection1() throws Exception {
    try (SolrCloudLauncher launcher = new SolrCloudLauncher(9983, 1, Files.createTempDirectory("j9"))) {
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
    try (SolrCloudLauncher launcher = new SolrCloudLauncher(9888, 1, Files.createTempDirectory("j9"))) {
      launcher.createCollection("logs", 2);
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
