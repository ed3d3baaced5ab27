package com.ixsadex.apollo.common.jackson;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.map.JsonSerializer;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/** This is used to bypass the serialization of RESTError bits that we mixin other means to import and export
 * 
 */
@JsonIgnoreProperties(value = "stackTrace", ignoreUnknown = true)
@JsonSerialize(using = JsonSerializer.None.class)
public abstract class RESTErrorMixin {

}
