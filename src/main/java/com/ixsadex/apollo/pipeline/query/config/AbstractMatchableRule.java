/*
 * Holds the keyword and match strategy shared by the block and boost rules in this package. Both
 * are set once through the constructor and read back through the MatchableRule getters. The
 * subclass constructors bind the same JSON names, "keyword" and "mode".
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonProperty;

public abstract class AbstractMatchableRule implements MatchableRule {

    @SchemaProperty(title = "Keyword", description = "Search keywords to match on", required = true)
    private final String keyword;

    @SchemaProperty(title = "Match Strategy", description = "How to match the keywords", required = true, defaultValue = "exact")
    private final MatchStrategy mode;

    protected AbstractMatchableRule(String keyword, MatchStrategy mode) {
        this.keyword = keyword;
        this.mode = mode;
    }

    /**
     * The strategy is written to JSON as "mode", not as "strategy", so a serialized rule can be
     * read back by the subclass creators, which take "mode".
     */
    @Override
    @JsonProperty("mode")
    public MatchStrategy getStrategy() {
        return mode;
    }

    @Override
    @JsonProperty("keyword")
    public String getKeyword() {
        return keyword;
    }
}
