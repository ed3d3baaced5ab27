/*
 * Base for message service configurations that Jackson serializes polymorphically. It writes the
 * subtype's JsonTypeName value in a property named type and omits null or empty values. Each
 * instance records that type name as messageType at construction, looked up for its runtime class
 * through a shared static cache.
 */
package com.ixsadex.apollo.common.models;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeInfo;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSerialize(include= JsonSerialize.Inclusion.NON_EMPTY)
public abstract class MessageServiceConfiguration {

    private static transient Logger log = LoggerFactory.getLogger(MessageServiceConfiguration.class);

    @Annotations.SchemaProperty(title = "Service Type", description = "Identifies the type of message this configuration handles", hints = {"hidden", "readonly"})
    @Annotations.StringProperty(minLength = 1)
    protected String serviceType;

    /**
     * Null when the concrete class has no JsonTypeName annotation or the lookup fails.
     */
    protected final String messageType;

    protected MessageServiceConfiguration(String serviceType) {
        this.serviceType = serviceType;
        // getClass gives the concrete subclass, so the annotation is read from the subclass, not
        // from this abstract base.
        messageType = getMessageTypeInfo(this.getClass());
    }

    @JsonProperty("serviceType")
    public String getServiceType() {
        return serviceType;
    }

    @JsonProperty("serviceType")
    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * For a class without JsonTypeName the loader returns null, which a Guava LoadingCache rejects
     * with InvalidCacheLoadException. That is caught and logged, the method returns null, and
     * since nothing was cached the class is looked up again on the next call.
     */
    public static String getMessageTypeInfo(Class<? extends MessageServiceConfiguration> configClass) {
        try {
            return cache.get(configClass);
        } catch (ExecutionException e) {
            log.error("Error getting type for StageConfig class " + configClass.getCanonicalName() + ": ", e);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            log.error("Error getting type for StageConfig: ", e);
        }
        return null;
    }

    /**
     * Bounded to 200 classes; an evicted entry is reloaded from the annotation when it is asked
     * for again.
     */
    private static LoadingCache<Class<? extends MessageServiceConfiguration>, String> cache = CacheBuilder.newBuilder()
            .maximumSize(200)
            .build(new CacheLoader<Class<? extends MessageServiceConfiguration>, String>() {
                @Override
                public String load(Class<? extends MessageServiceConfiguration> key) throws Exception {
                    JsonTypeName typeName = key.getAnnotation(JsonTypeName.class);
                    if (typeName != null)
                        return typeName.value();
                    return null;
                }
            });
}
