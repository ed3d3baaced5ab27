/*
 * Read-only snapshot of one collection's counters, sizes and last modification time, built from
 * JSON through the creator constructor. The getters return the stored fields and toString prints
 * all six of them. There is no equals or hashCode, so two snapshots are equal only when they are
 * the same object.
 */
package com.ixsadex.apollo.common.models;

import java.util.Date;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A set of metrics related to a Collection.
 *
 */
public class CollectionMetrics {

    private final String collectionId;
    /**
     * Primitive fields such as this one cannot hold null; a value missing from the JSON reaches
     * the constructor as a default rather than failing.
     */
    private final long documentCount;
    private final long requestCount;
    private final double qps;
    private final long sizeInBytes;
    /**
     * Stored and returned as given, with no copy and no null check.
     */
    private final Date lastModified;

    @JsonCreator
    public CollectionMetrics(@JsonProperty("collectionId") String collectionId, @JsonProperty("documentCount") long documentCount, @JsonProperty("requestCount") long requestCount, @JsonProperty("qps") double qps, @JsonProperty("sizeInBytes") long sizeInBytes, @JsonProperty("lastModified") Date lastModified) {
        this.collectionId = collectionId;
        this.documentCount = documentCount;
        this.requestCount = requestCount;
        this.qps = qps;
        this.sizeInBytes = sizeInBytes;
        this.lastModified = lastModified;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public long getDocumentCount() {
        return documentCount;
    }

    public long getRequestCount() {
        return requestCount;
    }

    public double getQps() {
        return qps;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "CollectionMetrics [collectionId=" + collectionId + ", documentCount=" + documentCount + ", requestCount=" + requestCount + ", qps=" + qps + ", sizeInBytes=" + sizeInBytes + ", lastModified=" + lastModified + "]";
    }

}
