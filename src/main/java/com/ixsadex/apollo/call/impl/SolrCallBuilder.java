package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.CallBuilder;

/**
 * The {@link CallBuilder} for calls to Solr.
 */
public class SolrCallBuilder implements CallBuilder {
}
