/*
 * Describes an object schema: named property schemas, required names, count limits, labelled
 * groups of properties, and a rule for extra properties given either as a boolean or as a schema.
 * The with-methods add to insertion-ordered collections, so properties, required names and groups
 * come out in the order they were added. Groups are stored as added and merged by label only when
 * read. The getters return null instead of an empty set or list, matching the base class's
 * convention.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonPropertyOrder({"type", "title", "description", "required", "properties", "additionalProperties", "minProperties", "maxProperties"})
public class ObjectType extends AnyType<Object, ObjectType> {
    protected Integer maxProperties;
    protected Integer minProperties;
    protected Set<String> required = new LinkedHashSet<>();
    protected Map<String, AnyType> properties = new LinkedHashMap<>();
    protected List<PropertyGroup> propertyGroups = new ArrayList<>();
    // The two additional-properties fields are alternatives; at most one may be set when the
    // schema is read.
    protected Boolean additionalPropertiesBoolean;
    protected AnyType additionalPropertiesSchema;

    @Override
    protected ObjectType getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Object;
    }

    /*
     * MARK: Getters
     */

    @JsonProperty("maxProperties")
    public Integer getMaxProperties() {
        return this.maxProperties;
    }

    @JsonProperty("minProperties")
    public Integer getMinProperties() {
        return this.minProperties;
    }

    @JsonProperty("required")
    public Set<String> getRequired() {
        if (required != null && required.size() > 0) {
            return required;
        }

        return null;
    }

    // Merges groups that share a label, keeping labels and fields in first-seen order with repeats
    // dropped. For example, adding ("simple", "a", "b"), then ("advanced", "c"), then ("simple",
    // "b", "d") yields simple [a, b, d] followed by advanced [c]. The stored groups are left
    // unchanged.
    @JsonProperty("propertyGroups")
    public List<PropertyGroup> getPropertyGroups() {
        // map first as group -> [ fields ]
        Map<String,Set<String>> collapsedGroups = new LinkedHashMap<>();
        for (PropertyGroup group : propertyGroups) {
            Set<String> collapsedGroup = collapsedGroups.get(group.getLabel());
            if (collapsedGroup == null) {
                collapsedGroup = new LinkedHashSet<>();
            }
            collapsedGroup.addAll(group.getProperties());
            // Putting an existing key back keeps its original position in the LinkedHashMap, so a
            // label's place is fixed by its first group.
            collapsedGroups.put(group.getLabel(), collapsedGroup);
        }

        // now convert back into array
        List<PropertyGroup> groups = new ArrayList<>(collapsedGroups.size());
        for (String group : collapsedGroups.keySet()) {
            groups.add(new PropertyGroup(group, new ArrayList<>(collapsedGroups.get(group))));
        }

        if (groups.size() > 0) {
            return groups;
        }
        return null;
    }

    @JsonProperty("properties")
    public Map<String, AnyType> getProperties() {
        return properties;
    }

    @JsonProperty("additionalProperties")
    public Object getAdditionalProperties() {
        // Setting both forms is detected only here, when the value is read, and raises
        // IllegalStateException instead of choosing one.
        if (this.additionalPropertiesBoolean != null && this.additionalPropertiesSchema != null) {
            throw new IllegalStateException("Cannot set additionalProperties as a boolean and a schema");
        } else if (this.additionalPropertiesBoolean != null) {
            return this.additionalPropertiesBoolean;
        } else if (this.additionalPropertiesSchema != null) {
            return this.additionalPropertiesSchema;
        }

        return null;
    }

    /*
     * MARK: Setters
     */

    @SuppressWarnings("unchecked")
    public ObjectType withProperty(String key, AnyType schema) {
        // A repeated key replaces the earlier schema but keeps the key's first position in the
        // map.
        this.that.properties.put(key, schema);
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withAdditionalProperties(Boolean additionalProperties) {
        this.that.additionalPropertiesBoolean = additionalProperties;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withAdditionalProperties(AnyType additionalProperties) {
        this.that.additionalPropertiesSchema = additionalProperties;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withMaxProperties(Integer maxProperties) {
        this.that.maxProperties = maxProperties;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withMinProperties(Integer minProperties) {
        this.that.minProperties = minProperties;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withRequired(String... requiredFields) {
        // Adds to the set, so a name given twice appears once.
        for (String field : requiredFields) this.that.required.add(field);
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ObjectType withPropertyGroup(String label, String... fields) {
        // Arrays.asList gives a fixed-size list backed by the varargs array, which PropertyGroup
        // then wraps as read-only.
        PropertyGroup group = new PropertyGroup(label, Arrays.asList(fields));
        this.that.propertyGroups.add(group);
        return this.that;
    }

    public static ObjectType create() {
        return new ObjectType();
    }

    // A label with its ordered field names, serialized as "label" and "properties". Its
    // constructor is package-private, so only code in this package can create one.
    public static class PropertyGroup {
        private final String label;
        private final List<String> fields;

        PropertyGroup(String label, List<String> fields) {
            this.label = label;
            this.fields = Collections.unmodifiableList(fields);
        }

        @JsonProperty("label")
        public String getLabel() {
            return label;
        }

        @JsonProperty("properties")
        public List<String> getProperties() {
            return fields;
        }

    }
}
