/*
 * Immutable configuration, under the JSON type name "camel", that holds an escape route URI and a
 * return route URI next to the stage id. The ESCAPE_URI and RETURN_URI constants supply the schema
 * names, the creator parameters and the getter property names, so each JSON key is defined in one
 * place and the three cannot drift apart.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("camel")
@Schema(type = "camel", title = "Apache Camel Pipeline", description = "This stage allows you to invoke Apache Camel pipelines.")
public class CamelEscapeRouteConfig extends StageConfig {

  private static final String ESCAPE_URI = "escapeUri";
  private static final String RETURN_URI = "returnUri";

  /**
   * The uri format only annotates the schema, and the constructor neither parses nor validates
   * either string, so null or malformed values are stored unchanged.
   */
  @SchemaProperty(title="Escape Route URI", name = ESCAPE_URI)
  @StringProperty(format="uri")
  private final String escapeUri;

  @SchemaProperty(title="Return Route URI", name = RETURN_URI)
  @StringProperty(format="uri")
  private final String returnUri;

  @JsonCreator
  public CamelEscapeRouteConfig(@JsonProperty("id") String id, @JsonProperty(ESCAPE_URI)  String escapeUri,
                                @JsonProperty(RETURN_URI) String returnUri) {
    super(id);
    this.escapeUri = escapeUri;
    this.returnUri = returnUri;
  }

  @JsonProperty(ESCAPE_URI)
  public String getEscapeUri() {
    return escapeUri;
  }

  @JsonProperty(RETURN_URI)
  public String getReturnUri() {
    return returnUri;
  }
}
