/*
 * Models one schema field definition that can be read or written as JSON with either Jackson
 * generation, or as an XML field element whose properties all become attributes. indexed, stored,
 * multiValued and required are primitive and default to false. The seven other flags are boxed
 * Booleans that stay null when absent, so an unset flag differs from false. equals and hashCode
 * both cover all fourteen properties, so two definitions match only when every property matches,
 * including nullness. KEY_FUNCTION extracts the name for Guava helpers that key collections by a
 * function.
 */
package com.ixsadex.apollo.solr.client.models;

import com.google.common.base.Function;

import shaded.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import shaded.com.fasterxml.jackson.annotation.JsonProperty;
import shaded.com.fasterxml.jackson.databind.annotation.JsonSerialize;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import shaded.com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@shaded.org.codehaus.jackson.map.annotate.JsonSerialize(include = shaded.org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
@shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "field")
public class SolrField {
	// <field name="abbrTitle" type="string" multiValued="true" indexed="false" stored="true" required="false" />
	@JacksonXmlProperty(isAttribute=true)
	public String name;
	@JacksonXmlProperty(isAttribute=true)
	public String type;
	@JacksonXmlProperty(isAttribute=true)
	public boolean indexed;
	@JacksonXmlProperty(isAttribute=true)
	public boolean stored;
	@JacksonXmlProperty(isAttribute=true)
	public boolean multiValued;
	@JacksonXmlProperty(isAttribute=true)
	public boolean required;
	/**
	 * Written and read under the key default in both Jackson generations and as the XML attribute
	 * default, since default cannot be a Java field name.
	 */
	@JsonProperty("default")
	@shaded.org.codehaus.jackson.annotate.JsonProperty("default")
	@JacksonXmlProperty(isAttribute=true)
	public String defaultValue;
	/**
	 * From here on each flag is a Boolean, with null meaning not given; NON_EMPTY inclusion leaves
	 * such nulls out when writing.
	 */
	@JacksonXmlProperty(isAttribute=true)
	public Boolean docValues;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean omitNorms;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean omitPositions;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean omitTermFreqAndPositions;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean termVectors;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean termPositions;
	@JacksonXmlProperty(isAttribute=true)
	public Boolean termOffsets;
	
	/**
	 * Used by Jackson when reading; every property starts as null or false.
	 */
	public SolrField() {}
	
	/**
	 * Sets the five core properties; required stays false and every boxed flag stays null, so such
	 * a field is not equal to one read with, say, docValues=false.
	 */
	public SolrField(String name, String type, boolean indexed, boolean stored, boolean multiValued) {
		this.name = name;
		this.type = type;
		this.indexed = indexed;
		this.stored = stored;
		this.multiValued = multiValued;
	}
	
	/**
	 * Copies each of the fourteen properties one by one; the copied Booleans and Strings are
	 * immutable, so the two objects share no changeable state.
	 */
	public SolrField(SolrField field) {
		this.name = field.name;
		this.type = field.type;
		this.indexed = field.indexed;
		this.stored = field.stored;
		this.multiValued = field.multiValued;
		this.required = field.required;
		this.defaultValue = field.defaultValue;
		this.docValues = field.docValues;
		this.omitNorms = field.omitNorms;
		this.omitPositions = field.omitPositions;
		this.omitTermFreqAndPositions = field.omitTermFreqAndPositions;
		this.termVectors = field.termVectors;
		this.termPositions = field.termPositions;
		this.termOffsets = field.termOffsets;
	}

	@Override
	public String toString() {
		return "SolrField [name=" + name + ", type=" + type + ", indexed="
				+ indexed + ", stored=" + stored + ", multiValued="
				+ multiValued + ", required=" + required + ", defaultValue="
				+ defaultValue + ", docValues=" + docValues + ", omitNorms="
				+ omitNorms + ", omitPositions=" + omitPositions
				+ ", omitTermFreqAndPositions=" + omitTermFreqAndPositions
				+ ", termVectors=" + termVectors + ", termPositions="
				+ termPositions + ", termOffsets=" + termOffsets + "]";
	}
	
	/**
	 * Returns input.name, so two fields with the same name but other differences give the same
	 * key; input must not be null.
	 */
	public static Function<SolrField, String> KEY_FUNCTION = new Function<SolrField, String>() {
		@Override public String apply(SolrField input) {
			return input.name;
		}
	};
	
	@Override
	public int hashCode() {
		// Folds in each property as result = 31 * result + its hash, using 0 for null and 1231 or
		// 1237 for true or false, the values Boolean.hashCode uses. For a field whose properties
		// are all null or false, the first step gives 31 * 1 + 0 = 31 and the second gives 31 * 31
		// + 0 = 961. The third adds 1237 for indexed=false, giving 29791 + 1237 = 31028.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((defaultValue == null) ? 0 : defaultValue.hashCode());
		result = prime * result
				+ ((docValues == null) ? 0 : docValues.hashCode());
		result = prime * result + (indexed ? 1231 : 1237);
		result = prime * result + (multiValued ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((omitNorms == null) ? 0 : omitNorms.hashCode());
		result = prime * result
				+ ((omitPositions == null) ? 0 : omitPositions.hashCode());
		result = prime
				* result
				+ ((omitTermFreqAndPositions == null) ? 0
						: omitTermFreqAndPositions.hashCode());
		result = prime * result + (required ? 1231 : 1237);
		result = prime * result + (stored ? 1231 : 1237);
		result = prime * result
				+ ((termOffsets == null) ? 0 : termOffsets.hashCode());
		result = prime * result
				+ ((termPositions == null) ? 0 : termPositions.hashCode());
		result = prime * result
				+ ((termVectors == null) ? 0 : termVectors.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same class, so a SolrDynamicField never equals a SolrField, even with
		// identical properties.
		if (getClass() != obj.getClass())
			return false;
		SolrField other = (SolrField) obj;
		// Each reference property matches only if both sides are null or equals agrees, so
		// docValues null and docValues false differ.
		if (defaultValue == null) {
			if (other.defaultValue != null)
				return false;
		} else if (!defaultValue.equals(other.defaultValue))
			return false;
		if (docValues == null) {
			if (other.docValues != null)
				return false;
		} else if (!docValues.equals(other.docValues))
			return false;
		if (indexed != other.indexed)
			return false;
		if (multiValued != other.multiValued)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (omitNorms == null) {
			if (other.omitNorms != null)
				return false;
		} else if (!omitNorms.equals(other.omitNorms))
			return false;
		if (omitPositions == null) {
			if (other.omitPositions != null)
				return false;
		} else if (!omitPositions.equals(other.omitPositions))
			return false;
		if (omitTermFreqAndPositions == null) {
			if (other.omitTermFreqAndPositions != null)
				return false;
		} else if (!omitTermFreqAndPositions
				.equals(other.omitTermFreqAndPositions))
			return false;
		if (required != other.required)
			return false;
		if (stored != other.stored)
			return false;
		if (termOffsets == null) {
			if (other.termOffsets != null)
				return false;
		} else if (!termOffsets.equals(other.termOffsets))
			return false;
		if (termPositions == null) {
			if (other.termPositions != null)
				return false;
		} else if (!termPositions.equals(other.termPositions))
			return false;
		if (termVectors == null) {
			if (other.termVectors != null)
				return false;
		} else if (!termVectors.equals(other.termVectors))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		// Reached only when all fourteen properties matched, the same set hashCode folds, so equal
		// objects get equal hashes.
		return true;
	}
}
