/*
 * Adds numeric bounds and a step to the schema builder for number-like types, setting each bound
 * together with its exclusive flag. The flag getters refuse to report a flag whose bound is
 * missing, so that state surfaces when the schema is serialized.
 */
package com.ixsadex.apollo.pipeline.schema;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public abstract class BaseNumberType<T extends Number, B extends BaseNumberType<T,B>> extends AnyType<T,B> {
    protected T maximum;
    protected Boolean exclusiveMaximum;
    protected T minimum;
    protected Boolean exclusiveMinimum;
    protected T multipleOf;

    /*
     * MARK: Getters
     */

    @JsonProperty("maximum")
    public T getMaximum() {
        return this.maximum;
    }

    @JsonProperty("exclusiveMaximum")
    public Boolean getExclusiveMaximum() {
        // withMaximum always stores the flag as a non-null Boolean, so withMaximum(null, false)
        // leaves a flag without a bound, and this getter then throws.
        if (this.exclusiveMaximum != null && this.maximum == null) {
            throw new IllegalStateException("Cannot set exclusiveMaximum without setting maximum");
        }
        return this.exclusiveMaximum;
    }

    @JsonProperty("minimum")
    public T getMinimum() {
        return this.minimum;
    }

    @JsonProperty("exclusiveMinimum")
    public Boolean getExclusiveMinimum() {
        if (this.exclusiveMinimum != null && this.minimum == null) {
            throw new IllegalStateException("Cannot set exclusiveMinimum without setting minimum");
        }
        return this.exclusiveMinimum;
    }

    @JsonProperty("multipleOf")
    public T getMultipleOf() {
        return this.multipleOf;
    }

    /*
     * MARK: Setters
     */

    @SuppressWarnings("unchecked")
    public B withMaximum(T maximum, boolean exclusive) {
        this.that.maximum = maximum;
        this.that.exclusiveMaximum = exclusive;
        return this.that;
    }

    /**
     * The exclusive flag is always written, so a bound set here serializes with an explicit true
     * or false beside it.
     */
    @SuppressWarnings("unchecked")
    public B withMinimum(T minimum, boolean exclusive) {
        this.that.minimum = minimum;
        this.that.exclusiveMinimum = exclusive;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public B withMultipleOf(T multipleOf) {
        this.that.multipleOf = multipleOf;
        return this.that;
    }


}
