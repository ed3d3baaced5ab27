/*
 * Converts request and response bodies declared as List<PipelineDocument> to and from JSON under
 * two vendor media types. The native type maps the list directly with the shared Jackson mapper.
 * The Solr type goes through a list of ordered maps: on read each map becomes a document, with
 * "id" as its id and list values spread into repeated fields; on write each document becomes a
 * map, with single-valued fields written as plain values. Every read and write is timed in the
 * metric registry.
 */
package com.ixsadex.apollo.rest.providers;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import shaded.org.codehaus.jackson.JsonGenerator;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.JavaType;

/**
 * Reads and writes lists of {@link PipelineDocument}s: as the documents' own JSON for
 * "application/vnd.ixsadex-document", and as Solr JSON documents (the id and each field's value, or list of values,
 * by name) for "application/vnd.solr-document".
 */
@Provider
@Consumes({ PipelineDocumentMessageBodyProvider.IXSADEX_DOCUMENT, PipelineDocumentMessageBodyProvider.SOLR_DOCUMENT })
@Produces({ PipelineDocumentMessageBodyProvider.IXSADEX_DOCUMENT, PipelineDocumentMessageBodyProvider.SOLR_DOCUMENT })
public class PipelineDocumentMessageBodyProvider implements MessageBodyReader<List<PipelineDocument>>,
        MessageBodyWriter<List<PipelineDocument>> {

    public static final String IXSADEX_DOCUMENT = "application/vnd.ixsadex-document";
    public static final String SOLR_DOCUMENT = "application/vnd.solr-document";

    private final ObjectMapper mapper;
    private final JavaType documentsType;
    // The maps are LinkedHashMaps, so fields keep the order they have in the JSON when they are
    // copied into a document.
    private final JavaType solrDocumentsType;
    private final Timer readTimer;
    private final Timer writeTimer;

    public PipelineDocumentMessageBodyProvider(ObjectMapper mapper, MetricRegistry metricRegistry) {
        this.mapper = mapper;
        this.documentsType = mapper.getTypeFactory().constructCollectionType(List.class, PipelineDocument.class);
        this.solrDocumentsType = mapper.getTypeFactory().constructCollectionType(List.class,
                mapper.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, Object.class));
        // Timer names are the class name plus "read" or "write"; the registry hands back the
        // existing timer for a name, so two instances of this provider record into the same
        // timers.
        this.readTimer = metricRegistry.timer(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "read"));
        this.writeTimer = metricRegistry.timer(MetricRegistry.name(PipelineDocumentMessageBodyProvider.class, "write"));
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The declared type must accept an ArrayList (List, Collection or ArrayList itself), since
        // that is the list type this reader returns on the Solr path.
        return type.isAssignableFrom(ArrayList.class) && isDocumentList(genericType);
    }

    @Override
    public List<PipelineDocument> readFrom(Class<List<PipelineDocument>> type, Type genericType, Annotation[] annotations,
                                           MediaType mediaType, MultivaluedMap<String, String> httpHeaders,
                                           InputStream entityStream) throws IOException, WebApplicationException {
        // Stopped in the finally block, so reads that fail on bad JSON are timed as well.
        Timer.Context time = readTimer.time();
        try {
            if (!isSolr(mediaType)) {
                return mapper.readValue(entityStream, documentsType);
            }
            List<Map<String, Object>> solrDocs = mapper.readValue(entityStream, solrDocumentsType);
            List<PipelineDocument> docs = new ArrayList<>(solrDocs.size());
            for (Map<String, Object> solrDoc : solrDocs) {
                // A non-string id is turned into its string form, so a numeric 7 becomes "7"; a
                // document without "id" gets a null id.
                Object id = solrDoc.get("id");
                PipelineDocument doc = new PipelineDocument(id == null ? null : id.toString());
                for (Map.Entry<String, Object> field : solrDoc.entrySet()) {
                    if ("id".equals(field.getKey())) {
                        continue;
                    }
                    // A JSON array becomes one field value per element, so {"tag":["a","b"]} gives
                    // two "tag" values, and an empty array adds none.
                    if (field.getValue() instanceof List) {
                        for (Object value : (List<?>) field.getValue()) {
                            doc.addField(field.getKey(), value);
                        }
                    } else {
                        doc.addField(field.getKey(), field.getValue());
                    }
                }
                docs.add(doc);
            }
            return docs;
        } finally {
            time.stop();
        }
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // The generic type must be exactly List<PipelineDocument>; a raw List or a wildcard is not
        // matched.
        return List.class.isAssignableFrom(type) && isDocumentList(genericType);
    }

    @Override
    public long getSize(List<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown, since it is only known after serialising.
        return -1;
    }

    @Override
    public void writeTo(List<PipelineDocument> docs, Class<?> type, Type genericType, Annotation[] annotations,
                        MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                        OutputStream entityStream) throws IOException, WebApplicationException {
        Timer.Context time = writeTimer.time();
        try {
            JsonGenerator generator = mapper.getJsonFactory().createJsonGenerator(entityStream);
            // Keeps the generator from closing the container's entity stream when the mapper
            // finishes with it.
            generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
            if (!isSolr(mediaType)) {
                mapper.writeValue(generator, docs);
                return;
            }
            List<Map<String, Object>> solrDocs = new ArrayList<>(docs.size());
            for (PipelineDocument doc : docs) {
                Map<String, Object> solrDoc = new LinkedHashMap<>();
                solrDoc.put("id", doc.getId());
                for (String name : doc.getFieldNames()) {
                    List<Object> values = doc.getFieldValues(name);
                    // A field with one value is written as a scalar, and any other count,
                    // including zero, as a list; reading such output back gives the same values
                    // for each field.
                    solrDoc.put(name, values.size() == 1 ? values.get(0) : values);
                }
                solrDocs.add(solrDoc);
            }
            mapper.writeValue(generator, solrDocs);
        } finally {
            time.stop();
        }
    }

    private static boolean isSolr(MediaType mediaType) {
        // Only type and subtype are compared, so parameters such as a charset on the media type do
        // not stop a match.
        return mediaType != null && SOLR_DOCUMENT.equals(mediaType.getType() + "/" + mediaType.getSubtype());
    }

    private static boolean isDocumentList(Type genericType) {
        if (!(genericType instanceof ParameterizedType)) {
            return false;
        }
        Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
        // The single type argument must be PipelineDocument itself; a subclass or a type variable
        // does not match.
        return args.length == 1 && args[0] == PipelineDocument.class;
    }
}
