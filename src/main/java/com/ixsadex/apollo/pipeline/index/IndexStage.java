package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.pipeline.StageConfig;

/**
 * The index stage for one kind of stage config. Processing documents through a stage is done by the
 * index pipeline service; here a stage is known by its config class, whose type name looks it up.
 */
public class IndexStage<T extends StageConfig> {

    private final Class<T> stageConfigClass;

    public IndexStage(Class<T> stageConfigClass) {
        this.stageConfigClass = stageConfigClass;
    }

    public Class<T> getStageConfigClass() {
        return stageConfigClass;
    }
}
