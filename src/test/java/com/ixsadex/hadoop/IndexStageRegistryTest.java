/*
 * Checks that IndexStageRegistry maps each stage's JSON type name to that stage. One test builds
 * the registry through Guice and scans the compiled config classes on disk for every class
 * annotated with JsonTypeName, expecting each one to resolve. The other builds a registry by hand
 * from a set with a fixed order, to check duplicates, untyped stages and missing keys.
 */
package com.ixsadex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.inject.Guice;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.IndexStageLoadingModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

import shaded.org.codehaus.jackson.annotate.JsonTypeName;

public class IndexStageRegistryTest {

    /**
     * The registry keys stages by this annotation. UntypedConfig lacks it and serves as the case
     * to skip.
     */
    @JsonTypeName("test-stage")
    static class TypedConfig extends StageConfig {
        TypedConfig() {
            super(null);
        }
    }

    static class UntypedConfig extends StageConfig {
        UntypedConfig() {
            super(null);
        }
    }

    @Test
    public void everyIndexStageConfigIsFoundByItsType() throws Exception {
        IndexStageRegistry registry = Guice.createInjector(new IndexStageLoadingModule())
                .getInstance(IndexStageRegistry.class);
        // The location StageConfig was loaded from. Files.walk below works only when this is a
        // directory of classes, not a jar.
        Path root = Paths.get(StageConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> configs;
        try (Stream<Path> files = Files.walk(root.resolve("com/ixsadex/apollo/pipeline/index/config"))) {
            // Turns each .class path into a class name: make it relative, drop the 6-character
            // ".class" suffix, and turn slashes into dots. For example,
            // com/ixsadex/apollo/pipeline/index/config/extract/RegexExtractionConfig.class becomes
            // com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig.
            configs = files.map(p -> root.relativize(p).toString())
                    .filter(f -> f.endsWith(".class"))
                    .map(f -> loadClass(f.substring(0, f.length() - 6).replace('/', '.')))
                    .filter(c -> c.isAnnotationPresent(JsonTypeName.class))
                    .collect(Collectors.toList());
        }
        // Guards the scan itself: if the path or the filter found nothing, the loop below would
        // pass without checking anything. The count changes whenever a typed config class is added
        // or removed.
        assertEquals(29, configs.size());
        for (Class<?> config : configs) {
            String type = config.getAnnotation(JsonTypeName.class).value();
            IndexStage stage = registry.getStageByType(type);
            assertNotNull(type, stage);
            assertEquals(type, config, stage.getStageConfigClass());
        }
    }

    @Test
    public void untypedStagesAreSkippedAndTheLastOfOneTypeWins() {
        IndexStage<TypedConfig> first = new IndexStage<>(TypedConfig.class);
        IndexStage<TypedConfig> last = new IndexStage<>(TypedConfig.class);
        // LinkedHashSet keeps the listed order, so "last" really is registered after "first".
        IndexStageRegistry registry = new IndexStageRegistry(new LinkedHashSet<IndexStage<? extends StageConfig>>(
                Arrays.asList(first, new IndexStage<>(UntypedConfig.class), last)));
        // Both stages have the type test-stage. The later one replaces the earlier, and the
        // untyped stage is skipped without error.
        assertSame(last, registry.getStageByType("test-stage"));
        // A null type gives null, not an exception.
        assertNull(registry.getStageByType(null));
        assertNull(registry.getStageByType("no-such-stage"));
    }

    /**
     * Wraps the checked exception so that the lookup can be used inside a stream lambda.
     */
    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
