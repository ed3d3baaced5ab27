/*
 * Enumerates four HTTP methods and maps each one to and from JSON as its upper-case name.
 */
package com.ixsadex.apollo.common.models;

import java.util.Locale;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonValue;

public enum CallMethod {
    GET("GET"),
    PUT("PUT"),
    POST("POST"),
    DELETE("DELETE");

    private String key;

    private CallMethod(String key) {
        this.key = key.toUpperCase(Locale.US);
    }

	@JsonCreator
	public static CallMethod fromString(String key) {
		// Matching is case-insensitive ("post" gives POST); null yields null and an unknown name
		// throws IllegalArgumentException from valueOf.
		return key != null ? valueOf(key.toUpperCase(Locale.US)) : null;
	}

	@Override
	@JsonValue
	public String toString() {
		return key;
	}
}
