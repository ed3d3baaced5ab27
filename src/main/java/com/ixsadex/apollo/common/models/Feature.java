/*
 * Holds a named feature of a collection: a required name and collection id, an on/off flag and a
 * free-form parameter map, built from JSON through the annotated constructor. Equality and hashing
 * cover all four fields, so two features match only when name, collection id, flag and parameter
 * entries are all equal.
 */
package com.ixsadex.apollo.common.models;

import java.util.HashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Feature {

    public boolean enabled = false;
    public final String collectionId;
    public final String name;
    /**
     * The reference is final but the contents are mutable. Since equals and hashCode read this map
     * and the public enabled flag, changing either after a Feature is stored in a hash-based
     * collection changes its hash.
     */
    public final Map<String, Object> params = new HashMap<>();

    @JsonCreator
    public Feature(@JsonProperty("name") final String name, @JsonProperty("collectionId") final String collectionId, @JsonProperty("params") final Map<String, Object> params, @JsonProperty("enabled") final boolean enabled) {
        if (name != null) {
            this.name = name;
        } else {
            throw new IllegalStateException("Feature name cannot be null");
        }
        if (collectionId != null) {
            this.collectionId = collectionId;
        } else {
            throw new IllegalStateException("Feature collectionId cannot be null");
        }
        // Entries are copied into this object's own HashMap, so later changes to the caller's map
        // do not show here. A null map leaves the parameters empty.
        if (params != null) {
            this.params.putAll(params);
        }
        this.enabled = enabled;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Feature feature = (Feature) o;

        if (enabled != feature.enabled) {
            return false;
        }
        if (!collectionId.equals(feature.collectionId)) {
            return false;
        }
        if (!name.equals(feature.name)) {
            return false;
        }
        if (!params.equals(feature.params)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + collectionId.hashCode();
        result = 31 * result + params.hashCode();
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Feature [name=" + name + ", collectionId=" + collectionId + ", params=" + params + ", enabled="
                + enabled + "]";
    }
}
