package com.ixsadex.apollo.common.jackson;

import com.google.common.base.Optional;

import java.io.IOException;

import shaded.org.codehaus.jackson.JsonGenerator;
import shaded.org.codehaus.jackson.JsonProcessingException;
import shaded.org.codehaus.jackson.map.JsonSerializer;
import shaded.org.codehaus.jackson.map.SerializerProvider;

/**
 * Small adapter for Optional's: a present value is written as itself, an absent one as null.
 *
 */
public class OptionalSerializer extends JsonSerializer<Optional<?>> {

    @Override
    public void serialize(Optional<?> optional, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        if (optional.isPresent()) {
            serializerProvider.defaultSerializeValue(optional.get(), jsonGenerator);
        } else {
            jsonGenerator.writeNull();
        }
    }
}
