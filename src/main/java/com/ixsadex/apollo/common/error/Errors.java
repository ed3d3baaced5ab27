/*
 * The error types shared by every component, all under "apollo"; General, for example, is written
 * as "apollo-0001".
 */
package com.ixsadex.apollo.common.error;

/**
 * Error types shared by Apollo components.
 */
public class Errors {
    public static final ErrorType General = new ErrorType("apollo", 1, "General error");
    public static final ErrorType JsonMapping = new ErrorType("apollo", 2, "Error mapping JSON");
    public static final ErrorType JsonParse = new ErrorType("apollo", 3, "Error parsing JSON");
}
