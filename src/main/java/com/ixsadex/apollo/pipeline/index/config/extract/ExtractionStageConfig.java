package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * A stage that extracts entities from documents with a list of rules.
 */
public abstract class ExtractionStageConfig<R extends ExtractionRule> extends StageConfig {

  protected ExtractionStageConfig(String id) {
    super(id);
  }

  public abstract List<R> getRules();

}
