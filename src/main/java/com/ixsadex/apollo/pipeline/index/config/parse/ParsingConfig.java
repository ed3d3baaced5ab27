package com.ixsadex.apollo.pipeline.index.config.parse;

/**
 * A stage that parses the content of one document field.
 */
public interface ParsingConfig {

  String getSourceField();

}
