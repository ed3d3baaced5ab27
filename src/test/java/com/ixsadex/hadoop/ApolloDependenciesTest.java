/*
 * Checks the lifecycle of the static ApolloDependencies: start with a ZooKeeper address, look up
 * injected components, close, then start again. tearDown closes after each test so that the global
 * state does not leak into other tests.
 */
package com.ixsadex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.netflix.config.ConfigurationManager;

import java.io.Closeable;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.Test;

public class ApolloDependenciesTest {

    /** A component holding a resource, made by the injector. */
    public static class Resource implements Closeable {
        /**
         * Set by close, so the test can see whether ApolloDependencies closed the instances its
         * injector created.
         */
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    @After
    public void tearDown() {
        ApolloDependencies.close();
    }

    @Test
    public void startLookUpCloseAndStartAgain() throws Exception {
        // Curator's TestingServer runs an in-process ZooKeeper. Its connect string is what start
        // should publish as curator.zk.connect.
        try (TestingServer zk = new TestingServer()) {
            ApolloDependencies.start(zk.getConnectString());
            IndexStageRegistry registry = ApolloDependencies.getInstance(IndexStageRegistry.class);
            assertEquals(RegexExtractionConfig.class, registry.getStageByType("regex-extractor").getStageConfigClass());
            assertEquals(SolrIndexStageConfig.class, registry.getStageByType("solr-index").getStageConfigClass());
            assertNull(registry.getStageByType("no-such-stage"));
            assertEquals(zk.getConnectString(), zkConnect());

            // A second start while already started changes nothing: the connect string stays the
            // one from the first start.
            ApolloDependencies.start("127.0.0.1:1");
            assertEquals(zk.getConnectString(), zkConnect());

            // Resource has no explicit binding. The injector still builds it, and the assertions
            // show that close reaches it because it is Closeable.
            Resource resource = ApolloDependencies.getInstance(Resource.class);
            assertFalse(resource.closed);
            ApolloDependencies.close();
            assertTrue(resource.closed);

            // After close, a new start takes effect with the new address, and stage lookups work
            // again.
            ApolloDependencies.start("127.0.0.1:1");
            assertEquals("127.0.0.1:1", zkConnect());
            assertEquals(SolrIndexStageConfig.class, ApolloDependencies.getInstance(IndexStageRegistry.class)
                    .getStageByType("solr-index").getStageConfigClass());
        }
    }

    private static String zkConnect() {
        return ConfigurationManager.getConfigInstance().getString("curator.zk.connect");
    }
}
