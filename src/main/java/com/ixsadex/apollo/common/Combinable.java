package com.ixsadex.apollo.common;

/**
 * A result that can be merged with the results of the same call on other service instances.
 */
public interface Combinable<T> {

    T combine(T other);

    /**
     * Merges the failure of the call on one instance.
     */
    T combineError(Throwable t);
}
