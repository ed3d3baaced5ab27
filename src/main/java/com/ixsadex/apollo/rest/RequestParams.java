package com.ixsadex.apollo.rest;

/**
 * The parameters of the request a resource method serves, supplied by the server through <code>@Context</code>;
 * a client does not send it.
 */
public class RequestParams {
}
