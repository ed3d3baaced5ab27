/*
 * Configures landing-page suggestions: a query parameter to match on, a maximum number of matches,
 * and a list of rules that pair a keyword and match mode with a URL. As a MatchableStageConfig, it
 * supplies the query parameter and the rule list through the overridden getters. Jackson builds
 * both the outer config and each LandingPageRule through their annotated constructors. The rule
 * list is made read-only or empty at construction, so getRules never returns null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "landing-pages" )
@Annotations.Schema( type= "landing-pages", title = "Landing Pages", description = "Configure landing pages (redirects) for certain search terms. This does "
                                                                                  + "not cause a HTTP 3xx redirect, but simply returns suggested URLs for redirection" )
public class LandingPageStageConfig extends StageConfig implements MatchableStageConfig
{
    @Annotations.SchemaProperty( title = "Query param for matching", defaultValue = "q" )
    private final String queryParam;

    /**
     * The minimum of 1 and the default of 1 are schema annotations only; the constructor stores
     * whatever value arrives, including null.
     */
    @Annotations.SchemaProperty( title = "Maximum matches", defaultValue ="1" )
    @Annotations.IntegerProperty( minimum = 1 )
    private final Integer matchCount;

    @Annotations.SchemaProperty( title = "Landing page rules" )
    private final List<LandingPageRule> rules;

    @JsonCreator
    public LandingPageStageConfig( @JsonProperty( "id" ) String id,
                                   @JsonProperty( "queryParam" ) String queryParam,
                                   @JsonProperty( "matchCount" ) Integer matchCount,
                                   @JsonProperty( "rules" ) List<LandingPageRule> rules )
    {
        super( id );
        this.queryParam = queryParam;
        this.matchCount = matchCount;
        // A supplied list is wrapped read-only. A null list becomes an empty list, so code that
        // loops over the rules needs no null check.
        if ( rules != null )
        {
            this.rules = Collections.unmodifiableList( rules );
        }
        else
        {
            this.rules = Collections.emptyList();
        }
    }

    /**
     * Satisfies MatchableStageConfig; returns null if the JSON gave no queryParam, because the
     * default "q" is not applied here.
     */
    @Override
    @JsonProperty( "queryParam" )
    public String getQueryParam()
    {
        return queryParam;
    }

    @JsonProperty( "matchCount" )
    public Integer getMatchCount()
    {
        return matchCount;
    }

    @Override
    @JsonProperty( "rules" )
    public List<LandingPageRule> getRules()
    {
        return rules;
    }

    /**
     * A single rule: the keyword and match mode go to AbstractMatchableRule, and this class adds
     * only the redirect URL.
     */
    public static class LandingPageRule extends AbstractMatchableRule
    {
        @Annotations.SchemaProperty( title = "Redirect URL", description = "The URL to return for the redirect. For 'regex' "
                                                               + "match types, the URL can contain %s characters which "
                                                               + "will get populated by the regex capture groups", required = true )
        private final String url;

        @JsonCreator
        public LandingPageRule( @JsonProperty( "keyword" ) String keyword, @JsonProperty( "mode" ) MatchStrategy mode, @JsonProperty( "url" ) String url )
        {
            super( keyword, mode );
            this.url = url;
        }

        @JsonProperty( "url" )
        public String getUrl()
        {
            return url;
        }

        /**
         * Reads keyword and mode through the inherited getters, so the string shows whatever the
         * parent class stores.
         */
        @Override
        public String toString()
        {
            return "LandingPageRule{" +
                    "keyword='" + getKeyword() + '\'' +
                    ", mode=" + getStrategy() +
                    ", url='" + getUrl() + '\'' +
                    '}';
        }
    }
}
