package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A key and its value, such as a string to find and its replacement.
 */
public class KeyValue {

    @SchemaProperty(title = "Key", required = true)
    public final String key;

    @SchemaProperty(title = "Value")
    public final String value;

    @JsonCreator
    public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
