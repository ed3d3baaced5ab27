/*
 * Round-trips a list of PipelineDocuments through PipelineDocumentMessageBodyProvider using the
 * Solr document media type. Writing produces a JSON array in which each document is a flat object:
 * its id plus its fields, single values as scalars and repeated values as arrays. Reading those
 * bytes back with the same provider restores the id and the field values in order.
 */
package com.ixsadex.apollo.rest.providers;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.header.OutBoundHeaders;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MediaType;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class PipelineDocumentMessageBodyProviderTest {

    /**
     * GenericType captures the full List<PipelineDocument> type, which writeTo and readFrom
     * receive as their generic type.
     */
    private static final Type DOCS = new GenericType<List<PipelineDocument>>() { }.getType();

    @Test
    public void solrDocuments() throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.create();
        PipelineDocumentMessageBodyProvider provider = new PipelineDocumentMessageBodyProvider(mapper, new MetricRegistry());
        MediaType solr = MediaType.valueOf(PipelineDocumentMessageBodyProvider.SOLR_DOCUMENT);

        List<PipelineDocument> docs = Collections.singletonList(PipelineDocument.newDocument("1")
                .addField("title", "t").addField("tag", "a").addField("tag", "b"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.writeTo(docs, List.class, DOCS, new Annotation[0], solr, new OutBoundHeaders(), out);
        // Both sides are parsed into Lists, so the comparison ignores key order and whitespace in
        // the written bytes.
        assertEquals(mapper.readValue("[{\"id\":\"1\",\"title\":\"t\",\"tag\":[\"a\",\"b\"]}]", List.class),
                mapper.readValue(out.toByteArray(), List.class));

        List<PipelineDocument> read = provider.readFrom((Class) List.class, DOCS, new Annotation[0], solr, new InBoundHeaders(),
                new ByteArrayInputStream(out.toByteArray()));
        assertEquals("1", read.get(0).getId());
        // The two tag values written as one JSON array come back as two values, in the order they
        // were added.
        assertEquals(Arrays.<Object>asList("a", "b"), read.get(0).getFieldValues("tag"));
        assertEquals("t", read.get(0).getFirstFieldValue("title"));
    }
}
