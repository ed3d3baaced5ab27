/*
 * Checks JSONResponse's path queries and its append methods, and that appended values survive
 * being written and read back through the JSON message body provider. Paths are slash-separated,
 * with 1-based list indexes in brackets: docs[2] is the second document.
 */
package com.ixsadex.apollo.solr.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixsadex.apollo.rest.providers.JSONResponseMessageBodyProvider;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.header.OutBoundHeaders;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

public class JSONResponseTest {

    /**
     * Writes the response with writeTo into a byte buffer and parses the same bytes with readFrom,
     * with empty headers. The result is what a client reading the response would see.
     */
    private static JSONResponse roundTrip(JSONResponse response) throws Exception {
        JSONResponseMessageBodyProvider provider = new JSONResponseMessageBodyProvider();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.writeTo(response, JSONResponse.class, JSONResponse.class, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new OutBoundHeaders(), out);
        return provider.readFrom(JSONResponse.class, JSONResponse.class, new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new InBoundHeaders(), new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void appendQueryAndWrite() throws Exception {
        JSONResponse response = JSONResponse.create("{\"response\":{\"numFound\":2,\"docs\":[{\"id\":\"a\"},{\"id\":\"b\"}]}}");
        // The value compares equal to the boxed int 2, so this number comes back as an Integer,
        // not as a Long or a String.
        assertEquals(2, response.query("response/numFound").get());
        assertEquals("b", response.query("response/docs[2]/id").get());
        // A path that is not in the document gives an absent result, not an exception.
        assertFalse(response.query("response/nothing").isPresent());

        // Every append lands under the top-level "fusion" object, as the reads below show. A
        // multimap becomes one list per key, hence params/rows[1].
        response.appendString("q", "x");
        response.appendStringList("fq", Arrays.asList("a", "b"));
        MultivaluedMapImpl params = new MultivaluedMapImpl();
        params.add("rows", "10");
        response.appendMultiMap("params", params);
        response.appendObject("n", 5);

        JSONResponse read = roundTrip(response);
        assertEquals("x", read.query("fusion/q").get());
        assertEquals("b", read.query("fusion/fq[2]").get());
        assertEquals("10", read.query("fusion/params/rows[1]").get());
        assertEquals(5, read.query("fusion/n").get());
        // The original content stays beside the appended fusion section after the round trip.
        assertEquals("a", read.query("response/docs[1]/id").get());
    }

    @Test
    public void fusionOnlyOnAppend() throws Exception {
        JSONResponse response = JSONResponse.create("{\"fusion\":{\"old\":1}}");
        assertEquals(1, roundTrip(response).query("fusion/old").get());
        response.appendString("new", "v");
        JSONResponse read = roundTrip(response);
        assertFalse(read.query("fusion/old").isPresent());
        assertEquals("v", read.query("fusion/new").get());
    }
}
