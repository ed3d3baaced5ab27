/*
 * Starts a one-node MiniSolrCloudCluster, uploads the library's default configset template,
 * creates a collection, and sends a JSON update through SolrPayloadRequest. A query afterwards
 * proves the document was both indexed and committed.
 */
package com.ixsadex.apollo.call.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.junit.Test;

/** SolrPayloadRequest against a real Solr 5.5.5 (one node of a MiniSolrCloudCluster with the default configset). */
public class SolrPayloadRequestTest {

  @Test
  public void sendsItsContentStreamToACollectionHandler() throws Exception {
    System.setProperty("jetty.testMode", "true"); // Jetty then listens on 127.0.0.1 only
    // One node, a fresh temporary data directory, and the /solr context path.
    MiniSolrCloudCluster cluster = new MiniSolrCloudCluster(1, Files.createTempDirectory("solr"), JettyConfig.builder().setContext("/solr").build());
    try (SolrClient solr = new HttpSolrClient(cluster.getJettySolrRunners().get(0).getBaseUrl().toString())) {
      // The template is uploaded under the name "default", which createCollection then refers to.
      cluster.uploadConfigDir(new File(getClass().getResource("/solr/configsets/default/conf").toURI()), "default");
      // One shard with one replica, matching the single node.
      cluster.createCollection("payload", 1, 1, "default", null);

      SolrPayloadRequest json = new SolrPayloadRequest();
      json.setMethod(SolrRequest.METHOD.POST);
      json.setPath("/update");
      ((ModifiableSolrParams) json.getParams()).set("commit", true);
      json.addContentStream(new ContentStreamBase.StringStream("{\"add\":{\"doc\":{\"id\":\"json-1\",\"name\":\"from json\"}}}"));
      SolrResponseBase response = (SolrResponseBase) json.process(solr, "payload");
      assertEquals(0, response.getStatus());
      // visible only if the commit set through getParams() went along
      assertEquals("from json", solr.query("payload", new SolrQuery("id:json-1")).getResults().get(0).get("name"));
    } finally {
      // Shutdown runs even when an assertion fails, so the Jetty node does not outlive the test.
      cluster.shutdown();
    }
  }
}
