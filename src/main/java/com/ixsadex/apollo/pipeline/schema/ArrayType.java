/*
 * Describes an array schema whose elements follow the item schema returned by getItems, adding
 * minimum and maximum counts and a uniqueness flag to the base builder. Its value type is a
 * collection of T, so defaults and allowed values are whole collections. Instances come from the
 * static factories, each an anonymous subclass that returns the item schema it was given.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.Collection;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public abstract class ArrayType<T> extends AnyType<Collection<T>, ArrayType<T>> {
    protected Integer minItems;
    protected Integer maxItems;
    protected Boolean uniqueItems;

    /*
     * MARK: Getters
     */

    @JsonProperty("items")
    public abstract AnyType<T,?> getItems();

    @JsonProperty("minItems")
    public Integer getMinItems() {
        return this.minItems;
    }

    @JsonProperty("maxItems")
    public Integer getMaxItems() {
        return this.maxItems;
    }

    @JsonProperty("uniqueItems")
    public Boolean getUniqueItems() {
        // Reports the flag only when it is true; false or unset becomes null, so only a true
        // uniqueness constraint is written out.
        if (this.uniqueItems != null && this.uniqueItems == Boolean.TRUE) {
            return Boolean.TRUE;
        }

        return null;
    }

    /*
     * MARK: Setters
     */

    @SuppressWarnings("unchecked")
    public ArrayType<T> withMinItems(Integer minItems) {
        this.that.minItems = minItems;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ArrayType<T> withMaxItems(Integer maxItems) {
        this.that.maxItems = maxItems;
        return this.that;
    }

    @SuppressWarnings("unchecked")
    public ArrayType<T> withUniqueItems(Boolean uniqueItems) {
        this.that.uniqueItems = uniqueItems;
        return this.that;
    }

    /**
     * Anonymous subclasses made by the factories inherit this, so their self reference is the
     * ArrayType itself.
     */
    @Override
    protected ArrayType<T> getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Array;
    }

    /*
     * MARK: Static Constructors
     */

    public static ArrayType<Long> createIntegerArray(IntegerType itemType) {
        return new ArrayType<Long>() {
            public IntegerType getItems() {
                return itemType;
            }
        };
    }

    public static ArrayType<Double> createNumberArray(NumberType itemType) {
        return new ArrayType<Double>() {
            public NumberType getItems() {
                return itemType;
            }
        };
    }

    public static ArrayType<String> createStringArray(StringType itemType) {
        return new ArrayType<String>() {
            public StringType getItems() {
                return itemType;
            }
        };
    }

    public static ArrayType<Object> createObjectArray(ObjectType itemType) {
        return new ArrayType<Object>() {
            public ObjectType getItems() {
                return itemType;
            }
        };
    }

    public static ArrayType<Boolean> createBooleanArray(BooleanType itemType) {
        return new ArrayType<Boolean>() {
            public BooleanType getItems() {
                return itemType;
            }
        };
    }

    /**
     * Nests arrays: the element type is itself a collection, so
     * createArrayArray(createStringArray(s)) describes a list of string lists.
     */
    public static <T> ArrayType<Collection<T>> createArrayArray(ArrayType<T> itemType) {
        return new ArrayType<Collection<T>>() {
            public ArrayType<T> getItems() {
                return itemType;
            }
        };
    }

}
