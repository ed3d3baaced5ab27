/*
 * Captures the query parameters, headers and HTTP method of one incoming request. Parameters are
 * kept twice: initialParams is a read-only view of what arrived, and mutableParams is the working
 * map that every param method reads and changes. This lets stages rewrite parameters while the
 * arrival values stay readable. With field detection off, Jackson writes only headers, params and
 * httpMethod, and create rebuilds an instance from those plus initialParams when present.
 */
package com.ixsadex.apollo.pipeline.query;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.sun.jersey.core.util.UnmodifiableMultivaluedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonAutoDetect;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class Request {
  /**
   * Shared read-only empty map used as initialParams whenever no query params are given.
   */
  @SuppressWarnings("unchecked")
  private static final MultivaluedMap<String, String> EmptyParams = new UnmodifiableMultivaluedMap<>(new MultivaluedMapImpl());
  public final MultivaluedMap<String, String> initialParams;
  @JsonProperty("headers") public final MultivaluedMap<String, String> headers;
  private final String httpMethod;

  private final MultivaluedMap<String, String> mutableParams = new MultivaluedMapImpl();

  public Request(MultivaluedMap<String, String> queryParams,
                 MultivaluedMap<String, String> headers,
                 String httpMethod) {
    if (queryParams != null) {
      this.initialParams = new UnmodifiableMultivaluedMap<>(queryParams);  // not immutable
      // The working parameters start from the same input the view wraps.
      mutableParams.putAll(queryParams);
    } else {
      this.initialParams = EmptyParams;
    }
    if (headers != null) {
      this.headers = new MultivaluedMapImpl(headers);
    } else {
      this.headers = new MultivaluedMapImpl();
    }
    this.httpMethod = httpMethod;
  }


  @JsonCreator
  public static Request create(@JsonProperty("initialParams") MultivaluedMapImpl initialParams,
                               @JsonProperty("headers") MultivaluedMapImpl headers,
                               @JsonProperty("params") MultivaluedMapImpl mutableParams,
                               @JsonProperty("httpMethod") String httpMethod) {
    // The constructor seeds the working params from initialParams, and putAll then replaces any
    // key also present in "params". Example: initialParams {q:[a]} and params {q:[b], rows:[10]}
    // give q=[b] and rows=[10].
    Request request = new Request(initialParams, headers, httpMethod);
    if (mutableParams != null) {
      request.mutableParams.putAll(mutableParams);
    }

    return request;
  }

  public void addParam(String param, String value) {
    mutableParams.add(param, value);
  }

  public void putSingleParam(String param, String value) {
    mutableParams.putSingle(param, value);
  }

  /**
   * Only adds the param value if no other value exists for the param.
   */
  public void putSingleParamIfAbsent(String param, String value) {
    // Only this method locks the map, so the check and the put are one step only with respect to
    // other calls that lock it.
    synchronized (mutableParams) {
      if (!mutableParams.containsKey(param)) {
        mutableParams.putSingle(param, value);
      }
    }
  }

  public void putParams(String param, List<String> values) {
    // Stores a new list holding the values, so later changes to the caller's list don't show here;
    // null values throw.
    mutableParams.put(param, new ArrayList<>(values));
  }

  public void putAll(MultivaluedMap<String, String> params) {
    mutableParams.putAll(params);
  }

  public void clearParams() {
    mutableParams.clear();
  }

  public boolean hasParam(String param) {
    return mutableParams.containsKey(param);
  }

  @JsonIgnore
  public Collection<String> getParam(String param) {
    List<String> params = mutableParams.get(param);
    if (params == null) {
      // A missing param gives an empty list rather than null.
      return Collections.emptyList();
    }
    return Collections.unmodifiableList(params);
  }

  @JsonIgnore
  public String getFirstParam(String param) {
    // Null when the param has no value.
    return mutableParams.getFirst(param);
  }

  public Collection<String> removeParam(String param) {
    return mutableParams.remove(param);
  }

  public String getFirstFieldValue(String param) {
    return mutableParams.getFirst(param);
  }

  @JsonProperty("params")
  public MultivaluedMap<String, String> getParams() {
    // Returns the working map itself, so changes made through it, as QueryRequestAndResponse does,
    // act on this request.
    return mutableParams;
  }

  @JsonProperty("httpMethod")
  public String getHttpMethod() {
    return httpMethod;
  }

}
