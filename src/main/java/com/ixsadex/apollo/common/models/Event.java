package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

  private static final Logger LOG = LoggerFactory.getLogger(Event.class);

  public static final String DOC_ID = "docId";
  public static final String QUERY = "query";
  public static final String FILTER_QUERIES = "filterQueries";
  public static final String WEIGHT = "weight";
  public static final String COUNT = "count";
  public static final String USER_ID = "userId";
  public static final String SESSION_ID = "sessionId";

  public static final String PARAMS = "params";

  public static final String PARAMS_PREFIX = PARAMS +".";

  public static final String CLICK = "click";
  public static final String TITLE = "title";
  public static final String ID = "id";
  public static final String URL = "url";
  public static final String UNKNOWN = "unknown";

  public static final String TYPE = "type";

  public static final String TIMESTAMP = "timestamp";

  public static final String EPOCH = "epoch";



  private static final DateUtils dateUtils = new DateUtils(true, null, null);

   // The unique id of this event
  public final String id;
  /** Epoch, in milliseconds unless otherwise noted.*/
  public final long epoch;
  /** Timestamp, formatted with DateUtils.zonedFormat */
  public final String timestamp;

   // The type of the event.
  public String type;

  public final Map<String, Object> params;


  public Event(String id, Long epoch, String type, Map<String, Object> params) throws RESTError{
    this(id, epoch, null, type, params);
  }

  /**
   * Creates an event from a timestamp; a null timestamp means the current time.
   * @throws RESTError
   */
  public Event(String id, String timestamp, String type, Map<String, Object> params) throws RESTError {
    this(id, null, timestamp, type, params);
  }

  /**
   * If epoch is provided it takes precedence, and a missing or invalid timestamp is generated from it.
   * If epoch is not provided, it is generated from the timestamp, or from the current time if the
   * timestamp is missing too.
   * @throws RESTError if epoch is missing and the timestamp cannot be parsed
   */
  @JsonCreator
  public Event(@JsonProperty(ID) String id, @JsonProperty(EPOCH) Long epoch, @JsonProperty(TIMESTAMP) String timestamp, @JsonProperty(TYPE) String type, @JsonProperty(PARAMS) Map<String, Object> params) throws RESTError {
    if (id == null) {
      id = UUID.randomUUID().toString();
    }
    this.id = id;

    if (epoch != null) {
      this.epoch = epoch;
      if (timestamp == null) {
        this.timestamp = DateUtils.zonedFormat(new DateTime(epoch, DateTimeZone.UTC));
      } else {
        String tmp = null;

        try {
          tmp = DateUtils.zonedFormat(getDateTimeFromTimestamp(timestamp));
        } catch (ParseException e) {
          // epoch takes precedence
          LOG.warn("Invalid timestamp, using epoch time + UTC", e);
          tmp = DateUtils.zonedFormat(new DateTime(epoch, DateTimeZone.UTC));
        }
        this.timestamp = tmp;
      }
    } else {
      try {
        DateTime dt = getDateTimeFromTimestamp(timestamp);
        this.epoch = dt.getMillis();
        this.timestamp = DateUtils.zonedFormat(dt);
      } catch (ParseException e) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse, e.toString());
      }

    }
    this.type = type;
    if (params != null) {
      this.params = new HashMap<String, Object>(params);
    } else {
      this.params = Collections.emptyMap();
    }
  }

  public static final DateTime getDateTimeFromTimestamp(String timestamp) throws ParseException {
    DateTime result = null;
    if (timestamp == null) {
      result = DateTime.now(DateTimeZone.UTC);
    } else {
      // if the timestamp converts to an epoch value, create the DateTime in UTC from it
      long epoch = DateUtils.toEpoch(timestamp, false);
      if (epoch != Long.MIN_VALUE) {
        result = new DateTime(epoch, DateTimeZone.UTC);
      } else {
        result = dateUtils.parse(timestamp);
      }
    }
    return result;
  }

  /**
   * A helper method to create a new event from alternating parameter keys and values.
   */
  public static final Event createEvent(String id, String type, long epoch, Object... params) throws RESTError{
    Map<String, Object> map = new HashMap<String, Object >();
    for (int i = 0; i < params.length; i+=2) {
      map.put(String.valueOf(params[i]), params[i+1]);
    }
    return new Event(id, epoch, type, map);
  }


  public static final Event createEvent(String id, String type, String timestamp, Object... params) throws RESTError{
    Map<String, Object> map = new HashMap<String, Object >();
    for (int i = 0; i < params.length; i+=2) {
      map.put(String.valueOf(params[i]), params[i+1]);
    }
    return new Event(id, timestamp, type, map);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Signal");
    sb.append("{id='").append(id).append('\'');
    sb.append(", epoch=").append(epoch);
    sb.append(", timestamp=").append(timestamp);
    sb.append(", type='").append(type).append('\'');
    sb.append(", params=").append(params);
    sb.append('}');
    return sb.toString();
  }
}
