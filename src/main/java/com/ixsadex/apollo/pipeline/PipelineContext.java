/*
 * Holds per-run properties in a concurrent map, plus a metric registry and a Guava event bus, for
 * pipeline stages. Scoped child contexts read through to their parent: lookups fall back up the
 * chain when a local value is missing, getProperties merges parent entries and then local ones,
 * and setSharedProperty writes to the parent. Children share the parent's pipeline id and metric
 * registry but get their own event bus, so events posted in one context do not reach handlers
 * registered in another.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import shaded.org.codehaus.jackson.type.TypeReference;

/**
 * Provides shared, contextual data for pipeline processors within a pipeline.
 * Includes a way to share data between stages and share data outside of the pipeline itself.
 */
public class PipelineContext {

  public static final String COLLECTION_PROPERTY = "collection";
  public static final String HTTP_METHOD = "httpMethod";
  public static final String ASYNC = "async";
  public static final String REQUEST_HANDLER = "requestHandler";
  public static final String EXCLUDE_EXTENSIONS = "exclude_extensions";
  public static final String SIMULATE = "simulate";
  public static final String STAGE_INDEX = "stageIndex";
  public static final String REQUEST_PARAMS = "solrParams";
  public static final String RESPONSE_TRANSFORMER = "responseTransformer";
  public static final String EVENTS_PIPELINE = "eventsPipeline";
  public static final String EVENTS_COLLECTION = "eventsCollection";
  public static final String EVENT_TYPES = "eventTypes";

  public static final String AUTHZ_CONTEXT = "authorizationContext";

  private final Optional<String> pipelineId;
  private final Optional<PipelineContext> parentContext;
  /**
   * A ConcurrentHashMap, so it never holds null keys or values.
   */
  private final Map<String, Object> properties = new ConcurrentHashMap<>();
  private final MetricRegistry metrics;
  private final EventBus bus;

  public PipelineContext() {
    this(null, null, new MetricRegistry());
  }

  public PipelineContext(String pipelineId) {
    this(pipelineId, null, new MetricRegistry());
  }

  private PipelineContext(String pipelineId, PipelineContext parent, MetricRegistry metrics) {
    this.pipelineId = Optional.fromNullable(pipelineId);
    this.parentContext = Optional.fromNullable(parent);
    this.metrics = metrics;
    // Each context, including a scoped one, gets a new bus.
    this.bus = new EventBus();
  }

  /**
   * Registers an event handler with this context's event bus.
   */
  public void registerEventHandler(Object handler) {
    bus.register(handler);
  }

  /**
   * Unregisters an event handler from this context's event bus.
   */
  public void unregisterEventHandler(Object handler) {
    bus.unregister(handler);
  }

  /**
   * Posts an event to this context's event bus.
   */
  public void postEvent(Object event) {
    bus.post(event);
  }

  /**
   * Create a new context for a nested pipeline, sharing this context's pipeline id and metrics.
   */
  public PipelineContext newScopedContext() {
    // The child sees the parent's properties live rather than as a snapshot, because each lookup
    // goes to the parent.
    return new PipelineContext(pipelineId.orNull(), this, metrics);
  }

  /* Metrics */

  /**
   * Retrieves the metrics registry for current pipeline operations.
   */
  public MetricRegistry getMetrics() {
    return metrics;
  }
  public Optional<String> getPipelineId() {
    return pipelineId;
  }

  /**
   * Returns a Map of all accessible properties, including those that are shared with the parent.
   */
  public Map<String, Object> getProperties() {
    Map<String, Object> props = new HashMap<>();
    if (parentContext.isPresent()) {
      // Recursive, so entries from every ancestor are included; local entries are added last and
      // win on duplicate keys.
      props.putAll(parentContext.get().getProperties());
    }
    props.putAll(properties);
    return props;
  }

  public Object removeProperty(String key) {
    // Removes only this context's own entry; a parent value under the same key stays visible
    // through getProperty.
    return properties.remove(key);
  }

  public <T> T removeProperty(String key, T def) {
    Object val = removeProperty(key);
    if (val == null) {
      return def;
    }
    return (T) val;
  }

  public boolean hasProperty(String key) {
    // Checks this context only, unlike getProperty, which also consults the parent.
    return properties.containsKey(key);
  }
  public Object getProperty(String name) {
    Object value = properties.get(name);
    if (value == null && parentContext.isPresent()) {
      // A missing local value falls back to the parent, and so on up the chain.
      value = parentContext.get().getProperty(name);
    }
    return value;
  }
  public <T> T getProperty(String name, T def) {
    Object val = getProperty(name);
    // The default is returned when the key is absent everywhere. The cast is unchecked, so a wrong
    // type shows up only where the caller uses the value.
    if (val == null) {
      return def;
    }
    return (T) val;
  }

  public <T> T getProperty(String name, Class<T> clazz) {
    Object obj = getProperty(name);
    return (T) obj;
  }

  public <T> T getProperty(String name, TypeReference<T> type) {
    Object obj = getProperty(name);
    return castFromTypeReference(obj, type);
  }

  public <T> T getProperty(String name, T def, Class<T> clazz) {
    Object obj = getProperty(name, def);
    return (T) obj;
  }

  public <T> T getProperty(String name, T def, TypeReference<T> type) {
    Object obj = getProperty(name, def);
    return castFromTypeReference(obj, type);
  }

  protected <T> T castFromTypeReference(Object obj, TypeReference<T> type) {
    Type realType = type.getType();
    if (realType instanceof ParameterizedType) {
      // Only the raw class is checked, so a TypeReference<List<String>> accepts any List. A
      // mismatch throws ClassCastException here, and a null value passes through as null.
      return (T) ((Class) ((ParameterizedType)realType).getRawType()).cast(obj);
    }
    else {
      return (T) ( (Class)type.getType() ).cast(obj);
    }
  }

  public void setProperty(String key, Object value) {
    if (key == null || value == null) {
      // A null key or value is silently ignored.
      return;
    }
    properties.put(key, value);
  }

  public void setProperties(Map<String, Object> props) {
    // Unlike setProperty, this does no null filtering, so a null key or value makes the map throw
    // NullPointerException.
    properties.putAll(props);
  }

  public void setSharedProperty(String key, Object value) {
    if (parentContext.isPresent()) {
      // Writes to the immediate parent only, through its setProperty; ancestors above it are not
      // touched.
      parentContext.get().setProperty(key, value);
    } else {
      setProperty(key, value);
    }
  }

  @Override
  public String toString() {
    return "PipelineContext [pipelineId=" + pipelineId + ", properties="
        + properties + ", parentContext=" + parentContext + ", metrics="
        + metrics + "]";
  }

}
