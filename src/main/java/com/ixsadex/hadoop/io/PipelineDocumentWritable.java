/*
 * Serializes a PipelineDocument for Hadoop as a Writable, writing the id, then the metadata, then
 * the fields, and reading them back in that order into a freshly built document. Each collection
 * is length-prefixed: a count comes first, with 0 standing for a null or empty collection,
 * followed by that many entries. Strings go through Hadoop Text with null written as an empty
 * string, and field values are written as JSON text by a shared Jackson mapper. For a document
 * with id "d1" and no metadata or fields, the bytes are the Text form of "d1" followed by two zero
 * ints.
 */
package com.ixsadex.hadoop.io;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class PipelineDocumentWritable implements Writable {
    /**
     * Written in place of a null field value; a string value never collides with it, because its
     * JSON form carries quotes, so the value --NA-- is written as "--NA--" with the quotes
     * included.
     */
    public static final String DUMMY_HOLDER = "--NA--";

    private static transient Logger log = LoggerFactory.getLogger(PipelineDocumentWritable.class);

    protected PipelineDocument document;
    protected static final ObjectMapper objectMapper = ObjectMapperFactory.create();

    public PipelineDocumentWritable() {
    }

    public PipelineDocumentWritable(PipelineDocument document) {
        this.document = document;
    }

    /**
     * @return the underlying document
     */
    public PipelineDocument getPipelineDocument() {
        return document;
    }

    /**
     * Set the underlying document
     *
     * @param document the pipeline document
     */
    public void setPipelineDocument(PipelineDocument document) {
        this.document = document;
    }

    public void write(DataOutput dataOutput) throws IOException {
        writeString(document.getId(), dataOutput);
        writeMetadata(document.getMetadata(), dataOutput);
        writeDocFields(document.getFields(), dataOutput);
    }

    /**
     * For whatever reason, the Text impl doesn't handle null Strings gracefully, so wrap them
     *
     * @param str        The string to write, could be null
     * @param dataOutput The output
     * @throws IOException if there is an error writing
     */
    protected void writeString(String str, DataOutput dataOutput) throws IOException {
        if (str != null) {
            Text.writeString(dataOutput, str);
        } else {
            // Read back, this yields an empty string, not null, so a null id, key or metadata
            // value returns as an empty string.
            Text.writeString(dataOutput, "");
        }
    }

    protected String readString(DataInput in) throws IOException {
        return Text.readString(in);
    }

    public void readFields(DataInput dataInput) throws IOException {
        String id = readString(dataInput);
        // Hadoop may reuse one writable for many records, so each read builds a new document
        // rather than adding to the old one; metadata must be read before fields because write
        // puts it first.
        document = new PipelineDocument(id, new ArrayList<PipelineField>(), null, null);
        readMetadata(dataInput);
        readDocFields(dataInput);
    }

    protected void readDocFields(DataInput in) throws IOException {
        int len = in.readInt();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                // The group key is read only to keep the stream in step; each field is then added
                // on its own through addField.
                String key = readString(in);
                if (key != null) {
                    int lenFields = in.readInt();
                    for (int j = 0; j < lenFields; j++) {
                        PipelineField field = readPipelineField(in);
                        if (field != null) {
                            this.document.addField(field);
                        }
                    }
                }
            }
        }
    }

    protected void writeDocFields(Map<String, List<PipelineField>> fields, DataOutput dataOutput) throws IOException {
        if (fields != null && fields.isEmpty() == false) {
            dataOutput.writeInt(fields.size());
            for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
                writeString(entry.getKey(), dataOutput);
                // readDocFields expects exactly this layout: the group count, then for each group
                // its key, its field count and its fields.
                dataOutput.writeInt(entry.getValue().size());
                for (Iterator<PipelineField> iterator = entry.getValue().iterator(); iterator.hasNext(); ) {
                    PipelineField next = iterator.next();
                    writePipelineField(next, dataOutput);
                }
            }
        } else {
            dataOutput.writeInt(0);
        }
    }

    protected void writePipelineField(PipelineField field, DataOutput out) throws IOException {
        writeString(field.getName(), out);

        Object theVal = field.getValue();
        if (theVal != null) {
            // Any value the mapper can serialize is stored as JSON text; reading parses it back as
            // a generic Object, so a value returns in the mapper's plain form, such as a Map,
            // List, String or number, not its original class.
            String valAsString = objectMapper.writeValueAsString(theVal);
            writeString(valAsString, out);
        } else {
            writeString(DUMMY_HOLDER, out);
        }

        List<Annotation> annots = field.getAnnotations();
        if (annots != null && annots.isEmpty() == false) {
            out.writeInt(annots.size());
            for (Annotation annot : annots) {
                writeAnnotation(annot, out);
            }
        } else {
            out.writeInt(0);
        }
    }

    protected PipelineField readPipelineField(DataInput in) throws IOException {
        PipelineField result = new PipelineField();
        String name = readString(in);
        if (name != null) {
            result.setName(name);
        }
        String theValStr = readString(in);
        // The placeholder leaves the value unset, so a field written with a null value reads back
        // with none.
        if (theValStr != null && theValStr.equals(DUMMY_HOLDER) == false) {
            Object theVal = objectMapper.readValue(theValStr, Object.class);
            if (theVal != null) {
                result.setValue(theVal);
            } else {
                log.warn("Couldn't convert JSON string: {}", theValStr);
            }
        }

        List<Annotation> annots = new ArrayList<Annotation>();
        int len = in.readInt();
        // Annotations are set only when the count is positive, so a field written without
        // annotations keeps whatever a new PipelineField starts with.
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                Annotation annot = readAnnotation(in);
                if (annot != null) {
                    annots.add(annot);
                }
            }
            result.setAnnotations(annots);
        }
        return result;
    }

    protected void writeAnnotation(Annotation annot, DataOutput out) throws IOException {
        writeString(annot.getType(), out);
        // Start and end go as 8-byte longs, in the order readAnnotation reads them.
        out.writeLong(annot.getStart());
        out.writeLong(annot.getEnd());
        Map<String, String> features = annot.getFeatures();
        if (features != null && features.isEmpty() == false) {
            out.writeInt(features.size());
            for (Map.Entry<String, String> entry : features.entrySet()) {
                writeString(entry.getKey(), out);
                writeString(entry.getValue(), out);
            }
        } else {
            out.writeInt(0);
        }

    }

    protected Annotation readAnnotation(DataInput in) throws IOException {
        Annotation annotation = new Annotation();
        String type = readString(in);
        annotation.setType(type);
        annotation.setStart(in.readLong());
        annotation.setEnd(in.readLong());
        int featuresSize = in.readInt();
        if (featuresSize > 0) {
            Map<String, String> features = new HashMap<String, String>();

            for (int i = 0; i < featuresSize; i++) {
                // Java evaluates arguments left to right, so the key is read before the value,
                // matching the order writeAnnotation writes each pair.
                features.put(readString(in), readString(in));
            }
            annotation.addFeatures(features);
        }
        return annotation;
    }

    protected void readMetadata(DataInput in) throws IOException {
        int len = in.readInt();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                String key = readString(in);
                String val = readString(in);
                this.document.addMetadata(key, val);
            }
        }
    }

    protected void writeMetadata(Map<String, String> metadata, DataOutput out) throws IOException {
        if (metadata != null && metadata.isEmpty() == false) {
            out.writeInt(metadata.size());
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                writeString(entry.getKey(), out);
                writeString(entry.getValue(), out);
            }
        } else {
            out.writeInt(0);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PipelineDocumentWritable)) {
            return false;
        }
        PipelineDocumentWritable otherDocument = (PipelineDocumentWritable) o;
        // Compares the wrapped documents with their own equals.
        return this.getPipelineDocument().equals(otherDocument.getPipelineDocument());
    }

    @Override
    public int hashCode() {
        // Hashes on the id alone, so writables whose documents share an id hash alike.
        return document.getId().hashCode();
    }

    @Override
    public String toString() {
        return "PipelineDocumentWritable{" +
                "document=" + document +
                '}';
    }
}
