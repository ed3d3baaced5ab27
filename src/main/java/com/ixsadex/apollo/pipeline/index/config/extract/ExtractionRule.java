package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * An extraction rule reads the source fields and writes what it extracts to the target field.
 */
public abstract class ExtractionRule {

  @Annotations.SchemaProperty(title = "Source Fields", required = true)
  public final List<String> source;
  @Annotations.SchemaProperty(title = "Target Field")
  public final String target;

  protected ExtractionRule(List<String> source, String target) {
    if (source != null) {
      this.source = Collections.unmodifiableList(source);
    } else {
      this.source = Collections.emptyList();
    }
    this.target = target;
  }

}
