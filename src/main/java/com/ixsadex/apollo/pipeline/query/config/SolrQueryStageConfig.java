/*
 * Holds the settings of the solr-query stage: the request handlers allowed for queries and the
 * HTTP method to use. The constructor replaces a missing list with an empty one and a missing
 * method with POST. Both getters therefore return non-null values unless the setter is later given
 * null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("solr-query")
@Annotations.Schema(
        title = "Query Solr",
        description = "Sends the request to Solr",
        type = "solr-query")
public class SolrQueryStageConfig extends StageConfig {
    /**
     * Shared by the schema annotation and the JSON property annotations, so the schema field and
     * the serialized key carry the same name.
     */
    public static final String ALLOWED_REQUEST_HANDLERS = "allowedRequestHandlers";
    @Annotations.SchemaProperty(title = "Configure request handlers allowed for queries", name = ALLOWED_REQUEST_HANDLERS)
    @Annotations.ArrayProperty(minItems = 0)
    private List<String> allowedRequestHandlers;

    public static final String HTTP_METHOD = "httpMethod";
    @Annotations.SchemaProperty(title = "HTTP Method", description = "HTTP method for querying Solr", name = HTTP_METHOD, defaultValue = "POST")
    @Annotations.StringProperty(allowedValues = {"POST", "GET"})
    private final String httpMethod;

    @JsonCreator
    public SolrQueryStageConfig(
            @JsonProperty("id") final String id,
            @JsonProperty(ALLOWED_REQUEST_HANDLERS) final List<String> allowedRequestHandlers,
            @JsonProperty(HTTP_METHOD) final String httpMethod) {
        super(id);

        if (allowedRequestHandlers != null) {
            this.allowedRequestHandlers = Collections.unmodifiableList(allowedRequestHandlers);
        } else {
            this.allowedRequestHandlers = Collections.emptyList();
        }

        // Only null is replaced; a non-null value is stored without comparing it against the
        // schema's allowed POST and GET.
        this.httpMethod = httpMethod != null ? httpMethod : "POST";
    }

    public SolrQueryStageConfig(String id, List<String> allowedRequestHandlers) {
        this(id, allowedRequestHandlers, "POST");
    }

    @JsonProperty(ALLOWED_REQUEST_HANDLERS)
    public List<String> getAllowedRequestHandlers() {
        return allowedRequestHandlers;
    }

    /**
     * Stores the list exactly as passed, without the read-only wrapping or the null-to-empty
     * substitution done in the constructor.
     */
    public void setAllowedRequestHandlers(List<String> allowedRequestHandlers) {
        this.allowedRequestHandlers = allowedRequestHandlers;
    }

    @JsonProperty(HTTP_METHOD)
    public String getHttpMethod() {
        return httpMethod;
    }
}
