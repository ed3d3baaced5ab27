/*
 * Wraps one query request and, once produced, its response as an Aggregatable record, so
 * aggregation code can read and change them through dotted field names. "request.httpMethod",
 * "response.entity" and "totalTime" name single values, while "request.headers.X",
 * "request.params.X" and "response.headers.X" name entry X of the matching multimap, with the
 * prefix and its following dot stripped. newRequest starts a record without a response, and
 * withResponse builds a second record around the same Request plus a new Response. The readers,
 * writers and getFieldNames all follow this one mapping, and the method and entity can be read but
 * never changed through it.
 */
package com.ixsadex.apollo.pipeline.query;

import com.google.common.base.Optional;
import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class QueryRequestAndResponse implements Aggregatable {

    public final Request request;
    /**
     * Absent until withResponse or create supplies one; every response branch below does nothing
     * or yields an empty result when it is absent.
     */
    public final Optional<Response> response;
    /**
     * Written by create, setField and addField, and reset to 0 by removeFields.
     */
    public long totalTime;

    public static final String REQUEST = "request.";
    public static final String REQUEST_PARAMS = "request.params";
    public static final String REQUEST_HEADERS = "request.headers";
    public static final String REQUEST_HTTP_METHOD = REQUEST + "httpMethod";
    public static final String RESPONSE = "response.";
    public static final String RESPONSE_HEADERS = "response.headers";
    public static final String RESPONSE_ENTITY = "response.entity";

    public static final String TOTAL_TIME = "totalTime";

    private QueryRequestAndResponse(Request req, Response resp) {
        // Every record must carry a request, since the field methods dereference it without
        // checking.
        if (req == null) {
            throw new IllegalStateException("Request cannot be null");
        }
        request = req;
        response = Optional.fromNullable(resp);
    }

    public QueryRequestAndResponse withResponse(MultivaluedMap<String, String> headers,
                                                Object entity,
                                                long totalTime) {
        Response resp = new Response(headers, entity);
        // The current record is left unchanged; the new one shares its Request object, so later
        // edits to request headers or params show through both records.
        return create(this.request, resp, totalTime);
    }

    public static QueryRequestAndResponse newRequest(MultivaluedMap<String, String> queryParams,
                                                     MultivaluedMap<String, String> headers,
                                                     String httpMethod) {
        Request req = new Request(queryParams, headers, httpMethod);
        // No total time is known yet, so totalTime keeps its default of 0.
        return new QueryRequestAndResponse(req, null);
    }

    @JsonCreator
    public static QueryRequestAndResponse create(
            @JsonProperty("request") Request req,
            @JsonProperty("response") Response resp,
            @JsonProperty("totalTime") long totalTime) {
        QueryRequestAndResponse inst = new QueryRequestAndResponse(req, resp);
        // totalTime is not a constructor argument, so it is set once the instance exists.
        inst.totalTime = totalTime;
        return inst;
    }

    @Override
    public List<Object> getFieldValues(String field) {
        List<Object> res = null;
        if (field.equals(REQUEST_HTTP_METHOD)) {
            res = Collections.<Object>singletonList(request.getHttpMethod());
        } else if (field.equals(RESPONSE_ENTITY)) {
            Response r = response.orNull();
            if (r != null && r.initialEntity != null) {
                res = Collections.singletonList(r.initialEntity);
            }
        } else if (field.equals(TOTAL_TIME)) {
            res = Collections.<Object>singletonList(totalTime);
        } else if (field.startsWith(REQUEST_HEADERS)) {
            // Drops the prefix and the dot after it: "request.headers.Accept" becomes "Accept".
            // The name needs at least one character after the prefix, since exactly
            // "request.headers" makes substring start past the end and throw.
            field = field.substring(REQUEST_HEADERS.length() + 1);
            // The raw cast lets the List<String> stand as List<Object>; a missing key yields null,
            // which becomes an empty list below.
            res = (List) request.headers.get(field);
        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            // Reads the working params, not initialParams, so parameter changes made earlier in
            // the pipeline are seen.
            res = (List) request.getParams().get(field);
        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                res = (List) r.headers.get(field);
            }
        }
        // Unknown names, an absent response and missing keys all end here, so callers never
        // receive null.
        if (res == null) {
            res = Collections.emptyList();
        }
        return res;
    }

    @Override
    public Object getFirstFieldValue(String field) {
        List<Object> lst = getFieldValues(field);
        // An empty list means the field is unknown or has no value.
        if (lst.isEmpty()) {
            return null;
        } else {
            return lst.get(0);
        }
    }

    @Override
    public Aggregatable removeFields(String field) {
        if (field.equals(REQUEST_HTTP_METHOD) || field.equals(RESPONSE_ENTITY)) {
            // do nothing, can't remove those fields
        } else if (field.equals(TOTAL_TIME)) {
            // Zero stands in for a removed total time, since the field itself cannot be dropped.
            totalTime = 0;
        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            // Drops every value stored under the key.
            request.headers.remove(field);
        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().remove(field);
        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.headers.remove(field);
            }
        }
        return this;
    }

    @Override
    public Aggregatable setField(String field, Object value) {
        if (field.equals(REQUEST_HTTP_METHOD) || field.equals(RESPONSE_ENTITY)) {
            // do nothing, can't set those fields
        } else if (field.equals(TOTAL_TIME)) {
            // The value goes through its text form: Integer 42 and "42" both give 42L, while null
            // becomes "null" and, like any non-numeric text, throws NumberFormatException.
            totalTime = Long.parseLong(String.valueOf(value));
        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            // putSingle replaces any existing values with this one; every value is stored as its
            // String.valueOf text.
            request.headers.putSingle(field, String.valueOf(value));
        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().putSingle(field, String.valueOf(value));
        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.headers.putSingle(field, String.valueOf(value));
            }
        }
        return this;
    }

    @Override
    public Aggregatable addField(String field, Object value) {
        if (field.equals(REQUEST_HTTP_METHOD) || field.equals(RESPONSE_ENTITY)) {
            // do nothing, can't set those fields
        } else if (field.equals(TOTAL_TIME)) {
            totalTime = Long.parseLong(String.valueOf(value));
        } else if (field.startsWith(REQUEST_HEADERS)) {
            field = field.substring(REQUEST_HEADERS.length() + 1);
            // Unlike setField, add appends to any values already under the key; totalTime is still
            // replaced because it holds one value.
            request.headers.add(field, String.valueOf(value));
        } else if (field.startsWith(REQUEST_PARAMS)) {
            field = field.substring(REQUEST_PARAMS.length() + 1);
            request.getParams().add(field, String.valueOf(value));
        } else if (field.startsWith(RESPONSE_HEADERS)) {
            field = field.substring(RESPONSE_HEADERS.length() + 1);
            Response r = response.orNull();
            if (r != null) {
                r.headers.add(field, String.valueOf(value));
            }
        }
        return this;
    }

    @Override
    public Aggregatable clear() {
        // intentionally leaves the request/response untouched
        return this;
    }

    @Override
    public Set<String> getFieldNames() {
        Set<String> res = new HashSet<>();
        // Always listed, even when the total time is 0.
        res.add(TOTAL_TIME);
        if (request.getHttpMethod() != null) {
            res.add(REQUEST_HTTP_METHOD);
        }
        for (String s : request.headers.keySet()) {
            // Names are rebuilt in the same dotted form getFieldValues parses, so each listed name
            // reads back its values.
            res.add(REQUEST_HEADERS + "." + s);
        }
        for (String s : request.getParams().keySet()) {
            res.add(REQUEST_PARAMS + "." + s);
        }
        Response r = response.orNull();
        if (r != null) {
            // Listed only when an entity exists, matching the empty result getFieldValues gives
            // otherwise.
            if (r.initialEntity != null) {
                res.add(RESPONSE_ENTITY);
            }
            for (String s : r.headers.keySet()) {
                res.add(RESPONSE_HEADERS+"."+s);
            }
        }
        return res;
    }

}
