/*
 * Describes a JSON schema integer whose values are Long; getThis returns this as IntegerType,
 * BaseNumberType's self type.
 */
package com.ixsadex.apollo.pipeline.schema;

public class IntegerType extends BaseNumberType<Long, IntegerType> {

    @Override
    protected IntegerType getThis() {
        return this;
    }

    @Override
    public SchemaTypes getType() {
        return SchemaTypes.Integer;
    }

    public static IntegerType create() {
        return new IntegerType();
    }
}
