/*
 * Keeps a bounded log of HistoryEvent entries and drops the oldest once fifty are held. addEvent,
 * getEvents and clear synchronize on the instance, and getEvents hands back a read-only snapshot
 * copy.
 */
package com.ixsadex.apollo.common.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * Stores a log of events
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class History implements Iterable<HistoryEvent> {

    private List<HistoryEvent> events = new LinkedList<>();

    public History() {}

    @JsonCreator
    public History(@JsonProperty("events") List<HistoryEvent> events) {
        this();
        if (events != null)
            this.events.addAll(events);
    }

    /**
     * The cap is checked only here. A list of 60 events passed to the constructor keeps all 60,
     * and each later add removes one event and appends one.
     */
    public synchronized void addEvent(HistoryEvent event) {
        if (events.size() >= 50)
            events.remove(0);
        events.add(event);
    }

    public synchronized List<HistoryEvent> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized void clear() {
        events.clear();
    }

    public int size() {
        return events.size();
    }

    @Override
    public Iterator<HistoryEvent> iterator() {
        return events.iterator();
    }
}
