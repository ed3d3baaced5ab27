/*
 * Holds the headers and entity of a query response, with the headers put into a new map at
 * construction and null giving an empty map. create, the Jackson entry point, reads only the
 * headers, so a Response read from JSON has no entity.
 */
package com.ixsadex.apollo.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class Response {
  public final MultivaluedMap<String, String> headers;
    public final Object initialEntity;

    public Response(MultivaluedMap<String, String> headers,
                    Object entity) {
      if (headers != null) {
        this.headers = new MultivaluedMapImpl(headers);
      } else {
        this.headers = new MultivaluedMapImpl();
      }
      this.initialEntity = entity;
    }

    @JsonCreator
    public static Response create(@JsonProperty("headers") MultivaluedMapImpl headers) {
      return new Response(headers, null);
    }
}
