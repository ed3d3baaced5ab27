package com.ixsadex.apollo.pipeline.schema.validation;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonPropertyOrder;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One property that failed validation: its (dotted) name, the value it had and a code such as
 * "value.required" or "string.too.long", with the exception behind it if there was one.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({"name", "value", "code", "cause"})
public class ValidationError {

    private final String name;
    private final Object value;
    private final String code;
    private final Throwable cause;

    public ValidationError(String name, Object value, String code) {
        this(name, value, code, null);
    }

    public ValidationError(String name, Object value, String code, Throwable cause) {
        this.name = name;
        this.value = value;
        this.code = code;
        this.cause = cause;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("value")
    public Object getValue() {
        return value;
    }

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("cause")
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "ValidationError(name=" + name + ", value=" + value + ", code=" + code
                + (cause != null ? ", cause=" + cause : "") + ")";
    }
}
