package com.ixsadex.apollo.pipeline.query.match;

/**
 * A rule that applies when the query matches its keyword with its strategy.
 */
public interface MatchableRule {

    MatchStrategy getStrategy();

    String getKeyword();
}
