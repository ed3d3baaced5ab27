/*
 * Checks that PipelineDocumentWritable's write and readFields carry a PipelineDocument through
 * bytes without loss. The document covers metadata, repeated, null, numeric and nested field
 * values, the DUMMY_HOLDER marker, and a field with an annotation and string features.
 */
package com.ixsadex.hadoop.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class PipelineDocumentWritableTest {

    @Test
    public void writeThenReadFieldsGivesBackAnEqualDocument() throws Exception {
        PipelineDocument doc = new PipelineDocument("doc-1");
        doc.addMetadata("source", "crawl").addMetadata("lang", "en");
        // Two values under one field name, so all values of a multi-valued field have to be
        // written and read back.
        doc.addField("title", "first").addField("title", "second");
        // The null value and DUMMY_HOLDER are also checked one by one after reading, besides the
        // overall equality.
        doc.addField("empty", null).addField("count", 42).addField("dummy", PipelineDocumentWritable.DUMMY_HOLDER);
        Map<String, Object> nested = new HashMap<>();
        nested.put("list", Arrays.asList(1, 2));
        nested.put("map", Collections.singletonMap("c", "d"));
        doc.addField("nested", nested);
        Annotation person = new Annotation();
        person.setType("person");
        person.setStart(4);
        person.setEnd(9);
        Map<String, String> features = new HashMap<>();
        features.put("gender", "f");
        features.put("confidence", "0.9");
        person.addFeatures(features);
        doc.addField("body", "Hi, Alice!", Arrays.asList(person));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new PipelineDocumentWritable(doc).write(new DataOutputStream(bytes));
        // The target already holds a document with another id. The equality assertion therefore
        // also shows that reading replaces the old document, id included.
        PipelineDocumentWritable read = new PipelineDocumentWritable(new PipelineDocument("stale"));
        read.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(doc, read.getPipelineDocument());
        assertNull(read.getPipelineDocument().getFirstFieldValue("empty"));
        assertEquals(PipelineDocumentWritable.DUMMY_HOLDER, read.getPipelineDocument().getFirstFieldValue("dummy"));
    }
}
