/*
 * Reads and changes a collection's schema through Solr's Schema REST endpoints, each request going
 * to a path built from uriTemplate with the collection name filled in and a suffix such as /fields
 * appended. Read methods send a GET through the inherited doGetRequest and unwrap the matching
 * nested envelope class, while add methods POST a one-element list through doPostRequest. The
 * AsMap variants call the list readers and index the result with each model's KEY_FUNCTION. Every
 * request carries the query parameters from getDefaultGetParams.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrDynamicField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.solr.client.models.SolrFieldType;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * REST client for the Solr Schema API
 **/
public class RestSchemaAPI extends BaseSolrAPI implements SchemaAPI {
  /**
   * The {collection} placeholder is replaced by UriBuilder.build; for collection "books" the
   * fields path becomes /books/schema/fields.
   */
  public static final String uriTemplate = "/{collection}/schema";

  public RestSchemaAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  /**
   * Package-private so SolrCloudClient can send requests through its shared load balancer instead
   * of one fixed base URI.
   */
  RestSchemaAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SolrField> getFields(final String collection) throws Exception {
    String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fields";
    final SolrFieldsResponse resp = doGetRequest(uri, getDefaultGetParams(), SolrFieldsResponse.class);
    // Returns null when the reply has no "fields" key, because the envelope field is then left
    // unset by the JSON mapping.
    return resp.fields;
  }

  @Override
  public void addField(final String collection, final SolrField field) throws SolrAPIException {
    final String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fields";
    // The field is wrapped in a one-element list, so the request body is a list of field
    // definitions rather than a single object.
    doPostRequest(uri, getDefaultGetParams(), Collections.singletonList(field));
  }

  @Override
  public void updateField(String collection, SolrField field) throws Exception {
    throw new UnsupportedOperationException("Updating fields using Solr Schema API is not supported yet");
  }

  @Override
  public void deleteField(String collection, String fieldName) throws Exception {
    throw new UnsupportedOperationException("Deleting fields using Solr Schema API is not supported yet");
  }

  @Override
  public Map<String, SolrField> getFieldsAsMap(final String collection) throws Exception {
    // Guava's uniqueIndex keeps the list order, throws IllegalArgumentException when two fields
    // map to the same key, and throws NullPointerException when getFields returns null.
    return Maps.uniqueIndex(getFields(collection), SolrField.KEY_FUNCTION);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SolrCopyField> getCopyFields(final String collection) throws SolrAPIException, IOException {
    String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/copyfields";
    final SolrCopyFieldsResponse resp =
      doGetRequest(uri, getDefaultGetParams(), SolrCopyFieldsResponse.class);
    return resp.copyFields;
  }

  @Override
  public void addCopyField(final String collection, final SolrCopyField field) throws SolrAPIException {
    final String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/copyfields";
    // Same one-element list body as addField, here built with Arrays.asList.
    doPostRequest(uri, getDefaultGetParams(), Arrays.asList(field));
  }

  @Override
  public void deleteCopyField(String collection, SolrCopyField field) throws Exception {
    throw new UnsupportedOperationException("Deleting copy fields using Solr Schema API is not supported yet");
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SolrDynamicField> getDynamicFields(final String collection) throws Exception {
    String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/dynamicfields";
    final SolrDynamicFieldsResponse resp =
      doGetRequest(uri, getDefaultGetParams(), SolrDynamicFieldsResponse.class);
    return resp.dynamicFields;
  }

  @Override
  public void addDynamicField(String collection, SolrDynamicField field) throws Exception {
    throw new UnsupportedOperationException("Adding dynamic fields using Solr Schema API is not supported yet");
  }

  @Override
  public void updateDynamicField(String collection, SolrDynamicField field) throws Exception {
    throw new UnsupportedOperationException("Updating dynamic fields using Solr Schema API is not supported yet");
  }

  @Override
  public void deleteDynamicField(String collection, String fieldName) throws Exception {
    throw new UnsupportedOperationException("Deleting dynamic fields using Solr Schema API is not supported yet");
  }

  @Override
  public Map<String, SolrDynamicField> getDynamicFieldsAsMap(String collection) throws Exception {
    // Same indexing rules as getFieldsAsMap: duplicate keys or a null list make this throw.
    return Maps.uniqueIndex(getDynamicFields(collection), SolrDynamicField.KEY_FUNCTION);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SolrFieldType> getFieldTypes(final String collection) throws Exception {
    String uri = UriBuilder.fromPath(uriTemplate).build(collection).toString() + "/fieldtypes";
    final SolrFieldTypesResponse resp =
      doGetRequest(uri, getDefaultGetParams(), SolrFieldTypesResponse.class);
    return resp.fieldTypes;
  }

  @Override
  public Map<String, SolrFieldType> getFieldTypesAsMap(final String collection) throws Exception {
    return Maps.uniqueIndex(getFieldTypes(collection), SolrFieldType.KEY_FUNCTION);
  }

  /**
   * A new map is built on each call, so adding parameters to one request cannot leak into another;
   * wt=json asks Solr for a JSON reply, which the envelope classes below are mapped from, and
   * POSTs reuse it too.
   */
  private static MultivaluedMap<String, String> getDefaultGetParams() {
    MultivaluedMap<String, String> defaultParams = new MultivaluedMapImpl();
    defaultParams.add("wt", "json");
    return defaultParams;
  }

  // Response objects for JSON "envelopes" returned by Solr Schema REST api
  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrFieldsResponse {
    /**
     * Each envelope has one public field whose name must match the JSON key Solr uses for the
     * list; ignoreUnknown lets the other keys in the reply, such as the response header, pass
     * without a mapping error.
     */
    public List<SolrField> fields;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrFieldResponse {
    public SolrField field;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrDynamicFieldsResponse {
    /**
     * Filled from the "dynamicFields" key of the dynamic fields reply.
     */
    public List<SolrDynamicField> dynamicFields;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrFieldTypesResponse {
    /**
     * Filled from the "fieldTypes" key of the field types reply.
     */
    public List<SolrFieldType> fieldTypes;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrCopyFieldsResponse {
    /**
     * Filled from the "copyFields" key of the copy fields reply.
     */
    public List<SolrCopyField> copyFields;
  }
}
