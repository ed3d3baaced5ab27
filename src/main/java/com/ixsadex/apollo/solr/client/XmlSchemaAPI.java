/*
 * Reads and edits a collection's schema by loading the whole schema file from ZooKeeper as a DOM,
 * changing it and writing the whole document back. Each public call builds a fresh SchemaFile,
 * which resolves the collection's configset, picks managed-schema or schema.xml and parses it.
 * Mutating calls then find elements by tag and by their name attribute (copy fields by source and
 * dest), insert, replace or remove one, and end with SchemaFile.write. Reads copy each matching
 * element's attributes into a map and let the XmlMapper turn it into the model class. No parsed
 * schema is kept between calls; only the ZkConfManager is shared.
 */
package com.ixsadex.apollo.solr.client;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import shaded.com.fasterxml.jackson.dataformat.xml.XmlMapper;

/**
 * Reads and changes a collection's schema in the schema file of its configset in ZooKeeper ("managed-schema", or
 * "schema.xml" when the configset has no managed schema). Solr picks up a changed managed schema by itself; a changed
 * schema.xml takes a collection reload.
 */
public class XmlSchemaAPI implements SchemaAPI {
  private static final String MANAGED_SCHEMA = "managed-schema";
  private static final String SCHEMA_XML = "schema.xml";
  private static final String FIELD = "field";
  private static final String DYNAMIC_FIELD = "dynamicField";
  private static final String COPY_FIELD = "copyField";

  /**
   * Shared by both directions: converting attribute maps into models in read, and serializing
   * models into XML elements in toElement.
   */
  private static final XmlMapper xmlMapper = new XmlMapper();

  private final ZkConfManager zkConfManager;

  public XmlSchemaAPI(ZkConfManager zkConfManager) {
    this.zkConfManager = zkConfManager;
  }

  @Override
  public List<SolrField> getFields(String collection) throws Exception {
    return read(collection, SolrField.class, FIELD);
  }

  @Override
  public Map<String, SolrField> getFieldsAsMap(String collection) throws Exception {
    // Guava's uniqueIndex throws IllegalArgumentException when two fields share a key, so a schema
    // with a duplicated field name fails here rather than silently keeping one.
    return Maps.uniqueIndex(getFields(collection), SolrField.KEY_FUNCTION);
  }

  @Override
  public void addField(String collection, SolrField field) throws Exception {
    change(collection, FIELD, field.name, field, true);
  }

  @Override
  public void updateField(String collection, SolrField field) throws Exception {
    change(collection, FIELD, field.name, field, false);
  }

  @Override
  public void deleteField(String collection, String fieldName) throws Exception {
    // A null value with add false selects the removal branch of change.
    change(collection, FIELD, fieldName, null, false);
  }

  @Override
  public List<SolrCopyField> getCopyFields(String collection) throws Exception {
    return read(collection, SolrCopyField.class, COPY_FIELD);
  }

  @Override
  public void addCopyField(String collection, SolrCopyField field) throws Exception {
    // Copy fields carry no name attribute, so this skips change and its existence check; adding
    // the same source and dest twice gives two elements.
    SchemaFile schema = new SchemaFile(collection);
    insert(schema.doc, COPY_FIELD, field);
    schema.write();
  }

  @Override
  public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
    SchemaFile schema = new SchemaFile(collection);
    // Only the first element matching both source and dest is removed and written; when none
    // matches, nothing is written and the exception below is thrown.
    for (Element element : elements(schema.doc, COPY_FIELD)) {
      if (element.getAttribute("source").equals(field.source) && element.getAttribute("dest").equals(field.dest)) {
        element.getParentNode().removeChild(element);
        schema.write();
        return;
      }
    }
    throw new IllegalArgumentException("No copy field from " + field.source + " to " + field.dest + " in the schema of " + collection);
  }

  @Override
  public List<SolrDynamicField> getDynamicFields(String collection) throws Exception {
    return read(collection, SolrDynamicField.class, DYNAMIC_FIELD);
  }

  @Override
  public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
    return Maps.uniqueIndex(getDynamicFields(collection), SolrDynamicField.KEY_FUNCTION);
  }

  @Override
  public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
    change(collection, DYNAMIC_FIELD, field.name, field, true);
  }

  @Override
  public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
    change(collection, DYNAMIC_FIELD, field.name, field, false);
  }

  @Override
  public void deleteDynamicField(String collection, String fieldName) throws Exception {
    change(collection, DYNAMIC_FIELD, fieldName, null, false);
  }

  @Override
  public List<SolrFieldType> getFieldTypes(String collection) throws Exception {
    // older schemas spell it "fieldtype"
    return read(collection, SolrFieldType.class, "fieldType", "fieldtype");
  }

  @Override
  public Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception {
    return Maps.uniqueIndex(getFieldTypes(collection), SolrFieldType.KEY_FUNCTION);
  }

  /**
   * Attribute values all arrive as strings, so typed properties rely on the mapper coercing them,
   * e.g. maxChars="100" becomes Integer 100. Child elements, such as a field type's analyzers, are
   * not read. With several tags the results come grouped by tag, each group in document order.
   */
  private <T> List<T> read(String collection, Class<T> clazz, String... tags) throws Exception {
    List<T> values = new ArrayList<>();
    for (Element element : elements(new SchemaFile(collection).doc, tags)) {
      Map<String, String> attributes = new HashMap<>();
      NamedNodeMap attrs = element.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++) {
        attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      }
      values.add(xmlMapper.convertValue(attributes, clazz));
    }
    return values;
  }

  // Adds (add true), replaces (value not null) or removes (value null) the element with the given name
  private void change(String collection, String tag, String name, Object value, boolean add) throws Exception {
    SchemaFile schema = new SchemaFile(collection);
    Element existing = null;
    // The loop does not stop at a match, so when a name occurs twice the last such element is the
    // one replaced or removed. getElementsByTagName searches the whole document at any depth.
    for (Element element : elements(schema.doc, tag)) {
      if (element.getAttribute("name").equals(name)) {
        existing = element;
      }
    }
    // Both checks run before any change, so a failed add or update leaves the stored file
    // untouched.
    if (add && existing != null) {
      throw new IllegalArgumentException(tag + " " + name + " already exists in the schema of " + collection);
    }
    if (!add && existing == null) {
      throw new IllegalArgumentException("No " + tag + " " + name + " in the schema of " + collection);
    }
    if (add) {
      insert(schema.doc, tag, value);
    } else if (value != null) {
      // replaceChild keeps the new element at the old one's position in the file.
      existing.getParentNode().replaceChild(toElement(schema.doc, value), existing);
    } else {
      existing.getParentNode().removeChild(existing);
    }
    schema.write();
  }

  // Inserts the value after the last element of its kind, or at the end of the schema
  private static void insert(Document doc, String tag, Object value) throws Exception {
    Element element = toElement(doc, value);
    List<Element> siblings = elements(doc, tag);
    if (siblings.isEmpty()) {
      // With no element of this kind yet, the new one goes at the end of the root element without
      // any indentation text.
      doc.getDocumentElement().appendChild(element);
    } else {
      Element last = siblings.get(siblings.size() - 1);
      Node parent = last.getParentNode();
      Node next = last.getNextSibling();
      Node indent = last.getPreviousSibling();
      if (indent != null && indent.getNodeType() == Node.TEXT_NODE) {
        parent.insertBefore(indent.cloneNode(false), next);
      }
      parent.insertBefore(element, next);
    }
  }

  /**
   * The model is serialized to an XML string and parsed into a separate document; importNode with
   * deep true copies it into the schema document, because a node owned by one document cannot be
   * inserted into another.
   */
  private static Element toElement(Document doc, Object value) throws Exception {
    String xml = xmlMapper.writeValueAsString(value);
    Document fragment = newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    return (Element) doc.importNode(fragment.getDocumentElement(), true);
  }

  private static List<Element> elements(Document doc, String... tags) {
    List<Element> elements = new ArrayList<>();
    for (String tag : tags) {
      NodeList nodes = doc.getElementsByTagName(tag);
      for (int i = 0; i < nodes.getLength(); i++) {
        elements.add((Element) nodes.item(i));
      }
    }
    return elements;
  }

  private static DocumentBuilderFactory newDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Entity references are not expanded while parsing, both for the schema file and for
    // serialized fragments.
    factory.setExpandEntityReferences(false);
    return factory;
  }

  /**
   * Holds the parsed document together with the configset and file name it was read from, so write
   * puts the result back into the same file.
   */
  private class SchemaFile {
    final String configSet;
    final String fileName;
    final Document doc;

    SchemaFile(String collection) throws Exception {
      configSet = zkConfManager.getConfigSetForCollection(collection);
      // managed-schema wins whenever it exists; schema.xml is only looked up when it is absent.
      byte[] data = zkConfManager.getConfigFile(configSet, MANAGED_SCHEMA);
      if (data != null) {
        fileName = MANAGED_SCHEMA;
      } else {
        fileName = SCHEMA_XML;
        data = zkConfManager.getConfigFile(configSet, SCHEMA_XML);
      }
      if (data == null) {
        throw new IllegalStateException("Configset " + configSet + " of collection " + collection + " has no schema");
      }
      doc = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }

    void write() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // An identity transform serializes the whole DOM, text nodes included, so the indentation
      // kept in the document carries over to the written file.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
      zkConfManager.setConfigFile(configSet, fileName, out.toByteArray());
    }
  }
}
