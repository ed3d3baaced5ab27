package com.ixsadex.apollo.common.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The schedule of a {@link Message}. No line reads anything from it, so it carries no properties
 * of its own; the class annotation lets Jackson write it as an empty object and read it back.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
}
