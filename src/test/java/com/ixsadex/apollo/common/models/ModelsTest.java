/*
 * Exercises the model classes through JSON round trips with one shared mapper, along with
 * behaviour beyond mapping. That covers how Event derives epoch and timestamp from each other, how
 * History drops its oldest entries, what Collection.newId copies, and the order SolrZkConfigNode
 * takes in a TreeSet. Several classes are compared by toString or through chosen getters rather
 * than by equals, so those checks cover only what toString prints or what is read.
 */
package com.ixsadex.apollo.common.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.reports.Bucket;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class ModelsTest {

    private static final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * Goes through a JSON string, so both the writer and the reader run on every call.
     */
    static <T> T roundTrip(Object o, Class<T> type) throws IOException {
        return mapper.readValue(mapper.writeValueAsString(o), type);
    }

    @Test
    public void eventTimestampAndEpoch() throws Throwable {
        long epoch = 1425204000123L;
        // The values after the epoch go to createEvent as event parameters; the test only requires
        // that params survive the round trip.
        Event ev = Event.createEvent("e1", Event.CLICK, epoch, Event.QUERY, "ipod", Event.COUNT, 2);
        // the timestamp made from the epoch parses back to it, as does the epoch given as a timestamp
        Event fromTimestamp = Event.createEvent(null, Event.CLICK, ev.timestamp);
        assertEquals(epoch, fromTimestamp.epoch);
        assertEquals(ev.timestamp, fromTimestamp.timestamp);
        // No id was given, so one is expected to be generated.
        assertNotNull(fromTimestamp.id);
        // A timestamp string made only of digits is taken as epoch milliseconds.
        assertEquals(epoch, new Event("e2", String.valueOf(epoch), Event.CLICK, null).epoch);
        // a bad timestamp gives way to the epoch, and without one is a bad request
        assertEquals(ev.timestamp, new Event("e3", epoch, "yesterday-ish", Event.CLICK, null).timestamp);
        try {
            new Event("e4", "yesterday-ish", Event.CLICK, null);
            fail("bad timestamp accepted");
        } catch (RESTError e) {
            // An unparseable timestamp with no epoch to fall back on is expected to raise a
            // RESTError with status 400 and JsonParse.
            assertEquals(400, e.getHttpStatus());
            assertEquals(Errors.JsonParse, e.errorType);
        }

        Event read = roundTrip(ev, Event.class);
        assertEquals("e1", read.id);
        assertEquals(epoch, read.epoch);
        assertEquals(ev.timestamp, read.timestamp);
        assertEquals(Event.CLICK, read.type);
        assertEquals(ev.params, read.params);
    }

    @Test
    public void historyKeepsTheLatest50() throws Exception {
        History history = new History();
        List<HistoryEvent> added = new ArrayList<>();
        // Adds 55 events to a history that keeps 50. The first five (indexes 0 to 4) must be gone,
        // and the rest must keep insertion order, as subList(5, 55) expects.
        for (int i = 0; i < 55; i++) {
            added.add(new HistoryEvent());
            history.addEvent(added.get(i));
        }
        assertEquals(added.subList(5, 55), history.getEvents());
        assertEquals(50, roundTrip(history, History.class).size());
    }

    @Test
    public void messagesAndResponses() throws Exception {
        Message msg = new Message("m1", "email", Arrays.asList("a@x.org", "b@x.org"), "c@x.org", "hi", "text",
                new Schedule(), Collections.<String, Object>singletonMap("priority", 1));
        Message readMsg = roundTrip(msg, Message.class);
        // Both sides are copied into ArrayLists, so the check compares contents in order whatever
        // collection type getTo returns.
        assertEquals(new ArrayList<>(msg.getTo()), new ArrayList<>(readMsg.getTo()));
        assertEquals("hi", readMsg.getSubject());
        assertEquals(msg.getMessageServiceParams(), readMsg.getMessageServiceParams());
        assertNotNull(readMsg.getSchedule());

        MessageResponse resp = new MessageResponse();
        resp.add("m1", new Date(1000), "smtp");
        // Scheduled with null properties, yet the read copy must report empty properties rather
        // than null.
        resp.scheduled("m2", null);
        resp.removed("m3", "m3");
        resp.setErrorCode(3);
        MessageResponse read = roundTrip(resp, MessageResponse.class);
        assertEquals(3, read.getErrorCode());
        assertEquals(new Date(1000), read.getSent("m1").getSent());
        assertEquals("smtp", read.getSent("m1").getSentBy());
        assertTrue(read.getScheduled("m2").getProperties().isEmpty());
        assertEquals(Collections.singleton("m3"), read.getRemovedSet());
    }

    @Test
    public void collectionsAndClusters() throws Exception {
        // The name is padded with spaces; after the round trip the id is expected to be logs
        // without them.
        Collection coll = new Collection(" logs ");
        coll.solrParams.name = "logs";
        coll.solrParams.collectionConfigName = "logs_conf";
        coll.modifiedAt = new Date(5000);
        coll.setFeature("dedupe", new Feature("dedupe", "logs", Collections.<String, Object>singletonMap("f", "id"), true));
        coll.addMetadata("owner", "ops");
        coll.type = Collection.CollectionType.LOGS;
        coll.setRelatedCollectionId("logs_signals");

        // newId must copy everything checked below, including creation and modification dates,
        // metadata and features, and change only the id.
        Collection copy = coll.newId("logs2");
        assertEquals(Collection.CollectionType.LOGS, copy.type);
        assertEquals("logs_signals", copy.getRelatedCollectionId());
        assertEquals(coll.metadata, copy.metadata);
        assertEquals("logs2", copy.id);
        assertEquals(coll.createdAt, copy.createdAt);
        assertEquals(coll.modifiedAt, copy.modifiedAt);
        assertEquals("logs_conf", copy.solrParams.collectionConfigName);
        assertEquals(coll.features, copy.features);

        Collection read = roundTrip(coll, Collection.class);
        assertEquals("logs", read.id);
        // searchClusterId is never set here, so default is the value it takes when unset.
        assertEquals("default", read.searchClusterId);
        assertEquals("logs", read.solrParams.name);
        assertEquals("logs_conf", read.solrParams.collectionConfigName);
        assertEquals(coll.features, read.features);
        assertEquals(coll.metadata, read.metadata);
        assertEquals(coll.modifiedAt, read.modifiedAt);

        // Compared by toString after reading, so every field that toString prints must survive.
        SearchCluster cluster = new SearchCluster("sc", "localhost:9983", 1000, 2000, true, 10, 100, 2, false);
        SearchCluster readCluster = roundTrip(cluster, SearchCluster.class);
        assertEquals(cluster.toString(), readCluster.toString());
        // Built from a plain URL with the three-argument constructor, the cluster reads back with
        // isCloud false rather than null.
        assertEquals(Boolean.FALSE, roundTrip(new SearchCluster("sc", "http://localhost:8983/solr", null), SearchCluster.class).isCloud());

        CollectionMetrics metrics = new CollectionMetrics("logs", 10, 20, 1.5, 4096, new Date(7000));
        assertEquals(metrics.toString(), roundTrip(metrics, CollectionMetrics.class).toString());
        Bucket bucket = new Bucket("ipod", 3, 0.25f, "t");
        assertEquals(bucket.toString(), roundTrip(bucket, Bucket.class).toString());
    }

    @Test
    public void searchLogEventRoundTrips() throws Exception {
        SearchLogSolrEvent read = roundTrip(new SearchLogSolrEvent(
                Collections.singletonMap("q", new String[] {"ipod"}), 5, 42), SearchLogSolrEvent.class);
        assertEquals(42, read.getQTime());
        assertArrayEquals(new String[] {"ipod"}, read.getQueryParams().get("q"));
        // JSON holding only numFound and status still maps, so the other fields are optional when
        // reading.
        assertEquals(5, mapper.readValue("{\"numFound\":5,\"status\":0}", SearchLogSolrEvent.class).getNumFound());
    }

    @Test
    public void schemaFieldsAndConfigNodes() throws Exception {
        SolrField solrField = new SolrField("title", "text_general", true, true, false);
        solrField.required = true;
        solrField.defaultValue = "none";
        solrField.docValues = false;
        solrField.termVectors = true;
        Field field = new Field(solrField);
        // Wrapping the SolrField in a Field and converting back must give an equal SolrField, both
        // before and after a round trip. The required, default value, docValues and termVectors
        // settings must therefore all pass through.
        assertEquals(solrField, field.toSolrField());
        assertEquals(solrField, roundTrip(field, Field.class).toSolrField());

        SignalType signals = new SignalType("click", new SignalType.SignalField("id", "string"),
                Arrays.asList(new SignalType.SignalField("query", "text", true, true, false)), null);
        SignalType readSignals = roundTrip(signals, SignalType.class);
        assertEquals(signals.idField.toString(), readSignals.idField.toString());
        assertEquals(signals.groupingFields.toString(), readSignals.groupingFields.toString());
        // extraFields was passed as null and must read back as an empty collection.
        assertTrue(readSignals.extraFields.isEmpty());

        TreeSet<SolrZkConfigNode> nodes = new TreeSet<>();
        nodes.add(node("/configs/logs/lang", "stopwords.txt"));
        nodes.add(node("/configs/logs", "solrconfig.xml"));
        nodes.add(node("/configs/logs", "lang"));
        List<String> names = new ArrayList<>();
        for (SolrZkConfigNode n : nodes) {
            names.add(n.name);
        }
        // This is the order of the full paths: /configs/logs/lang, then
        // /configs/logs/lang/stopwords.txt, then /configs/logs/solrconfig.xml. Ordering by parent
        // and then name would put solrconfig.xml second instead.
        assertEquals(Arrays.asList("lang", "stopwords.txt", "solrconfig.xml"), names);
        SolrZkConfigNode readNode = roundTrip(nodes.first(), SolrZkConfigNode.class);
        // The read node must compare as equal to the original; isDir, never set here, is checked
        // separately.
        assertEquals(0, readNode.compareTo(nodes.first()));
        assertArrayEquals(nodes.first().value, readNode.value);
        assertFalse(readNode.isDir);
    }

    private static SolrZkConfigNode node(String parent, String name) {
        SolrZkConfigNode node = new SolrZkConfigNode();
        node.parent = parent;
        node.name = name;
        // Bytes come from the platform default charset; every name here is ASCII, so the value
        // holds the name's characters.
        node.value = name.getBytes();
        node.type = SolrZkConfigNode.ConfigType.STOPWORDS;
        return node;
    }
}
