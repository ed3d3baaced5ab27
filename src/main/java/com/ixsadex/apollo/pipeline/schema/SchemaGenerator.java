/*
 * Turns annotated classes into JSON schema trees by reflection. processObject starts a class, and
 * processFields walks its annotated fields from the top of the class hierarchy down. processType
 * picks a schema for each field's generic type, recursing into element and value types and back
 * into processObject for nested classes. rawClass resolves generic types to a class for that
 * choice, createArray wraps an element schema in the matching array type, and setDefaultValue
 * turns annotation text into a typed default.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the {@link ObjectType} of a class from its {@link Annotations}: every field with a
 * {@link Annotations.SchemaProperty}, the superclass's first, becomes a property whose schema
 * follows the field's type. Strings, {@link Pattern}s (format "regex"), {@link Date}s (format
 * "date-time") and enums (their values allowed) are strings; collections are arrays of their
 * element's schema; maps are objects whose additionalProperties is the value's schema; any other
 * class is an object built the same way. A stage config also gets its "type" as a required property.
 */
public class SchemaGenerator {

    public static ObjectType processObject(Class<?> clazz) {
        ObjectType schema = ObjectType.create();
        Annotations.Schema annotation = clazz.getAnnotation(Annotations.Schema.class);
        if (annotation != null) {
            schema.withTitle(annotation.title()).withDescription(annotation.description());
            if (StageConfig.class.isAssignableFrom(clazz)) {
                schema.withProperty("type", StringType.create().withAllowedValues(annotation.type()));
                schema.withRequired("type");
            }
        }
        processFields(clazz, schema);
        return schema;
    }

    private static void processFields(Class<?> clazz, ObjectType schema) {
        // Recursing before this class's own fields lists inherited properties first, so a subclass
        // of ExtractionRule gets source and target before its own. Object's null superclass ends
        // the recursion.
        if (clazz.getSuperclass() != null) {
            processFields(clazz.getSuperclass(), schema);
        }
        for (Field field : clazz.getDeclaredFields()) {
            Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
            if (property == null) {
                continue;
            }
            // A field declared with name = "params" appears as "params", whatever the Java field
            // is called.
            String name = property.name().isEmpty() ? field.getName() : property.name();
            AnyType propertySchema = processType(field.getGenericType(), field);
            // Skipping an empty title keeps the one that processObject took from a nested class's
            // @Schema.
            if (!property.title().isEmpty()) {
                propertySchema.withTitle(property.title());
            }
            propertySchema.withDescription(property.description());
            propertySchema.withHints(property.hints());
            if (!property.defaultValue().isEmpty()) {
                setDefaultValue(propertySchema, property.defaultValue());
            }
            schema.withProperty(name, propertySchema);
            if (property.required()) {
                schema.withRequired(name);
            }
            if (!property.group().isEmpty()) {
                schema.withPropertyGroup(property.group(), name);
            }
        }
    }

    // The field's type annotations apply to the innermost element of arrays and maps
    private static AnyType processType(Type type, Field field) {
        Class<?> clazz = rawClass(type);
        if (Collection.class.isAssignableFrom(clazz)) {
            // A raw collection has no type argument, so its items fall back to Object and become
            // empty object schemas. The same field is passed down, so for List<List<String>> the
            // string annotations reach the inner strings and minItems is applied at both array
            // levels.
            Type itemType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            ArrayType<?> array = createArray(processType(itemType, field));
            Annotations.ArrayProperty arrayProperty = field.getAnnotation(Annotations.ArrayProperty.class);
            if (arrayProperty != null && arrayProperty.minItems() >= 0) {
                array.withMinItems(arrayProperty.minItems());
            }
            return array;
        } else if (Map.class.isAssignableFrom(clazz)) {
            // Argument 1 is the map's value type; keys need no schema because JSON object keys are
            // strings.
            Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            return ObjectType.create().withAdditionalProperties(processType(valueType, field));
        } else if (clazz == String.class || clazz == Pattern.class || clazz == Date.class || clazz.isEnum()) {
            StringType string = StringType.create();
            if (clazz == Pattern.class) {
                string.withFormat("regex");
            } else if (clazz == Date.class) {
                string.withFormat("date-time");
            } else if (clazz.isEnum()) {
                // Allowed values use toString, so an enum that overrides it lists those strings
                // rather than its constant names.
                for (Object constant : clazz.getEnumConstants()) {
                    string.withAllowedValues(constant.toString());
                }
            }
            Annotations.StringProperty stringProperty = field.getAnnotation(Annotations.StringProperty.class);
            if (stringProperty != null) {
                if (stringProperty.minLength() >= 0) string.withMinLength(stringProperty.minLength());
                if (stringProperty.maxLength() >= 0) string.withMaxLength(stringProperty.maxLength());
                if (!stringProperty.format().isEmpty()) string.withFormat(stringProperty.format());
                string.withAllowedValues(stringProperty.allowedValues());
                if (!stringProperty.defaultValue().isEmpty()) string.withDefaultValue(stringProperty.defaultValue());
            }
            return string;
        } else if (clazz == Integer.class || clazz == int.class || clazz == Long.class || clazz == long.class) {
            IntegerType integer = IntegerType.create();
            Annotations.IntegerProperty integerProperty = field.getAnnotation(Annotations.IntegerProperty.class);
            // Long.MIN_VALUE is the unset marker, so that exact minimum cannot be stated.
            if (integerProperty != null && integerProperty.minimum() != Long.MIN_VALUE) {
                integer.withMinimum(integerProperty.minimum(), false);
            }
            return integer;
        } else if (clazz == Double.class || clazz == double.class || clazz == Float.class || clazz == float.class) {
            NumberType number = NumberType.create();
            Annotations.NumberProperty numberProperty = field.getAnnotation(Annotations.NumberProperty.class);
            if (numberProperty != null && numberProperty.minimum() != Double.NEGATIVE_INFINITY) {
                number.withMinimum(numberProperty.minimum(), false);
            }
            return number;
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            BooleanType bool = BooleanType.create();
            Annotations.BooleanProperty booleanProperty = field.getAnnotation(Annotations.BooleanProperty.class);
            // Any @BooleanProperty sets a default, false included, because the attribute cannot be
            // left unset.
            if (booleanProperty != null) {
                bool.withDefaultValue(booleanProperty.defaultValue());
            }
            return bool;
        } else {
            // Reached by nested config classes and by any type not matched above, including
            // Object, char and Java arrays.
            return processObject(clazz);
        }
    }

    /**
     * processType returns only these five schema kinds, and both maps and plain classes give
     * ObjectType, so the final cast holds for its results.
     */
    private static ArrayType<?> createArray(AnyType items) {
        if (items instanceof StringType) {
            return ArrayType.createStringArray((StringType) items);
        } else if (items instanceof IntegerType) {
            return ArrayType.createIntegerArray((IntegerType) items);
        } else if (items instanceof NumberType) {
            return ArrayType.createNumberArray((NumberType) items);
        } else if (items instanceof BooleanType) {
            return ArrayType.createBooleanArray((BooleanType) items);
        } else if (items instanceof ArrayType) {
            return ArrayType.createArrayArray((ArrayType<?>) items);
        } else {
            return ArrayType.createObjectArray((ObjectType) items);
        }
    }

    // The annotation's default is text: read it as the property's type
    private static void setDefaultValue(AnyType schema, String defaultValue) {
        // For example, "10" on a long field gives 10L, while "1.5" there throws
        // NumberFormatException; Boolean.valueOf reads anything other than "true", in any case, as
        // false.
        if (schema instanceof StringType) {
            ((StringType) schema).withDefaultValue(defaultValue);
        } else if (schema instanceof IntegerType) {
            ((IntegerType) schema).withDefaultValue(Long.valueOf(defaultValue));
        } else if (schema instanceof NumberType) {
            ((NumberType) schema).withDefaultValue(Double.valueOf(defaultValue));
        } else if (schema instanceof BooleanType) {
            ((BooleanType) schema).withDefaultValue(Boolean.valueOf(defaultValue));
        } else {
            // Array and object properties cannot take a default, so such an annotation makes
            // schema generation fail.
            throw new IllegalArgumentException("No default value can be given for a property of type " + schema.getType());
        }
    }

    /**
     * A wildcard ? extends Foo resolves to Foo, an unbounded ? to Object, and a type variable T
     * extends StageConfig to StageConfig, by taking the first bound.
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        } else if (type instanceof TypeVariable) {
            return rawClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        // Any other Type, such as a generic array, is treated as Object and becomes an object
        // schema.
        return Object.class;
    }
}
