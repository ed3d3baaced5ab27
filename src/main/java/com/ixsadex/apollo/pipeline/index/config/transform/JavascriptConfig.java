/*
 * Holds the JavaScript source for a stage that runs it on documents, bound from JSON under the
 * type name javascript-index with the stage id passed to the parent class.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@Schema(type = "javascript-index", title = "JavaScript", description = "This stage allows running arbitrary JavaScript on the documents")
@JsonTypeName("javascript-index")
public class JavascriptConfig extends StageConfig {

    @SchemaProperty(title = "Script Body", required = true,
            hints = {"lengthy", "code", "javascript"})
    private final String script;

    @JsonCreator
    public JavascriptConfig(@JsonProperty("id") String id, @JsonProperty("script") String script) {
        super(id);
        // Stored unchanged with no check, so a missing script property leaves this null.
        this.script = script;
    }

    @JsonProperty("script")
    public String getScript() {
        return script;
    }
}
