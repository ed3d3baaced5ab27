/*
 * Uses JSONUtils to read Solr result lists, query-keyed maps of them, and plain lists of maps from
 * JSON streams. It also writes a list to a temporary file, reads it back, and expects malformed
 * input to throw.
 */
package com.ixsadex.apollo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.recommendation.SolrResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSONUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Swaps single quotes for double and encodes as UTF-8, so the test JSON stays readable inside
     * Java strings.
     */
    private static InputStream json(String s) {
        return new ByteArrayInputStream(s.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void solrResultsFromAndToJSONFiles() throws Exception {
        String docs = "[{'id':'1','title':'ipod','price':9.5},{'id':'2','tags':['a','b']}]";
        List<SolrResult> results = JSONUtils.getSolrResultsListFromJSONFile(json(docs));
        assertEquals(2, results.size());
        assertEquals("ipod", results.get(0).getFieldValue("title"));
        // The number must read back as a Double to equal the boxed 9.5 here.
        assertEquals(9.5, results.get(0).getFieldValue("price"));
        // A JSON array field reads back as a List.
        assertEquals(Arrays.asList("a", "b"), results.get(1).getFieldValue("tags"));

        Map<String, List<SolrResult>> byQuery = JSONUtils.getSolrResultsMapFromJSONFile(json("{'q1':" + docs + ",'q2':[]}"));
        assertEquals(results, byQuery.get("q1"));
        // An empty array maps to an empty list, not to null.
        assertTrue(byQuery.get("q2").isEmpty());

        File out = new File(tmp.getRoot(), "out.json");
        List<Map<String, Object>> list = JSONUtils.getListFromJSONFile(json(docs));
        // Writes by path and reads back through a stream, expecting an equal list.
        JSONUtils.writeObjectToJSONFile(list, out.getPath());
        try (InputStream in = new FileInputStream(out)) {
            assertEquals(list, JSONUtils.getListFromJSONFile(in));
        }

        try {
            // Truncated JSON; any exception counts as the expected failure.
            JSONUtils.getSolrResultsListFromJSONFile(json("[{'id':"));
            fail("malformed JSON was read");
        } catch (Exception expected) {
        }
    }
}
