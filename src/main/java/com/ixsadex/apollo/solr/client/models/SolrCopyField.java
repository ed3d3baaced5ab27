/*
 * Model of a copyField rule that both shaded Jackson libraries can bind: the fasterxml annotations
 * serve the XmlMapper, which writes each property as an XML attribute, and the codehaus
 * annotations serve JSON. Both libraries skip unknown properties and omit empty values when
 * writing, so a rule without maxChars is written with only source and dest.
 */
package com.ixsadex.apollo.solr.client.models;

import shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import shaded.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A copyField rule of a Solr schema, read from the Schema API or written as a "copyField" XML element.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@shaded.org.codehaus.jackson.map.annotate.JsonSerialize(include = shaded.org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
@shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "copyField")
public class SolrCopyField {
	// <copyField source="title" dest="text" />
	@JacksonXmlProperty(isAttribute=true)
	public String source;
	@JacksonXmlProperty(isAttribute=true)
	public String dest;
	/**
	 * Null when the rule sets no limit, and then left out of the written element.
	 */
	@JacksonXmlProperty(isAttribute=true)
	public Integer maxChars;

	/**
	 * Jackson needs the no-argument constructor to create instances when reading.
	 */
	public SolrCopyField() {}

	public SolrCopyField(String source, String dest) {
		this.source = source;
		this.dest = dest;
	}

	@Override
	public String toString() {
		return "SolrCopyField [source=" + source + ", dest=" + dest + ", maxChars=" + maxChars + "]";
	}
}
