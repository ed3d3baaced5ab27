package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.Collections;
import java.util.List;

/**
 * The validated value (defaults filled in) and the errors found; valid when there are none.
 */
public class ValidationResult {

    private final Object value;
    private final List<ValidationError> errors;

    public ValidationResult(Object value, List<ValidationError> errors) {
        this.value = value;
        this.errors = Collections.unmodifiableList(errors);
    }

    public Object getValue() {
        return value;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }
}
