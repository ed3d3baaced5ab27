/*
 * Holds the same field definition as SolrField, but is written as an XML dynamicField element
 * instead of field, and each constructor delegates to SolrField. Annotations from both Jackson
 * generations leave empty values out when writing and skip unknown keys when reading.
 */
package com.ixsadex.apollo.solr.client.models;

import shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import shaded.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@shaded.org.codehaus.jackson.map.annotate.JsonSerialize(include=shaded.org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
@shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown=true)
@JacksonXmlRootElement(localName="dynamicField")
public class SolrDynamicField extends SolrField {
	public SolrDynamicField() {}
	
	/**
	 * Copies all fourteen properties of the given field, which must not be null.
	 */
	public SolrDynamicField(SolrField field) {
		super(field);
	}
	
	public SolrDynamicField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
		super(name, type, indexed, stored, multiValued);
	}
}
