/*
 * Exercises QueryRequestAndResponse as an Aggregatable whose flat field names map onto a request,
 * an optional response and a total time. The names are 'request.params.X', 'request.headers.X' and
 * 'response.headers.X', plus fixed names for the HTTP method, the response entity and the total
 * time. The first test adds, sets and removes fields through those names and checks the resulting
 * values and name set. It then round-trips the object through the Jackson mapper from
 * ObjectMapperFactory. The second test starts from a request with no params and no method, and
 * edits its headers.
 */
package com.ixsadex.apollo.pipeline.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.ws.rs.core.MultivaluedMap;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class QueryRequestAndResponseTest {

    private static final ObjectMapper mapper = ObjectMapperFactory.create();

    @Test
    public void aggregatableOverRequestAndResponse() throws Exception {
        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("q", "ipod");
        params.add("fq", "type:music");
        MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
        headers.add("User-Agent", "test");
        QueryRequestAndResponse req = QueryRequestAndResponse.newRequest(params, headers, "GET");
        // newRequest fills only the request side; withResponse below attaches the response headers
        // and entity.
        assertFalse(req.response.isPresent());

        MultivaluedMap<String, String> respHeaders = new MultivaluedMapImpl();
        respHeaders.add("Content-Type", "application/json");
        Aggregatable qrr = req.withResponse(respHeaders, "{}", 12);
        // Each call returns the Aggregatable, so the edits chain. addField appends to the fq list,
        // setField replaces the X-Hits header, removeFields drops q, and TOTAL_TIME is given as a
        // string.
        qrr.addField("request.params.fq", "inStock:true").setField("response.headers.X-Hits", 3)
                .removeFields("request.params.q").setField(QueryRequestAndResponse.TOTAL_TIME, "15");
        assertEquals(Arrays.<Object>asList("type:music", "inStock:true"), qrr.getFieldValues("request.params.fq"));
        assertEquals(Collections.emptyList(), qrr.getFieldValues("request.params.q"));
        // The integer 3 comes back as the string "3", so header values are held as strings.
        assertEquals("3", qrr.getFirstFieldValue("response.headers.X-Hits"));
        assertEquals("GET", qrr.getFirstFieldValue(QueryRequestAndResponse.REQUEST_HTTP_METHOD));
        assertEquals("{}", qrr.getFirstFieldValue(QueryRequestAndResponse.RESPONSE_ENTITY));
        // The string "15" comes back as the long 15, so TOTAL_TIME is converted to a number when
        // set.
        assertEquals(15L, qrr.getFirstFieldValue(QueryRequestAndResponse.TOTAL_TIME));
        assertEquals("test", qrr.getFirstFieldValue("request.headers.User-Agent"));
        // Only fields that hold values are listed: q is gone after removeFields, while X-Hits,
        // added by setField, is present.
        assertEquals(new HashSet<>(Arrays.asList("totalTime", "request.httpMethod", "request.headers.User-Agent",
                "request.params.fq", "response.entity", "response.headers.Content-Type",
                "response.headers.X-Hits")), qrr.getFieldNames());

        // Serialize and read back, so the params, headers, entity, total time and all the edits
        // must survive JSON.
        QueryRequestAndResponse read = mapper.readValue(mapper.writeValueAsString(qrr), QueryRequestAndResponse.class);
        assertEquals(15, read.totalTime);
        // The read-back params equal those seen through req, so the edits made through qrr are
        // visible through req as well.
        assertEquals(req.request.getParams(), read.request.getParams());
        assertEquals(Arrays.<Object>asList("test"), read.getFieldValues("request.headers.User-Agent"));
        assertEquals("3", read.getFirstFieldValue("response.headers.X-Hits"));
        assertEquals("{}", read.getFirstFieldValue(QueryRequestAndResponse.RESPONSE_ENTITY));
        assertEquals(qrr.getFieldNames(), read.getFieldNames());
    }

    @Test
    public void editsRequestHeadersAndListsAddedParams() {
        MultivaluedMap<String, String> headers = new MultivaluedMapImpl();
        headers.add("User-Agent", "test");
        // No params map and no HTTP method, so the name set below lists neither the method nor any
        // param until one is added.
        QueryRequestAndResponse qrr = QueryRequestAndResponse.newRequest(null, headers, null);
        qrr.setField("request.headers.User-Agent", "t2").addField("request.headers.Accept", "json")
                .removeFields("request.headers.Accept").addField("request.params.q", "ipod");
        assertEquals("t2", qrr.getFirstFieldValue("request.headers.User-Agent"));
        // totalTime is listed although it was never set here, and the Accept header that was added
        // and then removed is gone.
        assertEquals(new HashSet<>(Arrays.asList("totalTime", "request.headers.User-Agent", "request.params.q")),
                qrr.getFieldNames());
    }
}
