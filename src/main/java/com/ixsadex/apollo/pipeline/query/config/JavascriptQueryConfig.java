/*
 * Configures a stage whose only setting is a script body, stored with the stage id and exposed
 * again as the "script" JSON property. The schema annotation marks the script as required and tags
 * it as JavaScript code.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "javascript-query" )
@Annotations.Schema( type="javascript-query", title = "JavaScript", description = "Manipulate the request using JavaScript" )
public class JavascriptQueryConfig extends StageConfig
{
    @Annotations.SchemaProperty( title = "Script Body", description = "One context variable 'request' is visible to the script",
                     hints = { "lengthy", "code", "javascript" }, required = true )
    private final String script;

    /**
     * Stores the script as given, with no parsing or null check.
     */
    @JsonCreator
    public JavascriptQueryConfig( @JsonProperty( "id" ) String id , @JsonProperty( "script" ) String script )
    {
        super( id );
        this.script = script;
    }

    @JsonProperty( "script" )
    public String getScript()
    {
        return script;
    }
}
