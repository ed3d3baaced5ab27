package com.ixsadex.apollo.common.jackson;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Mixin that serializes Throwables with {@link ThrowableSerializer}.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(using = ThrowableSerializer.class)
public abstract class ThrowableMixin { }
