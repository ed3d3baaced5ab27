/*
 * Lists the ways a match can be made, and maps each to the lowercase name that Jackson reads and
 * writes.
 */
package com.ixsadex.apollo.pipeline.query.match;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonValue;

/**
 * The strategies for matching.
 */
public enum MatchStrategy {
    EXACT,
    PHRASE,
    REGEX,
    MATCH;

    @JsonCreator
    public static MatchStrategy forValue(String param) {
        for (MatchStrategy type : MatchStrategy.values()) {
            if (type.toString().equalsIgnoreCase(param)) return type;
        }
        throw new IllegalArgumentException("Unknown MatchStrategy type: " + param);
    }

    @Override
    @JsonValue
    public String toString() {
        return super.toString().toLowerCase();
    }
}
