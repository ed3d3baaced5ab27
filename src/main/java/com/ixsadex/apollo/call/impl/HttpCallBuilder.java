package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.CallBuilder;

/**
 * The {@link CallBuilder} for calls to a plain HTTP endpoint.
 */
public class HttpCallBuilder implements CallBuilder {
}
