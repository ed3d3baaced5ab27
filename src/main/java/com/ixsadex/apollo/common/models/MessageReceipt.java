/*
 * Records the outcome of sending one message: its id, when and by whom it was sent, extra
 * properties and an optional error. Properties are never null after construction, and the error
 * can only be set through the JSON-bound constructor.
 */
package com.ixsadex.apollo.common.models;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class MessageReceipt {
    private String id;
    private Date sent;
    private String sentBy;
    private Map<String, Object> properties;
    private Throwable error;

    @JsonCreator
    public MessageReceipt(@JsonProperty("id") String id, @JsonProperty("sent") Date sent, @JsonProperty("sentBy") String sentBy, @JsonProperty("properties") Map<String, Object> props,
                          @JsonProperty("error") Throwable error) {
        this.id = id;
        this.sent = sent;
        this.sentBy = sentBy;

        if (props != null)
            this.properties = props;
        else
            this.properties = Collections.emptyMap();

        this.error = error;
    }

    /**
     * Id-only receipt: sent, sentBy and error stay null.
     */
    public MessageReceipt(String id) {
        this.id = id;
        this.properties = Collections.emptyMap();
    }

    public MessageReceipt(String id, Date sent, String sentBy, Map<String, Object> props) {
        this.id = id;
        this.sent = sent;
        this.sentBy = sentBy;
        if (props != null)
            this.properties = props;
        else
            this.properties = Collections.emptyMap();
    }

    /**
     * Returns a fresh read-only view on each call. The stored map is the one passed in, so whoever
     * holds that map can still change it.
     */
    public Map<String, Object> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public String getId() {
        return id;
    }

    public Date getSent() {
        return sent;
    }

    public String getSentBy() {
        return sentBy;
    }

    public Throwable getError() {
        return error;
    }
}
