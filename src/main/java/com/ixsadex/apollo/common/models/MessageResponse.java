/*
 * Collects the outcome of a message request: receipts of sent messages keyed by id, receipts of
 * scheduled ones, the ids of removed ones, and error and rate-limit status. A caller builds it
 * with the no-argument constructor and fills it through the add, scheduled and removed methods
 * plus the setters. The JSON constructor restores a serialized response, and the annotated getters
 * expose each part under its JSON name as read-only views.
 */
package com.ixsadex.apollo.common.models;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class MessageResponse {
    private final Map<String, MessageReceipt> receipts;
    private final Map<String, MessageReceipt> scheduled;
    private final Set<String> removed;

    private int errorCode = 0;
    private java.lang.String errorMessage = "";
    private Throwable errorThrowable;
    private boolean rateLimited = false;

    /**
     * Maps and the set are stored as given, and null ones become immutable empty collections. The
     * int argument named error in JSON becomes errorCode.
     */
    @JsonCreator
    public MessageResponse(@JsonProperty("receipts") Map<String, MessageReceipt> receipts, @JsonProperty("scheduled") Map<String, MessageReceipt> scheduled, @JsonProperty("removed") Set<String> removed,
                           @JsonProperty("error") int error, @JsonProperty("errorMessage") java.lang.String errorMessage, @JsonProperty("errorThrowable") Throwable errorThrowable,
                           @JsonProperty("rateLimited") boolean rateLimited) {
        if (receipts != null)
            this.receipts = receipts;
        else
            this.receipts = Collections.emptyMap();

        if (scheduled != null)
            this.scheduled = scheduled;
        else
            this.scheduled = Collections.emptyMap();

        if (removed != null)
            this.removed = removed;
        else
            this.removed = Collections.emptySet();

        this.errorCode = error;
        this.errorMessage = errorMessage;
        this.errorThrowable = errorThrowable;

        this.rateLimited = rateLimited;
    }

    /**
     * Starts with mutable empty collections, which the add, scheduled and removed methods need.
     * errorCode starts at 0, errorMessage empty and rateLimited false.
     */
    public MessageResponse() {
        this.receipts = new HashMap<>();
        this.scheduled = new HashMap<>();
        this.removed = new HashSet<>();
    }

    @JsonProperty(value = "rateLimited")
    public boolean isRateLimited() {
        return rateLimited;
    }

    public void setRateLimited(boolean rateLimited) {
        this.rateLimited = rateLimited;
    }

    @JsonProperty(value = "errorMessage")
    public java.lang.String getErrorMessage() {
        return errorMessage;
    }

    @JsonProperty(value = "errorThrowable")
    public Throwable getErrorThrowable() {
        return errorThrowable;
    }

    public void setErrorMessage(java.lang.String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorThrowable(Throwable errorThrowable) {
        this.errorThrowable = errorThrowable;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @JsonProperty(value = "error")
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Looks only at sent receipts; scheduled ones are found through getScheduled. Returns null for
     * an unknown id.
     */
    public MessageReceipt getSent(String id) {
        return receipts.get(id);
    }

    @JsonProperty(value = "receipts")
    public Map<String, MessageReceipt> getReceipts() {
        return Collections.unmodifiableMap(receipts);
    }

    /**
     * An entry whose id is already present replaces the older receipt.
     */
    public void add(Map<String, MessageReceipt> receipts) {
        this.receipts.putAll(receipts);
    }

    /**
     * Every add overload ends here, and a second receipt with the same id replaces the first.
     */
    public void add(String id, Date sent, String sentBy, Map<String, Object> props, Throwable error) {
        MessageReceipt rcpt = new MessageReceipt(id, sent, sentBy, props, error);
        receipts.put(id, rcpt);
    }

    public void add(String id, Date sent, String sentBy) {
        add(id, sent, sentBy, Collections.<String, Object>emptyMap(), null);
    }

    public void add(String id, Date sent, String sentBy, Map<String, Object> props) {
        add(id, sent, sentBy, props, null);
    }

    /**
     * Ids go into a set, so removed("a", "a") records one entry, and a call with no ids adds
     * nothing.
     */
    public void removed(String... id) {
        removed.addAll(Arrays.asList(id));
    }

    public MessageReceipt getScheduled(String id) {
        return scheduled.get(id);
    }

    @JsonProperty(value = "scheduled")
    public Map<String, MessageReceipt> getScheduledMap() {
        return Collections.unmodifiableMap(scheduled);
    }

    @JsonProperty(value = "removed")
    public Set<String> getRemovedSet() {
        return Collections.unmodifiableSet(removed);
    }

    /**
     * Scheduled receipts have null sent and sentBy. The scheduling result is kept as their
     * properties, or an empty map if it is null.
     */
    public void scheduled(String id, Map<java.lang.String, Object> schedResult) {
        scheduled.put(id, new MessageReceipt(id, null, null, schedResult));
    }
}
