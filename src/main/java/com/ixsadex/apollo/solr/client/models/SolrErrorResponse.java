/*
 * Top-level wrapper whose error key carries the SolrError details.
 */
package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SolrErrorResponse {
	public SolrError error;
}
