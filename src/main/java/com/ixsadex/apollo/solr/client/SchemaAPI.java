/*
 * Declares the schema operations on a collection's fields, copy fields, dynamic fields and field
 * types: reading them as lists or maps, and adding, updating or deleting single entries. Callers
 * depend only on this interface, so the same code works whether a collection's schema is changed
 * through the REST API or in its ZooKeeper configset.
 */
package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;

import java.util.List;
import java.util.Map;

/**
 * Reads and changes the schema of a collection: through Solr's REST Schema API ({@link RestSchemaAPI}) or in the
 * schema file of the collection's configset in ZooKeeper ({@link XmlSchemaAPI})
 */
public interface SchemaAPI {

  /**
   * Every method takes the collection name first and declares Exception, because the two kinds of
   * implementation fail with different kinds of errors.
   */
  List<SolrField> getFields(String collection) throws Exception;

  Map<String, SolrField> getFieldsAsMap(String collection) throws Exception;

  void addField(String collection, SolrField field) throws Exception;

  void updateField(String collection, SolrField field) throws Exception;

  void deleteField(String collection, String fieldName) throws Exception;

  List<SolrCopyField> getCopyFields(String collection) throws Exception;

  /**
   * Copy fields are given and deleted as whole objects, with no single name used as their key.
   */
  void addCopyField(String collection, SolrCopyField field) throws Exception;

  void deleteCopyField(String collection, SolrCopyField field) throws Exception;

  List<SolrDynamicField> getDynamicFields(String collection) throws Exception;

  Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception;

  void addDynamicField(String collection, SolrDynamicField field) throws Exception;

  void updateDynamicField(String collection, SolrDynamicField field) throws Exception;

  void deleteDynamicField(String collection, String fieldName) throws Exception;

  List<SolrFieldType> getFieldTypes(String collection) throws Exception;

  Map<String, SolrFieldType> getFieldTypesAsMap(String collection) throws Exception;
}
