package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * Where and how a stage makes a remote call: the URI to call and the HTTP method.
 */
public class CallParams {

    @SchemaProperty(title = "URI", required = true)
    public final String uri;

    @SchemaProperty(title = "Method", defaultValue = "GET")
    public final CallMethod method;

    @JsonCreator
    public CallParams(@JsonProperty("uri") String uri, @JsonProperty("method") CallMethod method) {
        this.uri = uri;
        this.method = method != null ? method : CallMethod.GET;
    }

    @Override
    public String toString() {
        return "CallParams [uri=" + uri + ", method=" + method + "]";
    }
}
