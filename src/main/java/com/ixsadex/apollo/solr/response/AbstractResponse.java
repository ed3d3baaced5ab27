/*
 * Abstract response that callers fill value by value and then write out in the content type a
 * subclass chooses. The content type, charset and media type come back as Guava Optionals, so a
 * subclass can leave any of them unset. query looks a value up again by a query string, with an
 * absent Optional when there is none.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * A response that values can be appended to, queried and written out in its own content type.
 */
public abstract class AbstractResponse {

    /**
     * UTF-8, available to subclasses as the charset to fall back on.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    public abstract void appendString(String name, String value);

    public abstract void appendStringList(String name, List<String> values);

    public abstract void appendMultiMap(String name, MultivaluedMap<String, String> params);

    public abstract void write(OutputStream os) throws IOException;

    public abstract Optional<String> getContentType();

    public abstract Optional<String> getContentCharset();

    public abstract Optional<MediaType> getMediaType();

    public abstract Optional<Object> query(String q);
}
