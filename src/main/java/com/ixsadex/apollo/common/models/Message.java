/*
 * Carries one outgoing message: id, type, recipients, sender, subject, body, an optional Schedule
 * and service-specific parameters. Fields are set once in the constructors and exposed only
 * through getters. Recipients and parameters are held behind read-only views, and a null for
 * either becomes an empty collection.
 */
package com.ixsadex.apollo.common.models;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Message {
    private String id;
    private Collection<java.lang.String> to;
    private String from;
    private Schedule schedule;
    private String subject;
    private String body;
    private String type;
    private Map<java.lang.String, Object> messageServiceParams;

    /**
     * Bound by JSON creation. id, type, from, subject, body and schedule are stored as given, null
     * included.
     */
    @JsonCreator
    public Message(@JsonProperty("id") java.lang.String id, @JsonProperty("type") java.lang.String type, @JsonProperty("to") Collection<java.lang.String> to, @JsonProperty("from") java.lang.String from,
                   @JsonProperty("subject") java.lang.String subject, @JsonProperty("body") java.lang.String body, @JsonProperty("schedule") Schedule schedule, @JsonProperty("messageServiceParams") Map<java.lang.String, Object> messageServiceParams) {
        this.id = id;

        // unmodifiableCollection wraps the caller's collection rather than copying it. Callers
        // cannot change it through getTo, but changes made to the original remain visible.
        if (to != null)
            this.to = Collections.unmodifiableCollection(to);
        else
            this.to = Collections.emptyList();

        this.type = type;
        this.from = from;
        this.body = body;
        this.subject = subject;
        this.schedule = schedule;

        // Same rule as for recipients: a read-only view of the given map, or an immutable empty
        // map for null.
        if (messageServiceParams != null)
            this.messageServiceParams = Collections.unmodifiableMap(messageServiceParams);
        else
            this.messageServiceParams = Collections.emptyMap();

    }

    /**
     * Shorthand for messages with no schedule and no service parameters. schedule stays null, so
     * callers of getSchedule must handle null.
     */
    public Message(java.lang.String id, java.lang.String type, Collection<java.lang.String> to, java.lang.String from, java.lang.String subject, java.lang.String body) {
        this(id, type, to, from, subject, body, null, Collections.<java.lang.String, Object>emptyMap());
    }

    public java.lang.String getSubject() {
        return subject;
    }

    public java.lang.String getType() {
        return type;
    }

    public java.lang.String getId() {
        return id;
    }

    public Collection<java.lang.String> getTo() {
        return to;
    }

    public java.lang.String getFrom() {
        return from;
    }

    public java.lang.String getBody() {
        return body;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Map<java.lang.String, Object> getMessageServiceParams() {
        return messageServiceParams;
    }

    @Override
    public java.lang.String toString() {
        return "Message{" +
                "id='" + id + '\'' +
                ", to='" + to + '\'' +
                ", from='" + from + '\'' +
                ", body='" + body + '\'' +
                ", schedule=" + schedule +
                '}';
    }
}
