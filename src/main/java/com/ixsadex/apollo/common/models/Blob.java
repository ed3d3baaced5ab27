/*
 * Immutable metadata for a stored blob, built from JSON through the creator constructor and
 * written back through the annotated getters. The modified time is copied on the way in and on the
 * way out, so no caller shares the stored Date. Content cannot be read through this object.
 * Equality and hashing use only name and version.
 */
package com.ixsadex.apollo.common.models;

import java.io.InputStream;
import java.util.Date;
import java.util.Objects;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A representation of a {@link Blob} housed in Apollo
 *
 */
public class Blob {
    private final String name;
    private final String contentType;
    private final int size;
    private final Date modifiedTime;
    private final long version;
    private final String md5;

    @JsonCreator
    public Blob(@JsonProperty("name") String name, @JsonProperty("contentType") String contentType, @JsonProperty("size") int size, @JsonProperty("modifiedTime") Date modifiedTime, @JsonProperty("version") long version, @JsonProperty("md5") String md5) {
        super();
        this.name = name;
        this.contentType = contentType;
        this.size = size;
        // modifiedTime must not be null: a missing value throws NullPointerException here,
        // including during JSON deserialization.
        this.modifiedTime = new Date(modifiedTime.getTime());
        this.version = version;
        this.md5 = md5;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("size")
    public int getSize() {
        return size;
    }

    @JsonProperty("contentType")
    public String getContentType() {
        return contentType;
    }

    @JsonProperty("modifiedTime")
    public Date getModifiedTime() {
        return new Date(modifiedTime.getTime());
    }

    @JsonProperty("version")
    public long getVersion() {
        return version;
    }

    @JsonProperty("md5")
    public String getMD5() {
        return md5;
    }

    public InputStream open() {
        // Always throws; content has to be fetched over REST.
        throw new UnsupportedOperationException("Not possible to open an InputStream via client. Please use the REST endpoints.");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Blob)) return false;
        // Content type, size, md5 and time are ignored, so two blobs with the same name and
        // version are equal; a null name throws NullPointerException.
        return name.equals(((Blob)obj).name) && (version == ((Blob)obj).version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, version);
    }

}
