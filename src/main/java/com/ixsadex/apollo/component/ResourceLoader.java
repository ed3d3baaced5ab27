package com.ixsadex.apollo.component;

/**
 * Loads the resources (word lists, models) that stages are configured with.
 */
public interface ResourceLoader {
}
