/*
 * Configuration for the security-trimming stage, which carries no settings beyond the stage id
 * that Jackson passes to the base class.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * The stage configuration for the security trimming pipeline stage.
 */
@JsonTypeName("security-trimming")
@Annotations.Schema(title = "Security Trimming", description = "Apply connectors security trimming", type = "security-trimming")
public class SecurityTrimmingConfig extends StageConfig {

    /**
     * The id is the only value read from the JSON, and it goes straight to the base class.
     */
    @JsonCreator
    public SecurityTrimmingConfig(@JsonProperty("id") final String id) {
        super(id);
    }
}
