/*
 * Checks a Java object, or a map of its properties, against an ObjectType schema and fills in
 * schema defaults, collecting ValidationErrors in one list shared by the whole walk. The public
 * entry points create that list and call validateObject. validateObject sends a Map to
 * validateObjectMap and any other object to validateObjectReflect, which reads fields by
 * reflection. Both route each property through validateField1, which picks a per-type check by the
 * schema's class and recurses for arrays, maps and nested objects. Every check returns the value
 * to keep (a filled default or a converted number), which is written back into the field, the new
 * map or the new list; error names are dotted paths such as "a.b[2]".
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.core.Response;

import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Validates instances of Java objects against an {@link ObjectType} object, hopefully all matched up at runtime.
 */
public class SchemaValidator {

  /**
   * Turns stage-config properties into JSON and back in newDefaultStageConfig, and parses default
   * dates in validateDate.
   */
  private final ObjectMapper mapper;

  public SchemaValidator(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * Builds the schema from the instance's runtime class with SchemaGenerator, so the instance must
   * be non-null and its class must carry the annotations the generator reads.
   */
  public ValidationResult validate(Object instance) throws IllegalAccessException, NoSuchFieldException {
    Class<?> clazz = instance.getClass();
    ObjectType schema = SchemaGenerator.processObject(clazz);
    return validate(instance, schema);
  }

  /**
   * Any defaults are written into the instance's fields in place, and the same instance comes back
   * in the result; a null instance gives a null value with no errors.
   */
  public ValidationResult validate(Object instance, ObjectType schema) {
    List<ValidationError> errors = new ArrayList<>();
    Object newInstance = validateObject(Optional.<String>absent(), instance, schema, errors);
    return new ValidationResult(newInstance, errors);
  }

  /**
   * The cast holds because a Map input makes validateObject return validateObjectMap's new
   * HashMap, so the caller's map is left unchanged; a null map returns null.
   */
  public ValidationResult validate(Map<String, Object> instanceAsMap, ObjectType schema) throws NoSuchFieldException, IllegalAccessException {
    List<ValidationError> errors = new ArrayList<>();
    Map<String, Object> validatedProperties = (Map<String, Object>) validateObject(Optional.<String>absent(), instanceAsMap, schema, errors);
    return new ValidationResult(validatedProperties, errors);
  }

  /**
   * Builds a config of the given class from the given properties, lets validation fill defaults,
   * and returns it only if no errors remain. Both the JsonTypeName and the Annotations.Schema
   * annotations must be present, or the first dereference throws NullPointerException.
   */
  public <T extends StageConfig> T newDefaultStageConfig(Class<T> clazz, Map<String, Object> properties) throws IOException, NoSuchFieldException, IllegalAccessException {
    JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
    Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
    // This check runs only when assertions are enabled; otherwise a mismatch between the two type
    // names goes unnoticed here.
    assert(jsonTypeName.value().equals(schema.type()));
    String json;
    // When the map is non-empty, the "type" entry is put straight into the caller's map before it
    // is serialized. An empty map instead takes the literal branch, which is why the no-argument
    // overload can pass an immutable empty map without it being written to.
    if (properties.size() > 0) {
      properties.put("type", jsonTypeName.value());
      json = mapper.writeValueAsString(properties);
    } else {
      // Empty JSON: {"type": "$type"}
      json = "{\"type\": \""+jsonTypeName.value() + "\"}";
    }
    // Deserialization gives fields their Java initial values, and validate then fills schema
    // defaults into the fields that are still null.
    T stageConfig = mapper.readValue(json, clazz);
    ValidationResult result = validate(stageConfig);
    if (result.isValid()) {
      return stageConfig;
    } else {
      throw new IOException("Could not create default StageConfig for class "
        + clazz.getName() + ". Had validation errors: " + result.getErrors());
    }
  }

  public <T extends StageConfig> T newDefaultStageConfig(Class<T> clazz) throws IOException, NoSuchFieldException, IllegalAccessException {
    // The immutable empty map is safe here because a size of 0 skips the put and uses the literal
    // JSON.
    return newDefaultStageConfig(clazz, Collections.<String,Object>emptyMap());
  }

  /**
   * Generates the schema from the instance's class, validates the instance in place, and reports
   * any failure as a RESTError with status INTERNAL_SERVER_ERROR.
   */
  public ValidationResult validateStageConfig(StageConfig instance) throws RESTError {
    Class<?> clazz = instance.getClass();
    ObjectType schema = SchemaGenerator.processObject(clazz);
    try {
      ValidationResult result = validate(instance, schema);
      if (!result.isValid())
        throw new RESTValidationError(result.getErrors());
      return result;
    } catch (Exception e) {
      // Every exception thrown inside the try is wrapped the same way, including the
      // RESTValidationError raised just above.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }

  /**
   * Reads one field, validates it under its dotted name, and writes the returned value back, so
   * defaults and converted numbers end up in the object. Any reflection or validation exception
   * becomes a RuntimeException that names the field and class.
   */
  public void validateField(Field field, Object parent, Optional<String> parentName, AnyType schema, List<ValidationError> errors) {
    try {
      // Needed because schema fields are usually private; without it get and set would throw
      // IllegalAccessException.
      field.setAccessible(true);
      Object value = field.get(parent);
      String name = resolveName(parentName, field.getName());
      // The declared generic type (for example List<String>) is passed on so arrays and maps can
      // find their item and value types and numbers can pick Integer or Long.
      value = validateField1(name, value, field.getGenericType(), schema, errors);
      field.set(parent, value);
    } catch (Exception e) {
      throw new RuntimeException("Could not read field "+field.getName()+" from class "+parent.getClass().getName(), e);
    }
  }

  /**
   * Dispatches on the schema's class and returns the value to store. When the value's Java class
   * does not match the schema, the ClassCastException from the cast is caught and turned into a
   * "value.not.*" error. In that case the original value is returned unchanged, because the
   * assignment never ran. A schema of any other class passes the value through with no checks.
   */
  public Object validateField1(String name, Object value, Type type, AnyType schema, List<ValidationError> errors) {
    if (schema instanceof StringType) {
      try {
        StringType stringSchema = (StringType) schema;
        String format = stringSchema.getFormat();
        if (format != null) {
          // The format decides the expected Java type: "date-time" needs a Date, "regex" needs a
          // Pattern, and any other format goes to the String check.
          if (format.equalsIgnoreCase("date-time")) {
            value = validateDate(name, (Date) value, (StringType) schema, errors);
          } else if (format.equalsIgnoreCase("regex")) {
            value = validateRegex(name, (Pattern) value, (StringType) schema, errors);
          } else {
            value = validateString(name, (String) value, (StringType) schema, errors);
          }
        } else {
          // With no format, a declared enum class goes to validateEnum; a generic declared type or
          // any other class is checked as a String.
          if (type instanceof Class) {
            if (Enum.class.isAssignableFrom((Class) type)) {
              value = validateEnum(name, (Enum) value, type, (StringType) schema, errors);
            } else {
              value = validateString(name, (String) value, (StringType) schema, errors);
            }
          } else {
            value = validateString(name, (String) value, (StringType) schema, errors);
          }
        }
      } catch (ClassCastException e) {
        errors.add(new ValidationError(name, value, "value.not.string"));
      }
    } else if (schema instanceof IntegerType) {
      try {
        value = validateInteger(name, (Number) value, type, (IntegerType) schema, errors);
      } catch (ClassCastException e) {
        errors.add(new ValidationError(name, value, "value.not.integer"));
      }
    } else if (schema instanceof NumberType) {
      try {
        value = validateNumber(name, (Number) value, type, (NumberType) schema, errors);
      } catch (ClassCastException e) {
        errors.add(new ValidationError(name, value, "value.not.number"));
      }
    } else if (schema instanceof ArrayType) {
      try {
        value = validateArray(name, (Collection<?>) value, type, (ArrayType) schema, errors);
      } catch (ClassCastException e) {
        errors.add(new ValidationError(name, value, "value.not.array"));
      }
    } else if (schema instanceof ObjectType) {
      // An ObjectType whose additionalProperties is a schema describes a map with arbitrary keys
      // rather than a fixed set of properties.
      if (((ObjectType) schema).getAdditionalProperties() instanceof AnyType) {
        // This is actually a map
        try {
          value = validateMap(name, (Map<String,?>) value, type, (ObjectType) schema, errors);
        } catch (ClassCastException e) {
          errors.add(new ValidationError(name, value, "value.not.map"));
        }
      } else {
        // A nested object is not wrapped in a ClassCastException handler, because validateObject
        // accepts any non-null value.
        value = validateObject(Optional.of(name), value, (ObjectType) schema, errors);
      }
    } else if (schema instanceof BooleanType) {
      try {
        value = validateBoolean(name, (Boolean) value, (BooleanType) schema, errors);
      } catch (ClassCastException e) {
        errors.add(new ValidationError(name, value, "value.not.boolean"));
      }
    }

    return value;
  }

  /**
   * A null value returns null at once, so a required check is only made by the enclosing object.
   */
  public Object validateObject(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
    if (value == null)
      return value;

    Class<?> clazz = value.getClass();

    // Handle the case where we're validating a Map of Map instead of doing reflection
    if (Map.class.isAssignableFrom(clazz)) {
      value = validateObjectMap(name, (Map<String, Object>) value, schema, errors);
    } else {
      value = validateObjectReflect(name, value, schema, errors);
    }
    return value;
  }

  /**
   * Returns a new HashMap holding every input entry, with schema properties replaced by their
   * validated values. Keys missing from the schema are copied through unchecked. The input map
   * itself is never changed.
   */
  public Map<String, Object> validateObjectMap(Optional<String> parent, Map<String, Object> value, ObjectType schema, List<ValidationError> errors) {
    if (value == null)
      return null;

    Map<String,Object> validatedProperties = new HashMap<>();
    validatedProperties.putAll(value);
    for (String name : schema.getProperties().keySet()) {
      String resolvedName = resolveName(parent, name);
      Object property = value.get(name);

      // Null value
      if (property == null) {
        // Null or absent properties are stored as null and skip validateField1, so no default is
        // filled in on this path and the required check below still flags them.
        validatedProperties.put(name, null);
        continue;
      }

      AnyType propertySchema = schema.getProperties().get(name);
      Object validatedProperty = null;
      // Possible schema.getProperties().get(name) instance of an ObjectType
      // In this case, property can be a Map or an object; a map type (additionalProperties) is validated as a map
      if (propertySchema instanceof ObjectType && property instanceof Map
          && !(((ObjectType) propertySchema).getAdditionalProperties() instanceof AnyType)) {
        validatedProperty = validateObjectMap(Optional.of(resolvedName), (Map<String, Object>) property, (ObjectType) schema.getProperties().get(name), errors);
      } else {
        validatedProperty = validateField1(resolvedName, property,
          property.getClass().getGenericSuperclass(), schema.getProperties().get(name), errors);
      }
      validatedProperties.put(name, validatedProperty);
    }

    // Ensure that required properties are present
    if (schema.getRequired() != null) {
      // The check runs after validation, so a required property counts as present only if a
      // non-null value was stored. For example, a required "name" that is absent adds
      // "value.required" under "parent.name".
      for (String fieldName : schema.getRequired()) {
        Object fieldValue = validatedProperties.get(fieldName);
        if (fieldValue == null) {
          errors.add(new ValidationError(resolveName(parent, fieldName), fieldValue, "value.required"));
        }
      }
    }
    return validatedProperties;
  }



  /**
   * Validates the object's fields in place and returns the same object. Each schema property must
   * resolve to a field via getField, or a "field.not.allowed" error is added.
   */
  public Object validateObjectReflect(Optional<String> name, Object value, ObjectType schema, List<ValidationError> errors) {
    if (value == null)
      return null;

    Class<?> clazz = value.getClass();

    for (String fieldName : schema.getProperties().keySet()) {
      AnyType fieldSchema = schema.getProperties().get(fieldName);
      try {
        validateField(getField(clazz, fieldName), value, name, fieldSchema, errors);
      } catch (NoSuchFieldException e) {
        errors.add(new ValidationError(resolveName(name, fieldName), null, "field.not.allowed"));
      }
    }

    // Required fields are read after validateField has written back any defaults, so a default
    // satisfies the requirement. A required name with no matching field is a schema/class mismatch
    // and throws rather than adding an error.
    if (schema.getRequired() != null) {
      for (String fieldName : schema.getRequired()) {
        Field field = null;
        try {
          field = getField(clazz, fieldName);
        } catch (NoSuchFieldException e) {
          throw new RuntimeException("Class "+clazz.getName()+" does not have required field "+fieldName);
        }
        field.setAccessible(true);
        Object fieldValue;
        try {
          fieldValue = field.get(value);
        } catch (Exception e) {
          throw new RuntimeException("Could not read field "+field.getName()+" from class "+value.getClass().getName());
        }
        if (fieldValue == null) {
          errors.add(new ValidationError(resolveName(name, fieldName), null, "value.required"));
        }
      }
    }

    return value;
  }

  /**
   * Searches one class's declared fields in order, matching the exact name first, then an
   * Annotations.SchemaProperty name, then the camel-case form of a dashed name. If nothing
   * matches, getDeclaredField throws, and the catch retries on the superclass until Object's null
   * superclass rethrows the exception.
   */
  private Field getField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
    try {
      Field[] fields = clazz.getDeclaredFields();
      String camelCaseFieldName = null;
      if (fieldName.contains("-"))
        camelCaseFieldName = camelCase(fieldName);
      for (Field field : fields) {
        if (field.getName().equals(fieldName))
          return field;
        else if (field.isAnnotationPresent(Annotations.SchemaProperty.class)) {
          Annotations.SchemaProperty sp = field.getAnnotation(Annotations.SchemaProperty.class);
          if (sp.name() != null && sp.name().equals(fieldName)) {
            return field;
          }
        } else if (camelCaseFieldName != null && field.getName().equals(camelCaseFieldName)) {
          return field;
        }
      }
      return clazz.getDeclaredField(fieldName);
    } catch (NoSuchFieldException e) {
      if (clazz.getSuperclass() != null) {
        return getField(clazz.getSuperclass(), fieldName);
      } else {
        throw e;
      }
    }
  }

  private static final java.util.regex.Pattern DASH_PATTERN = java.util.regex.Pattern.compile("-");

  /**
   * Drops the dashes and upper-cases the first letter of every word after the first. For example
   * "max-size" becomes "maxSize", "a--b" becomes "aB" because the empty piece is skipped, and
   * "-a-b" becomes "aB".
   */
  public static String camelCase(String fieldName) {
    if (fieldName == null)
      return null;

    StringBuilder ret = new StringBuilder(fieldName.length());
    boolean first = true;
    for (String word : DASH_PATTERN.split(fieldName)) {
      if (word.isEmpty()) continue;
      if (first) {
        first = false;
        ret.append(word);
      } else
        ret.append(Character.toUpperCase(word.charAt(0)))
          .append(word.substring(1));
    }
    return ret.toString();
  }

  /**
   * Checks the entry count against minProperties and maxProperties. It then validates each value
   * against the additionalProperties schema under the name "mapName.key" and returns a new
   * LinkedHashMap that keeps the input's key order.
   */
  public Map<String,?> validateMap(String name, Map<String,?> value, Type type, ObjectType schema, List<ValidationError> errors) {
    if (value == null)
      return value;

    if (schema.getMinProperties() != null && value.size() < schema.getMinProperties())
      errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.small"));
    if (schema.getMaxProperties() != null && value.size() > schema.getMaxProperties())
      errors.add(new ValidationError(name, Collections.unmodifiableMap(value), "map.too.large"));

    Map<String,Object> newValue = new LinkedHashMap<>(value.size());

    if (schema.getAdditionalProperties() instanceof AnyType) {
      AnyType valueSchema = (AnyType) schema.getAdditionalProperties();
      // The declared type must be a parameterized Map such as Map<String,Integer>; getMapValueType
      // throws otherwise.
      Type valueType = getMapValueType(type);
      for (Map.Entry<String,?> entry : value.entrySet()) {
        newValue.put(entry.getKey(), validateField1(resolveName(Optional.of(name), entry.getKey()), entry.getValue(), valueType, valueSchema, errors));
      }
    } else {
      throw new UnsupportedOperationException("Only schema values are allowed for \"additionalProperties\"");
    }

    return newValue;
  }

  /**
   * Checks the size against minItems and maxItems, then validates each item under the name
   * "name[i]". For example, the third item of "hosts" is reported as "hosts[2]".
   */
  public Collection<?> validateArray(String name, Collection<?> value, Type type, ArrayType schema, List<ValidationError> errors) {
    if (value == null)
      return value;

    if (schema.getMinItems() != null && value.size() < schema.getMinItems())
      errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.small"));
    if (schema.getMaxItems() != null && value.size() > schema.getMaxItems())
      errors.add(new ValidationError(name, Collections.unmodifiableCollection(value), "array.too.large"));

    // The result is always a new ArrayList, so the validated collection replaces the original even
    // when the input was another Collection type.
    Collection<Object> newValue = new ArrayList<>(value.size());
    AnyType itemSchema = schema.getItems();
    // Throws IllegalArgumentException unless the declared type is a parameterized Collection, so a
    // raw List field cannot be validated.
    Type itemType = getArrayItemType(type);
    int i = 0;
    for (Object item : value) {
      String itemName = name+"["+i+++"]";
      newValue.add(validateField1(itemName, item, itemType, itemSchema, errors));
    }

    return newValue;
  }

  /**
   * Performs no checks on a present Date; it only fills a null value from the schema's default
   * string. A default that cannot be parsed is recorded as an "invalid.date" error, and the value
   * stays null.
   */
  public Date validateDate(String name, Date value, StringType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      try {
        value = parseDate(name, schema.getDefaultValue(), mapper);
      } catch (RESTValidationError restValidationError) {
        errors.addAll(restValidationError.getValidationErrors());
      }
    }
    return value;
  }

  /**
   * Wraps the string in a one-field JSON object so the mapper's own Date handling parses it. Any
   * IOException becomes a RESTValidationError carrying "invalid.date".
   */
  public static Date parseDate(String name, String value, ObjectMapper mapper) throws RESTValidationError {
    try {
      String json = "{\"date\": \""+value+"\"}";
      DateHolder holder = mapper.readValue(json, DateHolder.class);
      return holder.date;
    } catch (IOException e) {
      throw new RESTValidationError(new ValidationError(name, value, "invalid.date", e));
    }
  }

  /**
   * Like validateDate, this only fills a null Pattern from the default. A default that does not
   * compile yields an "invalid.regex" error.
   */
  public Pattern validateRegex(String name, Pattern value, StringType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      try {
        value = parseRegex(name, schema.getDefaultValue());
      } catch (RESTValidationError restValidationError) {
        errors.addAll(restValidationError.getValidationErrors());
      }
    }
    return value;
  }

  public static Pattern parseRegex(String name, String value) throws RESTValidationError {
    try {
      return Pattern.compile(value);
    } catch (PatternSyntaxException e) {
      throw new RESTValidationError(new ValidationError(name, value, "invalid.regex", e));
    }
  }

  /**
   * The public field lets the mapper set the date directly during parseDate.
   */
  private static class DateHolder {
    public Date date;
  }

  /**
   * Fills a null enum from the default, upper-cased, so a default of "fast" looks up the constant
   * FAST. A name with no matching constant throws IllegalArgumentException from Enum.valueOf.
   */
  public Object validateEnum(String name, Enum value, Type type, StringType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      value = Enum.valueOf((Class) type, schema.getDefaultValue().toUpperCase());
    }
    return value;
  }

  /**
   * Fills the default first, so the default itself is checked against the rules below. Each failed
   * rule adds its own error, so one value can produce several.
   */
  public String validateString(String name, String value, StringType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      value = schema.getDefaultValue();
    }
    if (value == null)
      return value;

    if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(value))
      errors.add(new ValidationError(name, new String(value), "value.not.allowed"));
    if (schema.getMinLength() != null && value.length() < schema.getMinLength())
      errors.add(new ValidationError(name, new String(value), "string.too.short"));
    if (schema.getMaxLength() != null && value.length() > schema.getMaxLength())
      errors.add(new ValidationError(name, new String(value), "string.too.long"));
    // Pattern.matches requires the whole string to match. For example, pattern "a+" fails on
    // "aab".
    if (schema.getPattern() != null && !Pattern.matches(schema.getPattern(), value))
      errors.add(new ValidationError(name, new String(value), "string.no.match"));
    // Only the "url" and "uri" formats are actually tested here. email, hostname, ipv4, ipv6 and
    // any other format add no error.
    if (schema.getFormat() != null && !schema.getFormat().equalsIgnoreCase("email")
        && !schema.getFormat().equalsIgnoreCase("hostname")
        && !schema.getFormat().equalsIgnoreCase("ipv4")
        && !schema.getFormat().equalsIgnoreCase("ipv6")) {
      if (schema.getFormat().equalsIgnoreCase("url")) {
        try {
          new URL(value);
        } catch (MalformedURLException e) {
          errors.add(new ValidationError(name, new String(value), "invalid.url", e));
        }
      } else if (schema.getFormat().equalsIgnoreCase("uri")) {
        try {
          new URI(value);
        } catch (URISyntaxException e) {
          errors.add(new ValidationError(name, new String(value), "invalid.uri", e));
        }
      }
    }
    return value;
  }

  /**
   * The {@link java.lang.Number} instance returned should be used, as an {@link java.lang.Integer} or {@link java.lang.Long}
   * is returned depending on the declared type (or, failing that, the runtime type) of the value.
   * @param name The name of this value, as passed to {@link ValidationError}s
   * @param value The original value to validate
   * @param type The declared type of the value
   * @param schema The schema to validate it against
   * @param errors The list of {@link ValidationError}s to add errors to
   * @return Returns validated and possibly modified {@link java.lang.Number} instance
   */
  public Number validateInteger(String name, Number value, Type type, IntegerType schema, List<ValidationError> errors) {
    // The default is applied before range checks, so a default outside the bounds is reported too.
    if (value == null && schema.getDefaultValue() != null) {
      value = schema.getDefaultValue();
    }
    if (value == null)
      return value;

    Class<?> valueType = value.getClass();
    // All checks use the long value, so a Double of 2.7 is checked and stored as 2.
    long longValue = value.longValue();
    if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(longValue))
      errors.add(new ValidationError(name, longValue, "value.not.allowed"));
    if (schema.getMinimum() != null) {
      // With an exclusive minimum of 5, the value 5 is too small; with an inclusive minimum of 5,
      // it passes.
      if (schema.getExclusiveMinimum() && longValue <= schema.getMinimum()) {
        errors.add(new ValidationError(name, longValue, "number.too.small"));
      } else if (!schema.getExclusiveMinimum() && longValue < schema.getMinimum()) {
        errors.add(new ValidationError(name, longValue, "number.too.small"));
      }
    }
    if (schema.getMaximum() != null) {
      if (schema.getExclusiveMaximum() && longValue >= schema.getMaximum()) {
        errors.add(new ValidationError(name, longValue, "number.too.large"));
      } else if (!schema.getExclusiveMaximum() && longValue > schema.getMaximum()) {
        errors.add(new ValidationError(name, longValue, "number.too.large"));
      }
    }
    if (schema.getMultipleOf() != null && (longValue % schema.getMultipleOf()) != 0)
      errors.add(new ValidationError(name, longValue, "number.not.multiple"));

    // Convert the value to the correct integer class
    if (type instanceof Class) {
      // The declared int or Integer type wins. A parameterized or other non-Class type falls back
      // to the runtime class of the value.
      if (Integer.class.isAssignableFrom((Class) type) || type == int.class)
        return new Integer((int) longValue);
      else
        return new Long(longValue);
    } else {
      if (Integer.class.isAssignableFrom(valueType))
        return new Integer((int) longValue);
      else
        return new Long(longValue);
    }
  }

  /**
   * The {@link Number} instance returned should be used, as a {@link Float} or {@link Double} is returned
   * depending on the declared type (or, failing that, the runtime type) of the value.
   * @param name The name of this value, as passed to {@link ValidationError}s
   * @param value The original value to validate
   * @param type The declared type of the value
   * @param schema The schema to validate it against
   * @param errors The list of {@link ValidationError}s to add errors to
   * @return Returns validated and possibly modified {@link Number} instance
   */
  public Number validateNumber(String name, Number value, Type type, NumberType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      value = schema.getDefaultValue();
    }
    if (value == null)
      return value;

    Class<?> valueType = value.getClass();
    // Range checks compare doubles; an exclusive maximum of 1.0 rejects exactly 1.0.
    double doubleValue = value.doubleValue();
    if (schema.getAllowedValues() != null && !schema.getAllowedValues().contains(doubleValue))
      errors.add(new ValidationError(name, doubleValue, "value.not.allowed"));
    if (schema.getMinimum() != null) {
      if (schema.getExclusiveMinimum() && doubleValue <= schema.getMinimum()) {
        errors.add(new ValidationError(name, doubleValue, "number.too.small"));
      } else if (!schema.getExclusiveMinimum() && doubleValue < schema.getMinimum()) {
        errors.add(new ValidationError(name, doubleValue, "number.too.small"));
      }
    }
    if (schema.getMaximum() != null) {
      if (schema.getExclusiveMaximum() && doubleValue >= schema.getMaximum()) {
        errors.add(new ValidationError(name, doubleValue, "number.too.large"));
      } else if (!schema.getExclusiveMaximum() && doubleValue > schema.getMaximum()) {
        errors.add(new ValidationError(name, doubleValue, "number.too.large"));
      }
    }
    if (schema.getMultipleOf() != null
        && new BigDecimal(value.toString()).remainder(BigDecimal.valueOf(schema.getMultipleOf())).signum() != 0)
      errors.add(new ValidationError(name, doubleValue, "number.not.multiple"));

    // Convert the value to the correct floating point class
    if (type instanceof Class) {
      // A declared float or Float keeps single precision; every other declared class gets a
      // Double.
      if (Float.class.isAssignableFrom((Class) type) || type == float.class)
        return new Float((float) doubleValue);
      else
        return new Double(doubleValue);
    } else {
      if (Float.class.isAssignableFrom(valueType))
        return new Float((float) doubleValue);
      else
        return new Double(doubleValue);
    }
  }

  /**
   * Performs no checks; it only replaces a null with the schema's default.
   */
  public Boolean validateBoolean(String name, Boolean value, BooleanType schema, List<ValidationError> errors) {
    if (value == null && schema.getDefaultValue() != null) {
      value = schema.getDefaultValue();
    }
    return value;
  }

  /**
   * Joins a path with a dot: an absent parent and "x" give "x", while parent "a" and "b" give
   * "a.b".
   */
  public static String resolveName(Optional<String> parentName, String childName) {
    if (parentName.isPresent()) {
      return parentName.get()+"."+childName;
    } else {
      return childName;
    }
  }

  /**
   * Returns the single type argument of a parameterized Collection, so List<String> gives String.
   * A raw type, a non-Collection raw type or a wrong argument count throws
   * IllegalArgumentException.
   */
  public static Type getArrayItemType(Type type) {
    Type itemType = null;
    if (type instanceof ParameterizedType) {
      if (!Collection.class.isAssignableFrom((Class) ((ParameterizedType) type).getRawType()))
        throw new IllegalArgumentException("Expected a Type for a Collection class");

      Type[] typeParams = ((ParameterizedType) type).getActualTypeArguments();
      if (typeParams.length != 1)
        throw new IllegalArgumentException("Only expected one type argument for a Collection type");

      itemType = typeParams[0];
    } else {
      throw new IllegalArgumentException("Expected a ParameterizedType for a Collection's type arguments");
    }
    return itemType;
  }

  /**
   * Returns the value type argument, so Map<String,Integer> gives Integer. A key type that is a
   * Class other than String throws, while a type-variable key is accepted.
   */
  public static Type getMapValueType(Type type) {
    if (type instanceof ParameterizedType) {
      if (!Map.class.isAssignableFrom((Class) ((ParameterizedType) type).getRawType()))
        throw new IllegalArgumentException("Expected a Type for a Map class");

      Type[] typeParams = ((ParameterizedType) type).getActualTypeArguments();
      if (typeParams.length != 2)
        throw new IllegalArgumentException("Only expected two type arguments for a Map type");

      if (typeParams[0] instanceof Class && !String.class.isAssignableFrom((Class) typeParams[0]))
        throw new IllegalArgumentException("Expected first type argument to be a String for Map type");

      return typeParams[1];
    } else {
      throw new IllegalArgumentException("Expected a ParameterizedType for a Map's type arguments");
    }
  }
}
