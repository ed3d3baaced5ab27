package com.ixsadex.apollo.component;

/**
 * The {@link ResourceLoader} that loads resources from Apollo's blob store.
 */
public class BlobStoreResourceLoader implements ResourceLoader {
}
