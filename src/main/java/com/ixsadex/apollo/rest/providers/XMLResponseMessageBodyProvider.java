package com.ixsadex.apollo.rest.providers;

import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes an {@link AbstractResponse} as XML.
 */
@Provider
@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
public class XMLResponseMessageBodyProvider implements MessageBodyWriter<AbstractResponse> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return AbstractResponse.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(AbstractResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(AbstractResponse response, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        response.write(entityStream);
    }
}
