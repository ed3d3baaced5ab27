/*
 * Describes a stage configuration made of a start Date, an end Date and a nested StageConfig to
 * call, read from and written to JSON through Jackson. The single constructor takes all four
 * values, and the getters expose them under the same property names. Nothing here compares dates
 * or calls the nested stage.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "if-date" )
public class IfDateStageConfig extends StageConfig
{
    /**
     * Each name is used both by the schema annotation and by the JSON property, so a renamed key
     * changes both sides together.
     */
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String STAGE_CONFIG = "stage";

    @Annotations.SchemaProperty( name = START_DATE, title = "Start Date" )
    private final Date startDate;

    @Annotations.SchemaProperty( name = END_DATE, title = "End Date" )
    private final Date endDate;

    @Annotations.SchemaProperty( name = STAGE_CONFIG, title = "Stage to Call" )
    private final StageConfig stageConfig;

    /**
     * Values are stored as given with no checks, so any of the dates or the nested stage may be
     * null when the JSON omits them.
     */
    @JsonCreator
    public IfDateStageConfig( @JsonProperty( "id" ) String id, @JsonProperty( START_DATE ) Date startDate,
                              @JsonProperty( END_DATE ) Date endDate, @JsonProperty( STAGE_CONFIG ) StageConfig stageConfig )
    {
        super( id );
        this.startDate = startDate;
        this.endDate = endDate;
        this.stageConfig = stageConfig;
    }

    @JsonProperty( START_DATE )
    public Date getStartDate()
    {
        return startDate;
    }

    @JsonProperty( END_DATE )
    public Date getEndDate()
    {
        return endDate;
    }

    @JsonProperty( STAGE_CONFIG )
    public StageConfig getStageConfig()
    {
        return stageConfig;
    }
}
