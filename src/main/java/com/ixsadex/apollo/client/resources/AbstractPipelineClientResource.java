package com.ixsadex.apollo.client.resources;

/**
 * Base of the client resources of pipeline services.
 */
public interface AbstractPipelineClientResource {
}
