/*
 * Immutable record of one logged Solr search, bound to JSON through Jackson. The creator
 * constructor reads the query parameters, hit count and query time, and the getters write them
 * back under the same property names.
 */
package com.ixsadex.apollo.common.models;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonGetter;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchLogSolrEvent
{
    private final Map<String, String[]> queryParams;
    private final int numFound;
    /**
     * The JSON name is "QTime" with a capital Q, on both read and write.
     */
    private final long qTime;

    @JsonCreator
    public SearchLogSolrEvent(@JsonProperty("queryParams") Map<String, String[]> queryParams, @JsonProperty("numFound") int numFound, @JsonProperty("QTime") long qTime)
            throws IOException
    {
        // A missing or null "queryParams" becomes an empty map, so getQueryParams never returns
        // null. A non-null map is stored as given, without a copy.
        if (queryParams != null) {
            this.queryParams = queryParams;
        }
        else {
            this.queryParams = Collections.emptyMap();
        }
        this.numFound = numFound;
        this.qTime = qTime;
    }

    @JsonGetter("queryParams")
    public Map<String, String[]> getQueryParams()
    {
        return queryParams;
    }

    @JsonGetter("numFound")
    public int getNumFound()
    {
        return numFound;
    }

    @JsonGetter("QTime")
    public long getQTime()
    {
        return qTime;
    }
}
