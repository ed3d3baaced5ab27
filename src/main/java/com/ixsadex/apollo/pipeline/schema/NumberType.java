/*
 * Describes a JSON schema number whose values are Double; getThis returns this as NumberType,
 * BaseNumberType's self type.
 */
package com.ixsadex.apollo.pipeline.schema;

public class NumberType extends BaseNumberType<Double, NumberType> {

    @Override
    protected NumberType getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Number;
    }

    public static NumberType create() {
        return new NumberType();
    }
}
