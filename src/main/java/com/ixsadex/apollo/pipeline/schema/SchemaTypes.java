/*
 * Names the JSON schema type keywords; Jackson writes each as its lowercase constant name, such as
 * "array".
 */
package com.ixsadex.apollo.pipeline.schema;

import shaded.org.codehaus.jackson.annotate.JsonValue;

public enum SchemaTypes {
    String,
    Number,
    Integer,
    Boolean,
    Object,
    Array,
    Null;

    @JsonValue
    public String getValue() {
        return this.toString().toLowerCase();
    }

}
