/*
 * Settings, under the JSON type "date-parsing", for a stage that parses date strings in chosen
 * source fields. They cover custom formats, timezone and locale defaults, handling of invalid
 * values, and optional splitting into local and UTC parts. The JSON creator fills in a default for
 * each missing value, copies both lists into its own ArrayLists and rewrites the locale as a
 * canonical language tag. It builds a DateUtils last, from those resolved values. getSourceFields
 * and getDateFormats return the internal lists themselves.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("date-parsing")
@Schema(type = "date-parsing", title= "Date Parser", description = "Convert dates from any arbitrary input format into " +
        "Solr's date format")
public class DateParsingConfig extends StageConfig {

  private static final Logger LOG = LoggerFactory.getLogger(DateParsingConfig.class);

  @SchemaProperty(title = "Require timezone", description = "Accept only formats that explicitly specify the timezone",
          defaultValue = "false")
  private final boolean requireTimezone;

  @SchemaProperty(title = "Ignore invalid", description = "When false invalid date strings will cause the whole " +
          "document to be rejected. When true invalid values are silently discarded", defaultValue = "false")
  private final boolean ignoreInvalid;

  @SchemaProperty(title = "Split local date into parts", description = "Split local date (in the local timezone) " +
          "into parts and store in <part>.local.<sourceField> fields", defaultValue = "false", hints = "advanced")
  private final boolean splitLocal;

  @SchemaProperty(title = "Split UTC date into parts", description = "Split UTC date (in the UTC timezone) into " +
          "parts and store in <part>.utc.<sourceField> fields", defaultValue = "false", hints = "advanced")
  private final boolean splitUTC;

  /**
   * Initialized at declaration, so the field is never null: when sourceFields is absent from the
   * JSON it stays empty, and the 3 is only an initial capacity.
   */
  @SchemaProperty(title = "Source Fields")
  private final List<String> sourceFields = new ArrayList<>(3);

  @SchemaProperty(title = "Date Formats", description = "Custom date formats, or empty for default formats")
  private final List<String> dateFormats = new ArrayList<>(3);

  @JsonProperty("defaultTimezone")
  @SchemaProperty(name = "defaultTimezone", title = "Default timezone", description = "Timezone to assume if one " +
          "is not present in the incoming date")
  private final String defaultTimezone;

  @JsonProperty("defaultLocale")
  @SchemaProperty(name = "defaultLocale", title = "Default locale", description = "Locale to assume if different " +
          "from Locale.ENGLISH. This uses IETF BCP 47 codes.")
  private final String defaultLocale;

  @JsonIgnore
  private final DateUtils dateUtils;

  @JsonCreator
  public DateParsingConfig(@JsonProperty("id") String id,
                           @JsonProperty("sourceFields") List<String> sourceFields,
                           @JsonProperty("dateFormats") List<String> dateFormats,
                           @JsonProperty("requireTimezone") Boolean requireTimezone,
                           @JsonProperty("ignoreInvalid") Boolean ignoreInvalid,
                           @JsonProperty("splitLocal") Boolean splitLocal,
                           @JsonProperty("splitUTC") Boolean splitUTC,
                           @JsonProperty("defaultTimezone") String defaultTimezone,
                           @JsonProperty("defaultLocale") String defaultLocale) {
    super(id);
    // Each missing flag becomes false, which matches the schema defaults.
    this.requireTimezone = requireTimezone != null ? requireTimezone.booleanValue() : false;
    this.ignoreInvalid = ignoreInvalid != null ? ignoreInvalid.booleanValue() : false;
    this.splitLocal = splitLocal != null ? splitLocal.booleanValue() : false;
    this.splitUTC = splitUTC != null ? splitUTC.booleanValue() : false;
    // TimeZone.getTimeZone("UTC").getID() is "UTC", so a config without defaultTimezone reports
    // "UTC". A supplied string is kept as is, without any check that it names a known zone.
    this.defaultTimezone = defaultTimezone != null ? defaultTimezone : TimeZone.getTimeZone("UTC").getID();
    if (sourceFields != null) {
      this.sourceFields.addAll(sourceFields);
    }
    if (dateFormats != null) {
      this.dateFormats.addAll(dateFormats);
    }
    // A supplied tag is parsed and written back in canonical form, so getDefaultLocale can differ
    // from the input. For example "DE-de" becomes "de-DE", and the empty string gives the root
    // locale, written as "und". A missing value yields "en", the tag of Locale.ENGLISH.
    if (defaultLocale != null) { //empty string is a valid tag (locale neutral)
      Locale loc = Locale.forLanguageTag(defaultLocale);
      if (loc != null) {
        this.defaultLocale = loc.toLanguageTag();
      } else {
        this.defaultLocale = Locale.ENGLISH.toLanguageTag();
      }
    } else {
      this.defaultLocale = Locale.ENGLISH.toLanguageTag();
    }
    // Built after every field is resolved, so it receives the defaulted timezone, locale and flag.
    // It also receives this.dateFormats, which is never null, rather than the argument, which may
    // be null.
    this.dateUtils = new DateUtils(this.requireTimezone, this.dateFormats, this.defaultLocale, this.defaultTimezone);
  }

  public boolean isIgnoreInvalid() {
    return ignoreInvalid;
  }

  public boolean isRequireTimezone() {
    return requireTimezone;
  }

  public boolean isSplitLocal() {
    return splitLocal;
  }

  public boolean isSplitUTC() {
    return splitUTC;
  }

  public List<String> getSourceFields() {
    return sourceFields;
  }

  public List<String> getDateFormats() {
    return dateFormats;
  }

  public String getDefaultTimezone() {
    return defaultTimezone;
  }

  public String getDefaultLocale() {
    return defaultLocale;
  }

  /**
   * Never serialized, so a config read back from JSON rebuilds it in the constructor from the
   * other properties.
   */
  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }
}
