/*
 * Resolves an HTTP status code to a StatusType, using the standard Response.Status constant when
 * there is one and otherwise a small value object. The fallback carries the code, a family derived
 * from its hundreds digit and a generic reason phrase, so callers can build responses for any code
 * in 100–599.
 */
package com.ixsadex.apollo.rest;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status.Family;
import javax.ws.rs.core.Response.StatusType;

/**
 * Maps HTTP status codes to {@link StatusType}s, including codes {@link Response.Status} does not list.
 */
public class StatusHelper {

    public static StatusType fromStatusCode(final int statusCode) {
        StatusType status = Response.Status.fromStatusCode(statusCode);
        if (status != null) {
            return status;
        }
        // Only codes the enum does not list reach this check; anything outside 100–599 is rejected
        // rather than wrapped.
        if (statusCode < 100 || statusCode > 599) {
            throw new IllegalArgumentException("Not an HTTP status code: " + statusCode);
        }
        return new CustomStatus(statusCode);
    }

    private static final class CustomStatus implements StatusType {
        private final int code;

        CustomStatus(int code) {
            this.code = code;
        }

        @Override
        public int getStatusCode() {
            return code;
        }

        @Override
        public Family getFamily() {
            // Codes here are already limited to 100–599, so the hundreds digit is 1 to 5; for
            // example, 422 / 100 = 4 gives CLIENT_ERROR.
            switch (code / 100) {
                case 1: return Family.INFORMATIONAL;
                case 2: return Family.SUCCESSFUL;
                case 3: return Family.REDIRECTION;
                case 4: return Family.CLIENT_ERROR;
                case 5: return Family.SERVER_ERROR;
                default: return Family.OTHER;
            }
        }

        @Override
        public String getReasonPhrase() {
            return "HTTP " + code;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by code, and only against another CustomStatus, so an instance never
            // equals a Response.Status constant.
            return o instanceof CustomStatus && ((CustomStatus) o).code == code;
        }

        @Override
        public int hashCode() {
            return code;
        }

        @Override
        public String toString() {
            return getReasonPhrase();
        }
    }
}
