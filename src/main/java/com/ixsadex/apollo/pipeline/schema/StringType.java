/*
 * Describes a string-valued schema type with an optional maximum and minimum length, a pattern and
 * a format, each serialized by Jackson under its own JSON property name. The with* methods assign
 * onto the inherited `that` reference and return it, so settings can be chained after create(),
 * and getType reports SchemaTypes.String.
 */
package com.ixsadex.apollo.pipeline.schema;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class StringType extends AnyType<String, StringType> {

    /**
     * Boxed, so an unset bound stays null and differs from a bound of zero.
     */
    protected Integer maxLength;
    protected Integer minLength;
    protected String pattern;
    protected String format;

    @JsonProperty("maxLength")
    public Integer getMaxLength() {
        return maxLength;
    }

    @JsonProperty("minLength")
    public Integer getMinLength() {
        return minLength;
    }

    @JsonProperty("pattern")
    public String getPattern() {
        return pattern;
    }

    @JsonProperty("format")
    public String getFormat() {
        return format;
    }

    public StringType withMaxLength(Integer maxLength) {
        that.maxLength = maxLength;
        return that;
    }

    public StringType withMinLength(Integer minLength) {
        that.minLength = minLength;
        return that;
    }

    public StringType withPattern(String pattern) {
        that.pattern = pattern;
        return that;
    }

    public StringType withFormat(String format) {
        that.format = format;
        return that;
    }

    @Override
    protected StringType getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.String;
    }

    public static StringType create() {
        return new StringType();
    }
}
