/*
 * Model of a field type that keeps only its name and implementing class; ignoreUnknown makes both
 * Jackson libraries skip every other attribute, and reading through XmlSchemaAPI already drops
 * child elements.
 */
package com.ixsadex.apollo.solr.client.models;

import com.google.common.base.Function;

import shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import shaded.com.fasterxml.jackson.annotation.JsonProperty;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A field type of a Solr schema: its name and class (the analyzers and other properties are not read).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "fieldType")
public class SolrFieldType {
	// <fieldType name="string" class="solr.StrField" sortMissingLast="true" />
	@JacksonXmlProperty(isAttribute=true)
	public String name;
	/**
	 * class is a Java keyword, so the field is named clazz and mapped back to "class" for
	 * fasterxml JSON, codehaus JSON and the XML attribute.
	 */
	@JsonProperty("class")
	@shaded.org.codehaus.jackson.annotate.JsonProperty("class")
	@JacksonXmlProperty(isAttribute=true, localName="class")
	public String clazz;

	/**
	 * Keys a field type by its name; getFieldTypesAsMap indexes with it, so two types with the
	 * same name make that call throw.
	 */
	public static Function<SolrFieldType, String> KEY_FUNCTION = new Function<SolrFieldType, String>() {
		@Override public String apply(SolrFieldType input) {
			return input.name;
		}
	};

	@Override
	public String toString() {
		return "SolrFieldType [name=" + name + ", clazz=" + clazz + "]";
	}
}
