/*
 * Adds JSON reading of JSONResponse bodies to the raw response writer it extends. Writing is
 * inherited, so a JSONResponse streams itself out unchanged, and reading hands the entity stream
 * to JSONResponse.create.
 */
package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.JSONResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Reads and writes {@link JSONResponse}s as JSON; they write themselves, as in the raw provider.
 */
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JSONResponseMessageBodyProvider extends RawResponseMessageBodyProvider implements MessageBodyReader<JSONResponse> {

    /**
     * Reading needs the exact class, because create builds a JSONResponse and could not supply a
     * subclass.
     */
    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == JSONResponse.class;
    }

    @Override
    public JSONResponse readFrom(Class<JSONResponse> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                 MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException, WebApplicationException {
        return JSONResponse.create(entityStream);
    }

    /**
     * Writing accepts subclasses too, since the inherited writeTo only calls the response's own
     * write method.
     */
    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return JSONResponse.class.isAssignableFrom(type);
    }
}
