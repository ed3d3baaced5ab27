package com.ixsadex.apollo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource.JobList;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.sun.jersey.core.header.OutBoundHeaders;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.services.ApolloServiceStandIns;

public class ClientResourceFactoryTest {

    private static TestingServer zk;
    private static ApolloServiceStandIns one;
    private static ApolloServiceStandIns two;

    @BeforeClass
    public static void start() throws Exception {
        zk = new TestingServer();
        one = ApolloServiceStandIns.start(zk.getConnectString(), "apollo", 0);
        two = ApolloServiceStandIns.start(zk.getConnectString(), "apollo", 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        one.close();
        two.close();
        zk.close();
    }

    private static InputStream body(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void indexPipelines() throws Throwable {
        try (ClientResourceFactory factory = ClientResourceFactory.newStickyClientFactory(zk.getConnectString(), "apollo")) {
            IndexPipelineClientResource pipelines = factory.newResource(IndexPipelineClientResource.class);

            List<PipelineDocument> docs = pipelines.indexJson("p", "c", null, null, null, null, null, null, null, null, null,
                    null, body("[{\"id\":\"1\",\"tags\":[\"a\",\"b\"]},{\"id\":\"2\",\"n\":3}]"));
            assertEquals(2, docs.size());
            assertEquals(Arrays.<Object>asList("a", "b"), docs.get(0).getFieldValues("tags"));
            // The JSON number 3 must come back as an Integer, since assertEquals compares it to a
            // boxed Integer.
            assertEquals(3, docs.get(1).getFirstFieldValue("n"));

            docs = pipelines.indexCsv("p", "c", null, null, null, null, null, null, null, null, null, body("id,title\n7,seven\n"));
            assertEquals("7", docs.get(0).getId());
            assertEquals("seven", docs.get(0).getFirstFieldValue("title"));
            // echo=false is sent: nothing comes back
            assertTrue(pipelines.indexCsv("p", "c", null, false, null, null, null, null, null, null, null,
                    body("id,title\n7,seven\n")).isEmpty());

            docs = pipelines.indexBytes("p", "c", null, null, null, null, null, null, null, null, null, body("raw"));
            assertEquals(1, docs.size());
            // A raw byte body comes back as a single document carrying the raw-content field.
            assertTrue(docs.get(0).hasField(PipelineDocument.F_RAW_CONTENT));

            // d1 has two values for field f, and d0 is a delete, so both multi-valued fields and
            // deletes must survive the round trip.
            List<PipelineDocument> sent = Arrays.asList(PipelineDocument.newDocument("d1").addField("f", "v").addField("f", 2),
                    PipelineDocument.newDelete("d0", true));
            assertEquals(sent, pipelines.indexPipelineDocument("p", "c", null, null, null, null, null, null, sent, null));
            IndexPipelineClientResource.IndexPipelineDebugResponse debug =
                    pipelines.debugPipelineDocument("p", "c", null, null, null, null, null, null, sent, null);
            assertEquals(sent, debug.output.get(0).docs);
        }
    }

    @Test
    public void aggregator() throws Throwable {
        try (ClientResourceFactory factory = ClientResourceFactory.newStickyClientFactory(zk.getConnectString(), "apollo")) {
            SignalAggregatorClientResource aggregator = factory.newResource(SignalAggregatorClientResource.class);
            AggregationType clicks = AggregationType.builder().setId("clicks").addGroupingField("query").addSignalType("click")
                    .addAggregate(new FunctionSpec("count", Collections.singletonList("count_i"), "count")).build();
            aggregator.postAggregation(clicks);
            assertEquals(Collections.singletonList("clicks"), aggregator.listAggregations());
            AggregationType read = aggregator.getAggregation("clicks");
            assertEquals(Collections.singletonList("query"), read.groupingFields);
            assertEquals("count_i", read.aggregates.get(0).sourceFields.get(0));

            // The update replaces the whole definition: the grouping fields become only "user".
            aggregator.updateAggregation("clicks", AggregationType.builder().setId("clicks").addGroupingField("user").build());
            assertEquals(Collections.singletonList("user"), aggregator.getAggregation("clicks").groupingFields);

            assertEquals("signals", aggregator.execDefinedAggregation("signals", "clicks", null, null, null, null, null).getCollection());
            assertEquals(Collections.singletonList("clicks"), aggregator.listJobs("signals"));
            assertEquals("running", aggregator.getJobStatus("signals", "clicks").get("state"));

            // one proxy per instance; the job runs on one of them only
            List<SignalAggregatorClientResource> all = factory.newResources(SignalAggregatorClientResource.class, new OutBoundHeaders());
            assertEquals(2, all.size());
            // Each instance reports only the jobs it runs, so the combined list shows the single
            // job exactly once.
            JobList combined = all.get(0).listAllJobs().combine(all.get(1).listAllJobs());
            assertEquals(Collections.singletonMap("signals", Collections.singletonList("clicks")), combined.getActiveJobs());

            aggregator.stopJob("signals", "clicks");
            aggregator.deleteAggregation("clicks");
            assertTrue(aggregator.listAggregations().isEmpty());

            // A missing aggregation surfaces as RESTError carrying the server's HTTP status, error
            // code and message.
            try {
                aggregator.getAggregation("clicks");
                fail();
            } catch (RESTError e) {
                assertEquals(404, e.getHttpStatus());
                assertEquals("aggregator-0404", e.getError());
                assertEquals("No aggregation 'clicks'", e.getMessage());
            }
        }
    }

    @Test
    public void strategies() throws Throwable {
        try (ClientResourceFactory sticky = ClientResourceFactory.newStickyClientFactory(zk.getConnectString(), "apollo");
             ClientResourceFactory roundRobin = ClientResourceFactory.newRoundRobinClientFactory(zk.getConnectString(), "apollo")) {
            // Round-robin sees both registered instances.
            assertEquals(2, roundRobin.getInstances(SignalAggregatorClientResource.class).size());
            // Sticky hands back the same instance on repeated calls.
            assertEquals(sticky.getInstance(SignalAggregatorClientResource.class), sticky.getInstance(SignalAggregatorClientResource.class));
            // each call on the proxy goes to the instance the provider chooses
            SignalAggregatorClientResource aggregator = roundRobin.newResource(SignalAggregatorClientResource.class);
            // Two successive calls on one proxy return different key sets, showing that
            // consecutive calls reached different instances.
            assertNotEquals(aggregator.getWorkerStatus().keySet(), aggregator.getWorkerStatus().keySet());
        }
    }

    @Test
    public void noInstance() throws Throwable {
        // No instance is registered under the group "empty", so creating resources must fail with
        // the service name.
        try (ClientResourceFactory factory = ClientResourceFactory.newRoundRobinClientFactory(zk.getConnectString(), "empty")) {
            try {
                factory.newResource(IndexPipelineClientResource.class);
                fail();
            } catch (ClientResourceFactory.ServiceNotAvailableException e) {
                assertEquals("index-pipelines", e.getServiceName());
            }
            try {
                factory.newResources(SignalAggregatorClientResource.class, new OutBoundHeaders());
                fail();
            } catch (ClientResourceFactory.ServiceNotAvailableException e) {
                assertEquals("aggregator", e.getServiceName());
            }

            // The listener fills this queue from a callback, letting the test thread wait on it.
            final BlockingQueue<SignalAggregatorClientResource> available = new ArrayBlockingQueue<>(2);
            factory.addListener(SignalAggregatorClientResource.class,
                    new ClientResourceFactory.ResourceAvailableCallback<SignalAggregatorClientResource>() {
                        @Override
                        public void available(SignalAggregatorClientResource resource) {
                            available.add(resource);
                        }
                    });
            try (ApolloServiceStandIns late = ApolloServiceStandIns.start(zk.getConnectString(), "empty", 0)) {
                SignalAggregatorClientResource aggregator = available.poll(20, TimeUnit.SECONDS);
                assertTrue(aggregator.listAggregations().isEmpty());
            }
        }
    }
}
