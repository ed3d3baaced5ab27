package com.ixsadex.apollo.rest.providers;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

/**
 * Writes an {@link com.ixsadex.apollo.solr.response.AbstractResponse} that is XML, as it writes itself.
 */
@Provider
@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
public class XMLResponseMessageBodyProvider extends RawResponseMessageBodyProvider {
}
