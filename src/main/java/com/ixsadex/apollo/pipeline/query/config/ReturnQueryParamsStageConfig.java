/*
 * Configures a stage that carries no settings of its own beyond the id passed to StageConfig.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "return-queryparams" )
@Annotations.Schema( type = "return-queryparams", title = "Return query params", description = "Return query params as pipeline response" )
public class ReturnQueryParamsStageConfig extends StageConfig
{
    /**
     * The id is the only JSON property read; it is passed straight to the parent.
     */
    @JsonCreator
    public ReturnQueryParamsStageConfig( @JsonProperty( "id" ) String id )
    {
        super( id );
    }
}
