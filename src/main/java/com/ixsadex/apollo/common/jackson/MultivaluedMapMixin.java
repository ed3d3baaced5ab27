package com.ixsadex.apollo.common.jackson;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import shaded.org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Allows deserialization from JSON to MultivaluedMap so we can use Jersey utility objects from the REST calls
 */
@JsonDeserialize(as = MultivaluedMapImpl.class)
public abstract class MultivaluedMapMixin {
}
