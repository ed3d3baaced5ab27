/*
 * Collects every injected IndexStage into a lookup keyed by the type name that StageConfig derives
 * from each stage's config class, so a stage can be found from a type string.
 */
package com.ixsadex.hadoop;

import com.google.inject.Inject;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class IndexStageRegistry {
    private final static Logger log = LoggerFactory.getLogger(IndexStageRegistry.class);
    private final Map<String, IndexStage> stages;

    @Inject
    public IndexStageRegistry(Set<IndexStage<? extends StageConfig>> stages) {
        this.stages = new HashMap<>(stages.size());
        for (IndexStage stage : stages) {
            // Stages whose type is null are skipped with a warning; when two stages share a type,
            // the one iterated last replaces the earlier.
            final String t = StageConfig.getType(stage.getStageConfigClass());
            if (t != null) {
                this.stages.put(t, stage);
                log.debug("Loading stage for type: " + t);
            } else {
                log.warn("Not type found for: " + stage.getStageConfigClass());
            }
        }
    }

    /**
     * Returns null for an unknown or skipped type.
     */
    public IndexStage getStageByType(String stageType) {
        return stages.get(stageType);
    }
}
