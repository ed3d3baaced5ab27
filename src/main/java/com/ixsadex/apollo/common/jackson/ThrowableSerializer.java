package com.ixsadex.apollo.common.jackson;

import java.io.IOException;

import shaded.org.codehaus.jackson.JsonGenerator;
import shaded.org.codehaus.jackson.JsonProcessingException;
import shaded.org.codehaus.jackson.map.SerializerProvider;
import shaded.org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * Writes a Throwable as its class, message and cause, leaving out the stack trace. Read back, the
 * "message" is what a Throwable keeps.
 *
 */
public class ThrowableSerializer extends SerializerBase<Throwable> {

    public ThrowableSerializer() {
        super(Throwable.class);
    }

    @Override
    public void serialize(Throwable throwable, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        jsonGenerator.writeStartObject();
        jsonGenerator.writeStringField("class", throwable.getClass().getName());
        jsonGenerator.writeStringField("message", throwable.getMessage());
        if (throwable.getCause() != null) {
            serializerProvider.defaultSerializeField("cause", throwable.getCause(), jsonGenerator);
        }
        jsonGenerator.writeEndObject();
    }
}
