/*
 * Configures a logging stage with a single Boolean flag for detailed output, set through the
 * Jackson constructor and read through getDetailed.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "query-logging" )
@Annotations.Schema( type = "query-logging", title = "Logging", description = "This stage simply writes out the query params to the log" )
public class LoggingQueryStageConfig extends StageConfig
{
    @Annotations.SchemaProperty( title = "Detailed Logging", defaultValue = "false" )
    private final Boolean detailed;

    /**
     * The flag is stored as given, so it is null rather than false when the JSON omits it.
     */
    @JsonCreator
    public LoggingQueryStageConfig( @JsonProperty( "id" ) String id, @JsonProperty( "detailed" ) Boolean detailed )
    {
        super( id );
        this.detailed = detailed;
    }

    @JsonProperty( "detailed" )
    public Boolean getDetailed()
    {
        return detailed;
    }
}
