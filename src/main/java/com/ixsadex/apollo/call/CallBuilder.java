package com.ixsadex.apollo.call;

/**
 * A builder of outgoing calls; the injector gathers every kind into one {@code Set<CallBuilder>}.
 */
public interface CallBuilder {
}
