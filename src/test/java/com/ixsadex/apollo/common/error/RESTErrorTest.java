/*
 * Checks how RESTError maps to and from JSON with the mapper from ObjectMapperFactory. A cause is
 * written without a stack trace and reads back equal, a status code missing from Response.Status
 * survives a round trip, and malformed status or error codes make reading fail.
 */
package com.ixsadex.apollo.common.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.rest.StatusHelper;

import javax.ws.rs.core.Response;

import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class RESTErrorTest {
    private final ObjectMapper mapper = ObjectMapperFactory.create();

    @Test
    public void errorWithCauseRoundTripsThroughCreate() throws Exception {
        RESTError error = new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, "bad json",
                new IllegalStateException("boom"));

        JsonNode json = mapper.valueToTree(error);
        // The stack trace is left out of the JSON, while the cause is kept as an object that names
        // its class.
        assertEquals(null, json.get("stackTrace"));
        assertEquals("java.lang.IllegalStateException", json.get("cause").get("class").getTextValue());

        RESTError read = mapper.readValue(json, RESTError.class);
        assertEquals(error, read);
        assertEquals("bad json", read.getMessage());
        assertEquals("boom", read.getCause().getMessage());
    }

    @Test
    public void statusCodesOutsideResponseStatusRoundTrip() throws Exception {
        // 422 has no constant in Response.Status, so StatusHelper supplies the status; after
        // reading back, its family is still client error.
        RESTError error = new RESTError(StatusHelper.fromStatusCode(422), Errors.JsonMapping);
        RESTError read = mapper.readValue(mapper.writeValueAsString(error), RESTError.class);
        assertEquals(error, read);
        assertEquals(Response.Status.Family.CLIENT_ERROR, read.httpStatus.getFamily());
    }

    @Test
    public void badStatusCodesAndErrorCodesAreRejected() throws Exception {
        // Each input breaks one field: a status of 42, an error code with no dash part, and an
        // error code whose suffix is not all digits.
        for (String json : new String[] {
                "{\"httpStatusCode\":42,\"error\":\"apollo-0001\",\"message\":\"m\"}",
                "{\"httpStatusCode\":400,\"error\":\"apollo\",\"message\":\"m\"}",
                "{\"httpStatusCode\":400,\"error\":\"apollo-x1\",\"message\":\"m\"}"}) {
            try {
                mapper.readValue(json, RESTError.class);
                // fail throws an AssertionError, which is not an Exception, so an input that is
                // wrongly accepted escapes the catch below and fails the test.
                fail("accepted " + json);
            } catch (Exception e) {
                // expected
            }
        }
    }
}
