package com.ixsadex.apollo.common.jackson;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Creates the ObjectMapper used across Apollo: the Optional support of {@link ApolloModule} and the
 * mixins of this package.
 */
public class ObjectMapperFactory {

    public static ObjectMapper create() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new ApolloModule());
        addMixIn(mapper, RESTError.class, RESTErrorMixin.class);
        addMixIn(mapper, Throwable.class, ThrowableMixin.class);
        addMixIn(mapper, MultivaluedMap.class, MultivaluedMapMixin.class);
        return mapper;
    }

    private static void addMixIn(ObjectMapper mapper, Class<?> target, Class<?> mixin) {
        mapper.getSerializationConfig().addMixInAnnotations(target, mixin);
        mapper.getDeserializationConfig().addMixInAnnotations(target, mixin);
    }
}
