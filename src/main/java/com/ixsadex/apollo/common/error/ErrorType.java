/*
 * Names an error by component and number, with a message, and parses the "component-code" text
 * form back into one. Two error types are equal only when the component, the code and the message
 * all match.
 */
package com.ixsadex.apollo.common.error;

/**
 * An error of a component: written by {@link RESTError#getError()} as "component-code" (code in four
 * digits), with a message.
 */
public class ErrorType {
    public final String component;
    public final int code;
    public final String message;

    public ErrorType(String component, int code, String message) {
        this.component = component;
        this.code = code;
        this.message = message;
    }

    /**
     * Parses an error as written by {@link RESTError#getError()}, "%s-%04d".
     */
    public static ErrorType valueOf(String error, String message) {
        // The last hyphen splits the text, so the component may contain hyphens: "my-comp-0012"
        // gives component "my-comp" and code 12. Null or text without a hyphen is rejected, and a
        // non-numeric code makes parseInt throw.
        int idx = error == null ? -1 : error.lastIndexOf('-');
        if (idx < 0) {
            throw new IllegalArgumentException("Not a component-code error: " + error);
        }
        return new ErrorType(error.substring(0, idx), Integer.parseInt(error.substring(idx + 1)), message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ErrorType that = (ErrorType) o;

        if (code != that.code) return false;
        if (component != null ? !component.equals(that.component) : that.component != null) return false;
        if (message != null ? !message.equals(that.message) : that.message != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = component != null ? component.hashCode() : 0;
        result = 31 * result + code;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        return result;
    }
}
