package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;

/**
 * An error answer from Solr, carrying Solr's error (code and message)
 */
public class SolrAPIException extends Exception {
  private static final long serialVersionUID = 1L;

  public final SolrError error;

  public SolrAPIException(SolrError error) {
    super("Solr error " + error.code + ": " + error.msg);
    this.error = error;
  }
}
