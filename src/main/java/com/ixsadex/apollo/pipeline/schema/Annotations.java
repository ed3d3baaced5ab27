package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotations on config classes and their fields, read by {@link SchemaGenerator} to build their
 * JSON schema. Unset attributes (empty strings, empty arrays, negative lengths, unbounded minimums)
 * add nothing to the schema.
 */
public class Annotations {

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Schema {
        String type();
        String title();
        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface SchemaProperty {
        String title() default "";
        String description() default "";
        // The property's JSON name, when it differs from the field name
        String name() default "";
        boolean required() default false;
        // Parsed to the property's type
        String defaultValue() default "";
        String[] hints() default {};
        // The label of the property group the property is listed in
        String group() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface StringProperty {
        int minLength() default -1;
        int maxLength() default -1;
        String format() default "";
        String[] allowedValues() default {};
        String defaultValue() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface IntegerProperty {
        long minimum() default Long.MIN_VALUE;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface NumberProperty {
        double minimum() default Double.NEGATIVE_INFINITY;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface ArrayProperty {
        int minItems() default -1;
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface BooleanProperty {
        boolean defaultValue() default false;
    }
}
