package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.CallBuilder;

/**
 * The {@link CallBuilder} for calls to an Apollo service found through ZooKeeper.
 */
public class ServiceCallBuilder implements CallBuilder {
}
