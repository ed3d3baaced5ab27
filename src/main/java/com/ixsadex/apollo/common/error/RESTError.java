/*
 * An error that carries an HTTP status and an ErrorType and can render itself as a JSON HTTP
 * response. Because it is a Throwable, code can throw it through call stacks and convert it only
 * where a Response is needed. Its JSON carries the status code and reason phrase, a formatted
 * error code, the cause's class name, the ErrorType message and the detail message. The
 * JsonCreator factory rebuilds an instance from the code, error, message, details and cause
 * fields, so a client can read back what a server wrote. Headers added through getHeaders are
 * copied onto the response that toResponse builds.
 */
package com.ixsadex.apollo.common.error;

import com.ixsadex.apollo.rest.StatusHelper;
import com.sun.jersey.core.header.OutBoundHeaders;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.StatusType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTError extends Throwable {
    private static final Logger LOG = LoggerFactory.getLogger(RESTError.class);
    private static final long serialVersionUID = 1L;

    @JsonIgnore
    public final StatusType httpStatus;

    @JsonIgnore
    public final ErrorType errorType;

    /**
     * Starts empty and is mutable through getHeaders; anything put here before toResponse ends up
     * on the HTTP response.
     */
    @JsonIgnore
    private final MultivaluedMap<String, Object> headers = new OutBoundHeaders();

    public RESTError(StatusType httpStatus, ErrorType errorType) {
        // The ErrorType message doubles as the detail message here, so "details" and "message"
        // carry the same text.
        super(errorType.message);
        // initCause(null) fixes the cause as null, so a later initCause call throws
        // IllegalStateException instead of attaching a cause.
        super.initCause(null);
        this.httpStatus = httpStatus;
        this.errorType = errorType;
    }

    public RESTError(StatusType httpStatus, ErrorType errorType, Throwable cause) {
        // Throwable(cause) sets the detail message to cause.toString(), or to null when cause is
        // null.
        super(cause);
        this.httpStatus = httpStatus;
        this.errorType = errorType;
    }

    public RESTError(StatusType httpStatus, ErrorType errorType, String details) {
        super(details);
        super.initCause(null);
        this.httpStatus = httpStatus;
        this.errorType = errorType;
    }

    public RESTError(StatusType httpStatus, ErrorType errorType, String details, Throwable cause) {
        super(details, cause);
        this.httpStatus = httpStatus;
        this.errorType = errorType;
    }

    @JsonCreator
    public static RESTError create(@JsonProperty("httpStatusCode") int httpStatusCode, @JsonProperty("error") String error, @JsonProperty("message") String message, @JsonProperty("details") String details, @JsonProperty("cause") Throwable cause) {
        StatusType httpStatus = StatusHelper.fromStatusCode(httpStatusCode);
        ErrorType errorType = ErrorType.valueOf(error, message);
        return new RESTError(httpStatus, errorType, details, cause);
    }

    @JsonIgnore
    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    @JsonProperty("httpStatusCode")
    public int getHttpStatus() {
        return httpStatus.getStatusCode();
    }

    @JsonProperty("httpStatusMessage")
    public String getHttpStatusMessage() {
        return httpStatus.getReasonPhrase();
    }

    @JsonProperty("error")
    public String getError() {
        // The component is followed by the code zero-padded to four digits, e.g. component "API"
        // with code 7 gives "API-0007"; codes above 9999 just print more digits.
        return String.format("%s-%04d", errorType.component, errorType.code);
    }

    @JsonProperty("class")
    public String getExceptionClass() {
        if (getCause() != null) {
            // getCanonicalName returns null for anonymous and local classes, so "class" can be
            // null even when a cause exists.
            return getCause().getClass().getCanonicalName();
        } else {
            return null;
        }
    }

    @JsonProperty("message")
    public String getErrorMessage() {
        return errorType.message;
    }

    @Override
    @JsonProperty("details")
    public String getMessage() {
        return super.getMessage();
    }

    public Response toResponse() {
        LOG.debug("We had an error", this);
        // The entity is this error itself, so the body is whatever the JSON writer in use produces
        // for this object.
        Response resp = Response.status(httpStatus).entity(this).type(MediaType.APPLICATION_JSON).build();
        if (headers != null) {
            // putAll replaces, per header name, any values the built response already holds.
            resp.getMetadata().putAll(headers);
        }
        return resp;
    }

    @Override
    public String toString() {
        return "Got a RESTError(status=" + httpStatus + ", code=" + getError() + ", message=" + getMessage() + ")";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
        result = prime * result + ((headers == null) ? 0 : headers.hashCode());
        result = prime * result + ((httpStatus == null) ? 0 : httpStatus.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RESTError other = (RESTError) obj;
        if (errorType == null) {
            if (other.errorType != null) {
                return false;
            }
        } else if (!errorType.equals(other.errorType)) {
            return false;
        }
        if (headers == null) {
            if (other.headers != null) {
                return false;
            }
        } else if (!headers.equals(other.headers)) {
            return false;
        }
        if (httpStatus == null) {
            if (other.httpStatus != null) {
                return false;
            }
        } else if (!httpStatus.equals(other.httpStatus)) {
            return false;
        }
        return true;
    }

}
