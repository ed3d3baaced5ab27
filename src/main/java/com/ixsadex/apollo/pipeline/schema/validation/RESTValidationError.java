/*
 * Turns schema validation failures into a REST error with status BAD_REQUEST and the JsonMapping
 * error code. The errors' toString becomes the message, and the individual errors are exposed
 * under the validationErrors JSON property.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class RESTValidationError extends RESTError {

    private final List<ValidationError> validationErrors;

    public RESTValidationError(final List<ValidationError> errors) {
        super(Response.Status.BAD_REQUEST, Errors.JsonMapping, errors.toString());
        // Wraps rather than copies, so later changes to the caller's list still show through; a
        // null list already fails earlier at errors.toString().
        this.validationErrors = Collections.unmodifiableList(errors);
    }

    public RESTValidationError(ValidationError error) {
        super(Response.Status.BAD_REQUEST, Errors.JsonMapping, error.toString());
        this.validationErrors = Collections.singletonList(error);
    }

    @JsonProperty("validationErrors")
    public List<ValidationError> getValidationErrors() {
        return validationErrors;
    }
}
