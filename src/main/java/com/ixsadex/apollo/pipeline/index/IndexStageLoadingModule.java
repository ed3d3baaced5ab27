/*
 * Registers index stage kinds with Guice by wrapping each config class in STAGE_CONFIG_CLASSES in
 * an IndexStage and adding it to a set binding of IndexStage<? extends StageConfig>. Guice merges
 * the elements from every module that adds to the same set binding into one injected Set. A new
 * stage kind becomes available by adding its config class to the list; nothing else in this module
 * needs to change.
 */
package com.ixsadex.apollo.pipeline.index;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.SetPropertyIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.LookupExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.RegexFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.filter.ShortLengthFilterConfig;
import com.ixsadex.apollo.pipeline.index.config.message.LoggingMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.message.SMTPMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.message.SlackMessageStageConfig;
import com.ixsadex.apollo.pipeline.index.config.nlp.PartOfSpeechStageConfig;
import com.ixsadex.apollo.pipeline.index.config.nlp.SentenceDetectionStageConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.JsonParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.ApolloStageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.CamelEscapeRouteConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.AggregatingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.DateParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FindReplaceConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.HTMLTransformConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.IndexingRPCConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JDBCIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.MultivalueResolverConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.SignalFormatterConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Binds one {@link IndexStage} for each index stage config class into the
 * {@code Set<IndexStage<? extends StageConfig>>} that the stage registry is built from.
 */
public class IndexStageLoadingModule extends AbstractModule {

    /**
     * The config classes, grouped by package into extraction, filtering, messaging, NLP, parsing,
     * routing and transformation stages, plus the logging and set-property stages. Arrays.asList
     * gives a fixed-size list, so adding a class means editing this literal.
     */
    public static final List<Class<? extends StageConfig>> STAGE_CONFIG_CLASSES = Arrays.asList(
            LoggingIndexStageConfig.class,
            SetPropertyIndexStageConfig.class,
            LookupExtractionConfig.class,
            OpenNlpExtractorConfig.class,
            RegexExtractionConfig.class,
            ExclusionListFilterConfig.class,
            RegexFilterConfig.class,
            ShortLengthFilterConfig.class,
            LoggingMessageStageConfig.class,
            SMTPMessageStageConfig.class,
            SlackMessageStageConfig.class,
            PartOfSpeechStageConfig.class,
            SentenceDetectionStageConfig.class,
            CsvParsingConfig.class,
            JsonParsingConfig.class,
            TikaParsingConfig.class,
            ApolloStageConfig.class,
            CamelEscapeRouteConfig.class,
            SolrIndexStageConfig.class,
            AggregatingConfig.class,
            DateParsingConfig.class,
            FieldMappingConfig.class,
            FindReplaceConfig.class,
            HTMLTransformConfig.class,
            IndexingRPCConfig.class,
            JDBCIndexStageConfig.class,
            JavascriptConfig.class,
            MultivalueResolverConfig.class,
            SignalFormatterConfig.class);

    /**
     * Guice calls this when the module is installed. It only declares bindings, and it creates one
     * IndexStage per config class up front.
     */
    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the generic element type, which erasure would
        // drop from a plain class literal. This lets the binding match injection points that ask
        // for Set<IndexStage<? extends StageConfig>>.
        Multibinder<IndexStage<? extends StageConfig>> stages =
                Multibinder.newSetBinder(binder(), new TypeLiteral<IndexStage<? extends StageConfig>>() {});
        for (Class<? extends StageConfig> stageConfigClass : STAGE_CONFIG_CLASSES) {
            // IndexStage does not override equals, so each instance is a distinct set element, and
            // a class listed twice gives two stages for it. toInstance binds this exact object,
            // and every injection of the set shares it.
            stages.addBinding().toInstance(new IndexStage<>(stageConfigClass));
        }
    }
}
