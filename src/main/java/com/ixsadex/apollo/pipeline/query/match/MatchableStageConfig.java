package com.ixsadex.apollo.pipeline.query.match;

import java.util.List;

/**
 * A query stage whose rules are matched against the query parameter it names.
 */
public interface MatchableStageConfig {

    String getQueryParam();

    List<? extends MatchableRule> getRules();
}
