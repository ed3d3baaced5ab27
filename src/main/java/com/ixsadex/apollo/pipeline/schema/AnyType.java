/*
 * Base of a fluent builder for schema nodes that Jackson serializes to JSON. The with-methods set
 * a title, description, default, allowed values and hints, and each returns the concrete builder
 * type B, so chained calls keep subclass methods available. Getters return null for empty text or
 * empty sets, and the class-level NON_NULL rule then leaves those keys out.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashSet;
import java.util.Set;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonPropertyOrder;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder({"type", "title", "description", "enum", "default"})
public abstract class AnyType<T, B extends AnyType<T, B>> {
    /*
     * MARK: Fields
     */

    protected String title;
    protected String description;
    protected Set<T> allowedValues = new LinkedHashSet<>();
    protected Set<String> hints = new LinkedHashSet<>();
    protected T defaultValue;

    // Filled during field initialization by calling the subclass's getThis before any subclass
    // constructor runs. getThis must therefore return this without touching subclass fields. The
    // setters and getters here read and write through this reference.
    protected B that = getThis();
    protected abstract B getThis();

    /*
     * MARK: Setters
     */

    @SuppressWarnings("unchecked")
    public B withTitle(String title) {
        that.title = title;
        return that;
    }

    @SuppressWarnings("unchecked")
    public B withDescription(String description) {
        that.description = description;
        return that;
    }

    @SuppressWarnings("unchecked")
    public B withDefaultValue(T defaultValue) {
        that.defaultValue = defaultValue;
        return that;
    }

    // Values go into an insertion-ordered set, so repeats are dropped and the first-given order is
    // kept in the serialized "enum" list. Each call adds values rather than replacing them.
    @SuppressWarnings("unchecked")
    public B withAllowedValues(T... values) {
        for (T o : values) that.allowedValues.add(o);
        return that;
    }

    @SuppressWarnings("unchecked")
    public B withHints(String... values) {
        for (String hint : values) that.hints.add(hint);
        return that;
    }

    /*
     * MARK: Getters
     */

    @JsonProperty("title")
    public String getTitle() {
        return that.title;
    }

    @JsonProperty("description")
    public String getDescription() {
        if (that.description != null && !that.description.isEmpty()) {
            return that.description;
        }

        return null;
    }

    @JsonProperty("default")
    public T getDefaultValue() {
        return that.defaultValue;
    }

    @JsonProperty("enum")
    public Set<T> getAllowedValues() {
        if (that.allowedValues.size() > 0) return that.allowedValues;
        return null;
    }

    @JsonProperty("hints")
    public Set<String> getHints() {
        if (that.hints.size() > 0) return that.hints;
        return null;
    }

    /**
     * This is the mechanism by which we can collapse the hierarchy with
     * Jackson.  It comes through as the `type` field.
     */
    @JsonProperty("type")
    public abstract SchemaTypes getType();

}
