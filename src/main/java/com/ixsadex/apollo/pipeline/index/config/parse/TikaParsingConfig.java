/*
 * Describes a rich-document parsing stage, as a set of flags and a content field name that are
 * public and mutable, plus an optional nested CSV configuration. Jackson enters through the static
 * create method, which turns the raw csvConfig JSON node into a CsvParsingConfig and then calls
 * the full constructor. That constructor turns every missing value into a default. The two
 * deprecated constructors forward to it with fixed values for the settings they do not take.
 * getSourceField reports the content field, so parsing stages can be asked for their source field
 * in the same way.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

@Annotations.Schema(
  type = "tika-parser",
  title = "Apache Tika Parser",
  description = "A stage that uses Apache Tika for parsing rich document formats like PDF, Word, etc."
)
@JsonTypeName("tika-parser")
public class TikaParsingConfig extends StageConfig implements ParsingConfig {
    /**
     * These key names are shared by the schema annotations and the JSON properties of create, so
     * each setting has one name.
     */
    public static final String INCLUDE_IMAGES = "includeImages";
    public static final String FLATTEN_COMPOUND = "flattenCompound";
    public static final String ADD_FAILED_DOCS = "addFailedDocs";
    public static final String ADD_ORIGINAL_CONTENT = "addOriginalContent";
    public static final String CONTENT_FIELD = "contentField";
    public static final String DEFAULT_CONTENT_FIELD = "_raw_content_";
    public static final String RETURN_XML = "returnXml";
    public static final String EXTRACT_HTML_LINKS = "extractHtmlLinks";
    public static final String EXTRACT_OTHER_LINKS = "extractOtherLinks";
    public static final String KEEP_ORIGINAL_STRUCTURE = "keepOriginalStructure";
    public static final String CSV_CONFIG = "csvConfig";
    public static final String CSV_PARSING = "csvParsing";

    @Annotations.SchemaProperty(
      title = "Include images",
      name = TikaParsingConfig.INCLUDE_IMAGES,
      defaultValue = "false"
    )
    public boolean includeImages;

    @Annotations.SchemaProperty(
      title = "Flatten compound documents",
      name = TikaParsingConfig.FLATTEN_COMPOUND,
      defaultValue = "false"
    )
    public boolean flattenCompound;

    @Annotations.SchemaProperty(
      title = "Add failed documents",
      name = TikaParsingConfig.ADD_FAILED_DOCS,
      defaultValue = "false"
    )
    public boolean addFailedDocs;

    @Annotations.SchemaProperty(
      title = "Add original document content (raw bytes)",
      name = TikaParsingConfig.ADD_ORIGINAL_CONTENT,
      defaultValue = "true"
    )
    public boolean addOriginalContent;

    @Annotations.SchemaProperty(
      title = "Field name where content (raw bytes) is expected",
      name = TikaParsingConfig.CONTENT_FIELD,
      defaultValue = "_raw_content_"
    )
    public String contentField;

    @Annotations.SchemaProperty(
      title = "Return parsed content as XML or HTML",
      name = TikaParsingConfig.RETURN_XML,
      defaultValue = "false"
    )
    public boolean returnXml;

    @Annotations.SchemaProperty(
      title = "Return original XML and HTML instead of Tika XML output",
      name = TikaParsingConfig.KEEP_ORIGINAL_STRUCTURE,
      defaultValue = "false"
    )
    public boolean keepOriginalStructure;

    @Annotations.SchemaProperty(
      title = "Extract XHTML links",
      name = TikaParsingConfig.EXTRACT_HTML_LINKS,
      description = "Collect links explicitly declared in document structure (e.g. using HTML tags, bookmarks, etc)",
      defaultValue = "true"
    )
    public boolean extractHtmlLinks;

    @Annotations.SchemaProperty(
      title = "Extract other links",
      name = TikaParsingConfig.EXTRACT_OTHER_LINKS,
      description = "Use regex-based heuristic extractor to collect likely links from plain text content in all fields.",
      defaultValue = "false"
    )
    public boolean extractOtherLinks;

    @Annotations.SchemaProperty(
      title = "Do CSV parsing",
      name = TikaParsingConfig.CSV_PARSING,
      defaultValue = "true"
    )
    public boolean csvParsing;

    @Annotations.SchemaProperty(
      title = "Configuration for the CSV files parser",
      name = TikaParsingConfig.CSV_CONFIG
    )
    public CsvParsingConfig csvConfig;

    /**
     * One mapper shared by every call to create, used only to convert the nested CSV node.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.create();
    /**
     * Takes csvConfig as an untyped node rather than a CsvParsingConfig, so the type property can
     * be added to it before conversion. All other values go straight to the full constructor,
     * where null ones get their defaults.
     */
    @JsonCreator
    public static TikaParsingConfig create(@JsonProperty("id") String id,
                                           @JsonProperty(INCLUDE_IMAGES) Boolean includeImages,
                                           @JsonProperty(FLATTEN_COMPOUND) Boolean flattenCompound,
                                           @JsonProperty(ADD_FAILED_DOCS) Boolean addFailedDocs,
                                           @JsonProperty(ADD_ORIGINAL_CONTENT) Boolean addOriginalContent,
                                           @JsonProperty(CONTENT_FIELD) String contentField,
                                           @JsonProperty(RETURN_XML) Boolean returnXml,
                                           @JsonProperty(KEEP_ORIGINAL_STRUCTURE) Boolean keepOriginalStructure,
                                           @JsonProperty(EXTRACT_HTML_LINKS) Boolean extractHtmlLinks,
                                           @JsonProperty(EXTRACT_OTHER_LINKS) Boolean extractOtherLinks,
                                           @JsonProperty(CSV_PARSING) Boolean csvParsing,
                                           @JsonProperty(CSV_CONFIG) JsonNode csvConfig) {
        CsvParsingConfig csvParsingConfig = null;
        // The node is cast to ObjectNode and stamped with the type name that StageConfig reports
        // for CsvParsingConfig. This changes the caller's node in place, and a csvConfig that is
        // not a JSON object fails the cast. When csvConfig is null, the CSV config stays null.
        if (csvConfig != null) {
            ((ObjectNode)csvConfig).put("type", StageConfig.getType(CsvParsingConfig.class));
            // Converts the stamped node with the shared mapper, so CsvParsingConfig's own creator
            // and defaults apply to the nested settings.
            csvParsingConfig = mapper.convertValue(csvConfig, CsvParsingConfig.class);
        }
        return new TikaParsingConfig(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, returnXml, keepOriginalStructure, extractHtmlLinks, extractOtherLinks, csvParsing, csvParsingConfig);
    }

    /**
     * Maps each null argument to its default: true for addOriginalContent, extractHtmlLinks and
     * csvParsing, and false for every other flag. csvConfig is kept as given and may be null.
     */
    public TikaParsingConfig(String id, Boolean includeImages, Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField, Boolean returnXml, Boolean keepOriginalStructure, Boolean extractHtmlLinks, Boolean extractOtherLinks, Boolean csvParsing, CsvParsingConfig csvConfig) {
        super(id);
        this.includeImages = (includeImages == null) ? false : includeImages.booleanValue();
        this.flattenCompound = (flattenCompound == null) ? false : flattenCompound.booleanValue();
        this.addFailedDocs = (addFailedDocs == null) ? false : addFailedDocs.booleanValue();
        this.addOriginalContent = (addOriginalContent == null) ? true : addOriginalContent.booleanValue();
        // A null content field falls back to _raw_content_, which getSourceField then returns.
        this.contentField = (contentField != null) ? contentField : DEFAULT_CONTENT_FIELD;
        this.returnXml = (returnXml == null) ? false : returnXml.booleanValue();
        this.keepOriginalStructure = (keepOriginalStructure == null) ? false : keepOriginalStructure.booleanValue();
        this.extractHtmlLinks = (extractHtmlLinks == null) ? true : extractHtmlLinks.booleanValue();
        this.extractOtherLinks = (extractOtherLinks == null) ? false : extractOtherLinks.booleanValue();
        this.csvParsing = (csvParsing == null) ? true : csvParsing.booleanValue();
        this.csvConfig = csvConfig;
    }

  /**
   * Forwards with extractOtherLinks set to true, csvParsing set to false and no CSV config. These
   * differ from the defaults that nulls would get, which are false and true.
   */
  @Deprecated
    public TikaParsingConfig(String id, Boolean includeImages, Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField, Boolean returnXml, Boolean keepOriginalStructure, Boolean extractHtmlLinks) {
        this(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, returnXml, keepOriginalStructure, extractHtmlLinks, Boolean.TRUE, Boolean.FALSE, null);
    }

  /**
   * Forwards with both link-extraction flags set to true, csvParsing set to false and no CSV
   * config.
   */
  @Deprecated
    public TikaParsingConfig(String id, Boolean includeImages, Boolean flattenCompound, Boolean addFailedDocs, Boolean addOriginalContent, String contentField, Boolean returnXml, Boolean keepOriginalStructure) {
        this(id, includeImages, flattenCompound, addFailedDocs, addOriginalContent, contentField, returnXml, keepOriginalStructure, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null);
    }

    /**
     * Returns the content field, which after construction is never null unless a caller later
     * assigns null to the public field.
     */
    @Override
    public String getSourceField() {
        return contentField;
    }
}
