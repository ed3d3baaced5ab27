/*
 * Configuration for a stage that blocks documents from results. Each rule pairs a keyword and
 * match strategy with a Solr field and the values to block. queryParam names the request parameter
 * whose value the rules are matched against. Implementing MatchableStageConfig lets shared
 * matching code read the query param and rules without knowing the rule type. Rule lists are
 * exposed read-only, and a missing list becomes empty.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("blocks")
@Schema(type = "blocks",
        title = "Block Documents",
        description = "Block results based on document or query"
)
public class BlockStageConfig extends StageConfig implements MatchableStageConfig {

    @SchemaProperty(title = "Query param for matching", defaultValue = "q")
    private final String queryParam;

    @SchemaProperty(title = "Block rules")
    private final List<BlockRule> rules;

    @JsonCreator
    public BlockStageConfig(@JsonProperty("id") String id,
                            @JsonProperty("queryParam") String queryParam,
                            @JsonProperty("rules") List<BlockRule> rules) {
        super(id);
        // The schema default "q" is not applied here, so an absent queryParam stays null.
        this.queryParam = queryParam;
        // Collections.unmodifiableList is a view, not a copy. Callers of getRules cannot change
        // it, but changes to the list passed in still show through. A null list becomes an empty
        // list, so callers can iterate without a null check.
        if (rules != null) {
            this.rules = Collections.unmodifiableList(rules);
        } else {
            this.rules = Collections.emptyList();
        }
    }

    @Override
    @JsonProperty("queryParam")
    public String getQueryParam() {
        return queryParam;
    }

    @Override
    @JsonProperty("rules")
    public List<BlockRule> getRules() {
        return rules;
    }


    /**
     * Keyword and mode are handled by AbstractMatchableRule. The field is stored as given, and its
     * schema default "id" is not applied here.
     */
    public static class BlockRule extends AbstractMatchableRule implements MatchableRule {

        @SchemaProperty(title = "Field", description = "The name of the Solr Field to use for blocks", required = true, defaultValue = "id")
        private final String field;

        @SchemaProperty(title = "Blocks", description = "The documents to block", required = false)
        private final List<String> blocks;

        @JsonCreator
        public BlockRule(@JsonProperty("keyword") String keyword,
                         @JsonProperty("mode") MatchStrategy mode,
                         @JsonProperty("field") String field,
                         @JsonProperty("blocks") List<String> blocks) {
            super(keyword, mode);
            this.field = field;
            // As with the rule list, a null blocks list becomes empty and a non-null one is
            // wrapped read-only.
            if (blocks != null) {
                this.blocks = Collections.unmodifiableList(blocks);
            } else {
                this.blocks = Collections.emptyList();
            }
        }

        @JsonProperty("field")
        public String getField() {
            return field;
        }

        @JsonProperty("blocks")
        public List<String> getBlocks() {
            return blocks;
        }
    }
}
