/*
 * Wraps a JSON body, parsed into a String-to-Object map, so callers can add entries, query it by
 * XPath-style paths and write it back as JSON. One shared Jackson mapper both parses and
 * serializes. Values from the append methods are gathered in one nested map kept under the
 * "fusion" key of the tree. Queries run through a JXPath context over the same tree, so they see
 * those additions too.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.jxpath.JXPathContext;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.JavaType;

public class  JSONResponse extends AbstractResponse {

    /**
     * One mapper and one map type are shared by all instances; parsing throws when the JSON root
     * is not an object.
     */
    private final static ObjectMapper mapper = new ObjectMapper();
    private final static JavaType type = mapper.getTypeFactory().constructMapLikeType(HashMap.class, String.class, Object.class);
    private final static MediaType mediaType = new MediaType(MediaType.APPLICATION_JSON_TYPE.getType(), MediaType.APPLICATION_JSON_TYPE.getSubtype(), Collections.singletonMap("charset", DEFAULT_CHARSET.toString()));
    private final static Optional<MediaType> mediaTypeOptional = Optional.of(mediaType);

    private final Map<String, Object> tree;
    /**
     * Flips to true on the first append, so the fusion map is put into the tree only once; later
     * appends write into that same map, which the tree already holds, so write and query see them.
     */
    private final AtomicBoolean hasFusionElement = new AtomicBoolean(false);
    private final Map<String, Object> fusion = new HashMap<>();
    private final JXPathContext jxPathContext;

    public JSONResponse(final Map<String, Object> tree) {
        this.jxPathContext = JXPathContext.newContext(tree);
        // Lenient mode makes getValue return null for a path that matches nothing, which query
        // turns into an absent Optional instead of an exception.
        this.jxPathContext.setLenient(true);
        this.tree = tree;
    }

    public static JSONResponse create(final String json) throws IOException {
        final Map<String, Object> tree = mapper.readValue(json, type);
        return new JSONResponse(tree);
    }

    public static JSONResponse create(final InputStream is) throws IOException {
        final Map<String, Object> tree = mapper.readValue(is, type);
        return new JSONResponse(tree);
    }

    @Override
    public void appendString(final String name, final String value) {
        // If the parsed JSON already had a "fusion" key, the first append replaces it; a repeated
        // name within fusion overwrites the earlier value.
        if (!this.hasFusionElement.getAndSet(true)) {
            tree.put("fusion", fusion);
        }
        fusion.put(name, value);
    }

    @Override
    public void appendStringList(final String name, final List<String> values) {
        if (!this.hasFusionElement.getAndSet(true)) {
            tree.put("fusion", fusion);
        }
        fusion.put(name, values);
    }

    public void appendObject(final String name, final Object value) {
        if (!this.hasFusionElement.getAndSet(true)) {
            tree.put("fusion", fusion);
        }
        fusion.put(name, value);
    }



    @Override
    public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
        if (!this.hasFusionElement.getAndSet(true)) {
            tree.put("fusion", fusion);
        }
        fusion.put(name, params);
    }


    @Override
    public void write(OutputStream os) throws IOException {
        mapper.writeValue(os, tree);
    }

    @Override
    public Optional<String> getContentType() {
        // Carries no charset parameter, unlike getMediaType, whose media type includes
        // DEFAULT_CHARSET.
        return Optional.of("application/json");
    }

    @Override
    public Optional<String> getContentCharset() {
        return Optional.of(DEFAULT_CHARSET.toString());
    }

    @Override
    public Optional<MediaType> getMediaType() {
        return mediaTypeOptional;
    }

    @Override
    public Optional<Object> query(String q) {
        final Object o = jxPathContext.getValue(q);
        return Optional.fromNullable(o);
    }

}
