/*
 * Jackson module that teaches an ObjectMapper to read and write Guava Optional values. Once the
 * module is registered, setupModule installs one deserializer lookup and one serializer lookup.
 * Each checks whether the requested raw type is Optional or a subtype. If so, it returns an
 * OptionalDeserializer wrapped around the deserializer for the type parameter, or an
 * OptionalSerializer. Any other type falls through to the Base implementations, which return null
 * so that Jackson uses its default handling.
 */
package com.ixsadex.apollo.common.jackson;

import com.google.common.base.Optional;

import shaded.org.codehaus.jackson.Version;
import shaded.org.codehaus.jackson.map.BeanDescription;
import shaded.org.codehaus.jackson.map.BeanProperty;
import shaded.org.codehaus.jackson.map.DeserializationConfig;
import shaded.org.codehaus.jackson.map.DeserializerProvider;
import shaded.org.codehaus.jackson.map.Deserializers;
import shaded.org.codehaus.jackson.map.JsonDeserializer;
import shaded.org.codehaus.jackson.map.JsonMappingException;
import shaded.org.codehaus.jackson.map.JsonSerializer;
import shaded.org.codehaus.jackson.map.Module;
import shaded.org.codehaus.jackson.map.SerializationConfig;
import shaded.org.codehaus.jackson.map.Serializers;
import shaded.org.codehaus.jackson.type.JavaType;

public class ApolloModule extends Module {

    @Override
    public String getModuleName() {
        return "ApolloJackson";
    }

    @Override
    public Version version() {
        return new Version(0,1,0,"");
    }

    @Override
    public void setupModule(Module.SetupContext setupContext) {
        setupContext.addDeserializers(new ApolloDeserializers());
        setupContext.addSerializers(new ApolloSerializers());
    }

    public static class ApolloDeserializers extends Deserializers.Base {

        @Override
        public JsonDeserializer<?> findBeanDeserializer(JavaType type,
                DeserializationConfig config, DeserializerProvider provider,
                BeanDescription beanDesc, BeanProperty property) throws JsonMappingException {
            Class<?> raw = type.getRawClass();
            if (Optional.class.isAssignableFrom(raw)) {
                // The first type parameter is the wrapped type, e.g. String for Optional<String>.
                JavaType referenceType = type.containedType(0);
                // findTypedValueDeserializer also applies any polymorphic type handling configured
                // for the wrapped type.
                return new OptionalDeserializer(type,
                        provider.findTypedValueDeserializer(config, referenceType, property));
            }
            return super.findBeanDeserializer(type, config, provider, beanDesc, property);
        }
    }

    public static class ApolloSerializers extends Serializers.Base {

        @Override
        public JsonSerializer<?> findSerializer(SerializationConfig config, JavaType type,
                BeanDescription beanDesc, BeanProperty property) {
            Class<?> raw = type.getRawClass();
            if (Optional.class.isAssignableFrom(raw)) {
                // A new serializer instance is handed out on every lookup that matches Optional.
                return new OptionalSerializer();
            }

            return super.findSerializer(config, type, beanDesc, property);
        }
    }

}
