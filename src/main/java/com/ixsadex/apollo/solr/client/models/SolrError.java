/*
 * Holds the msg, code and trace of a Solr error reply; unknown keys are ignored, and a missing
 * code reads as 0.
 */
package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SolrError {
	public String msg;
	public int code;
	public String trace;
	
	public SolrError() {}
	public SolrError(String msg, int code, String trace) {
		this.msg = msg;
		this.code = code;
		this.trace = trace;
	}
}
