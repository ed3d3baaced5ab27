/*
 * Describes a CSV parsing stage: which field holds the raw text, how lines, delimiters, quotes and
 * comments are recognised, how headers are found, and how null, empty and whitespace-padded values
 * are treated. Jackson builds an instance through the single creator constructor, and the getters
 * write each setting back under the same key. Instances are immutable; copyWithNewDelimiter is the
 * only way to vary one, and it goes through the same constructor, so the same null defaults apply.
 * The nested HeadersHandling enum reads and writes its values in lower case.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.annotate.JsonValue;

@Annotations.Schema(
  type = "csv-parser",
  title = "CSV Parser",
  description = "This stage parses CSV content from a document field into new documents"
)
@JsonTypeName("csv-parser")
public class CsvParsingConfig extends StageConfig implements ParsingConfig {

  @Annotations.SchemaProperty(
    title = "Source Field",
    description = "The document field where the CSV content should be read from",
    defaultValue = "_raw_content_"
  )
  private final String sourceField;

  @Annotations.SchemaProperty(
    title = "Line Separator",
    defaultValue = "\\n"
  )
  @Annotations.StringProperty(minLength = 1)
  private final String lineSeparator;

  @Annotations.SchemaProperty(
    title = "Delimiter",
    defaultValue = ","
  )
  @Annotations.StringProperty(minLength = 1, maxLength = 1)
  private final String delimiter;

  @Annotations.SchemaProperty(
    title = "Quote character",
    defaultValue = "\""
  )
  @Annotations.StringProperty(maxLength = 1)
  private final String quote;

  @Annotations.SchemaProperty(
    title = "Quote escape",
    defaultValue = "\""
  )
  @Annotations.StringProperty(maxLength = 1)
  private final String quoteEscape;

  /**
   * Left null when absent; the schema default of parse is not applied by the constructor.
   */
  @Annotations.SchemaProperty(
    title = "Headers Handling",
    defaultValue = "parse"
  )
  private final HeadersHandling headersHandling;

  @Annotations.SchemaProperty(
    title = "Set Headers"
  )
  @Annotations.StringProperty
  private final List<String> headers;

  @Annotations.SchemaProperty(
    title = "Comment character",
    defaultValue = "#"
  )
  @Annotations.StringProperty(maxLength = 1)
  private final String comment;

  @Annotations.SchemaProperty(
    title = "Null value",
    defaultValue = "<NULL>"
  )
  private final String nullValue;

  @Annotations.SchemaProperty(
    title = "Empty value",
    defaultValue = "<EMPTY>"
  )
  private final String emptyValue;

  @Annotations.SchemaProperty(
    title = "Ignore leading whitespaces",
    defaultValue = "false"
  )
  private final Boolean ignoreLeadingWhitespaces;

  @Annotations.SchemaProperty(
    title = "Ignore trailing whitespace",
    defaultValue = "false"
  )
  private final Boolean ignoreTrailingWhitespaces;

  @Annotations.SchemaProperty(
    title = "Skip empty lines",
    defaultValue = "true"
  )
  private final Boolean skipEmptyLines;

  /**
   * Only the three Boolean settings and the header list get defaults here. Every String setting
   * and headersHandling is kept as given, so a value left out of the JSON stays null even where
   * the schema declares a default.
   */
  @JsonCreator
  public CsvParsingConfig(@JsonProperty("id") String id,
                          @JsonProperty("sourceField") String sourceField,
                          @JsonProperty("lineSeparator") String lineSeparator,
                          @JsonProperty("delimiter") String delimiter,
                          @JsonProperty("quote") String quote,
                          @JsonProperty("quoteEscape") String quoteEscape,
                          @JsonProperty("headersHandling") HeadersHandling headersHandling,
                          @JsonProperty("headers") List<String> headers,
                          @JsonProperty("comment") String comment,
                          @JsonProperty("nullValue") String nullValue,
                          @JsonProperty("emptyValue") String emptyValue,
                          @JsonProperty("ignoreLeadingWhitespaces") Boolean ignoreLeadingWhitespaces,
                          @JsonProperty("ignoreTrailingWhitespaces") Boolean ignoreTrailingWhitespaces,
                          @JsonProperty("skipEmptyLines") Boolean skipEmptyLines) {
    super(id);
    this.sourceField = sourceField;
    this.lineSeparator = lineSeparator;
    this.delimiter = delimiter;
    this.quote = quote;
    this.quoteEscape = quoteEscape;
    this.headersHandling = headersHandling;
    // A null header list becomes an empty one and a supplied list is wrapped read-only, so
    // getHeaders never returns null.
    if (headers != null) {
      this.headers = Collections.unmodifiableList(headers);
    } else {
      this.headers = Collections.emptyList();
    }
    this.comment = comment;
    this.nullValue = nullValue;
    this.emptyValue = emptyValue;
    // Missing flags fall back to false, false and true, matching the schema defaults. This also
    // keeps the Boolean fields non-null, which the primitive-returning getters below rely on.
    this.ignoreLeadingWhitespaces = ignoreLeadingWhitespaces != null ? ignoreLeadingWhitespaces : false;
    this.ignoreTrailingWhitespaces = ignoreTrailingWhitespaces != null ? ignoreTrailingWhitespaces : false;
    this.skipEmptyLines = skipEmptyLines != null ? skipEmptyLines : true;
  }

  /**
   * Rebuilds the config through the public constructor with only the delimiter swapped. The flags
   * passed back are already non-null, so their values carry over unchanged; the headers list is
   * wrapped again but keeps the same contents. id.orNull() hands the constructor the same nullable
   * form of the id it takes.
   */
  public CsvParsingConfig copyWithNewDelimiter(String delimiter) {
    return new CsvParsingConfig(
      this.id.orNull(), this.sourceField, this.lineSeparator, delimiter, this.quote, this.quoteEscape, this.headersHandling, this.headers, this.comment, this.nullValue, this.emptyValue, this.ignoreLeadingWhitespaces, this.ignoreTrailingWhitespaces, this.skipEmptyLines
    );
  }

  @Override
  @JsonProperty("sourceField")
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("lineSeparator")
  public String getLineSeparator() {
    return lineSeparator;
  }

  @JsonProperty("delimiter")
  public String getDelimiter() {
    return delimiter;
  }

  @JsonProperty("quote")
  public String getQuote() {
    return quote;
  }

  @JsonProperty("quoteEscape")
  public String getQuoteEscape() {
    return quoteEscape;
  }

  @JsonProperty("headersHandling")
  public HeadersHandling getHeadersHandling() {
    return headersHandling;
  }

  @JsonProperty("headers")
  public List<String> getHeaders() {
    return headers;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @JsonProperty("nullValue")
  public String getNullValue() {
    return nullValue;
  }

  @JsonProperty("emptyValue")
  public String getEmptyValue() {
    return emptyValue;
  }

  /**
   * Unboxes the stored Boolean; the constructor's null checks keep this from throwing.
   */
  @JsonProperty("ignoreLeadingWhitespaces")
  public boolean isIgnoreLeadingWhitespaces() {
    return ignoreLeadingWhitespaces;
  }

  @JsonProperty("ignoreTrailingWhitespaces")
  public boolean isIgnoreTrailingWhitespaces() {
    return ignoreTrailingWhitespaces;
  }

  @JsonProperty("skipEmptyLines")
  public boolean isSkipEmptyLines() {
    return skipEmptyLines;
  }

  /**
   * Serialised through toString and read back through create, so the JSON form is always the
   * lower-case name.
   */
  public static enum HeadersHandling {
    DYNAMIC,
    IGNORE,
    PARSE;

    @JsonValue
    @Override
    public String toString() {
      // For example, PARSE is written as parse.
      return super.toString().toLowerCase();
    }

    @JsonCreator
    public static HeadersHandling create(String value) {
      // Reading is case-insensitive: Parse and PARSE both give PARSE. A name that matches no
      // constant makes valueOf throw IllegalArgumentException, and a null value throws on
      // toUpperCase.
      return HeadersHandling.valueOf(value.toUpperCase());
    }
  }
}
