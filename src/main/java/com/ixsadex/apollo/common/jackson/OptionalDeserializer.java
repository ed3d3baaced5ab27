/*
 * Converts JSON into Guava Optional by handing the wrapped value to the deserializer that
 * ApolloModule looked up for the type parameter. A present value becomes Optional.of of the
 * delegate's result. Jackson asks getNullValue and getEmptyValue for JSON null and empty input,
 * and both return Optional.absent().
 */
package com.ixsadex.apollo.common.jackson;

import com.google.common.base.Optional;

import java.io.IOException;

import shaded.org.codehaus.jackson.JsonParser;
import shaded.org.codehaus.jackson.JsonProcessingException;
import shaded.org.codehaus.jackson.map.DeserializationContext;
import shaded.org.codehaus.jackson.map.JsonDeserializer;
import shaded.org.codehaus.jackson.map.deser.std.StdDeserializer;
import shaded.org.codehaus.jackson.type.JavaType;

/**
 * Small adapter for Optional's.
 *
 */
public class OptionalDeserializer extends StdDeserializer<Optional<?>> {
    private final JsonDeserializer<?> _referenceTypeDeserializer;

    public OptionalDeserializer(JavaType valueType, JsonDeserializer<?> referenceTypeDeserializer) {
        super(valueType);
        _referenceTypeDeserializer = referenceTypeDeserializer;
    }

    @Override
    public Optional<?> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        Object reference = _referenceTypeDeserializer.deserialize(jsonParser, deserializationContext);
        // Optional.of rejects null, so a delegate that returns null makes this throw
        // NullPointerException.
        return Optional.of(reference);
    }

    @Override
    public Optional<?> getNullValue() {
        return Optional.absent();
    }

    @Override
    public Optional<?> getEmptyValue() {
        return Optional.absent();
    }
}
