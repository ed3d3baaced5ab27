package com.ixsadex.apollo.service.aggregation;

import com.google.inject.AbstractModule;

/**
 * Binds the functions of the signal aggregator. They live in the aggregator service, which binds
 * them there; this library holds none, so this module binds nothing.
 */
public class FunctionLoadingModule extends AbstractModule {

    @Override
    protected void configure() {
    }
}
