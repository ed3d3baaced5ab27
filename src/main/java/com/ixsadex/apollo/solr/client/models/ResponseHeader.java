/*
 * Jackson binding of the header Solr puts on its responses, holding the status and the query time,
 * with unknown keys ignored.
 */
package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ResponseHeader {
	public int status;
	/**
	 * Solr sends the key as "QTime", which does not match the field name, so it is mapped
	 * explicitly.
	 */
	@JsonProperty("QTime")
	public int qTime;

	@Override
	public String toString() {
		return "ResponseHeader [status=" + status + ", QTime=" + qTime + "]";
	}
}
