/*
 * Builds one configured Jackson mapper per call to create. It registers the Optional support
 * module and attaches the mixins for RESTError, Throwable and MultivaluedMap. It then registers as
 * subtypes the stage reference, the index stage configs and the query stage configs, so a pipeline
 * that holds them by their base type can be read back.
 */
package com.ixsadex.apollo.common.jackson;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.index.IndexStageLoadingModule;
import com.ixsadex.apollo.pipeline.query.config.ActiveDirectorySecurityTrimmingConfig;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.query.config.AggregatingQueryConfig;
import com.ixsadex.apollo.pipeline.query.config.BlockStageConfig;
import com.ixsadex.apollo.pipeline.query.config.BoostStageConfig;
import com.ixsadex.apollo.pipeline.query.config.FacetStageConfig;
import com.ixsadex.apollo.pipeline.query.config.IfDateStageConfig;
import com.ixsadex.apollo.pipeline.query.config.JDBCQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.JavascriptQueryConfig;
import com.ixsadex.apollo.pipeline.query.config.LandingPageStageConfig;
import com.ixsadex.apollo.pipeline.query.config.LoggingQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.RecommendationStageConfig;
import com.ixsadex.apollo.pipeline.query.config.ReturnQueryParamsStageConfig;
import com.ixsadex.apollo.pipeline.query.config.RollupRecAggregatorStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;
import com.ixsadex.apollo.pipeline.query.config.SecurityTrimmingConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.pipeline.query.config.UserRecommendationStageConfig;

import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Creates the ObjectMapper used across Apollo: the Optional support of {@link ApolloModule} and the
 * mixins of this package, with the stage config types a {@link com.ixsadex.apollo.pipeline.Pipeline} holds.
 */
public class ObjectMapperFactory {

    /**
     * The query stage config types a pipeline may hold; a config type missing from this list, or
     * from the index list, cannot be read as a registered subtype.
     */
    private static final List<Class<?>> QUERY_STAGE_CONFIG_CLASSES = Arrays.<Class<?>>asList(
            ActiveDirectorySecurityTrimmingConfig.class,
            AdvancedBoostStageConfig.class,
            AggregatingQueryConfig.class,
            BlockStageConfig.class,
            BoostStageConfig.class,
            FacetStageConfig.class,
            IfDateStageConfig.class,
            JDBCQueryStageConfig.class,
            JavascriptQueryConfig.class,
            LandingPageStageConfig.class,
            LoggingQueryStageConfig.class,
            RecommendationStageConfig.class,
            ReturnQueryParamsStageConfig.class,
            RollupRecAggregatorStageConfig.class,
            SearchFieldsConfig.class,
            SecurityTrimmingConfig.class,
            SolrQueryStageConfig.class,
            UserRecommendationStageConfig.class);

    public static ObjectMapper create() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new ApolloModule());
        addMixIn(mapper, RESTError.class, RESTErrorMixin.class);
        addMixIn(mapper, Throwable.class, ThrowableMixin.class);
        addMixIn(mapper, MultivaluedMap.class, MultivaluedMapMixin.class);
        // Registered subtypes let Jackson map the type name found in the JSON of a polymorphic
        // value to its class when reading.
        mapper.registerSubtypes(StageRef.class);
        mapper.registerSubtypes(IndexStageLoadingModule.STAGE_CONFIG_CLASSES.toArray(new Class<?>[0]));
        mapper.registerSubtypes(QUERY_STAGE_CONFIG_CLASSES.toArray(new Class<?>[0]));
        return mapper;
    }

    private static void addMixIn(ObjectMapper mapper, Class<?> target, Class<?> mixin) {
        // The mixin is added to both the serialization and the deserialization configuration, so
        // writing and reading see the same annotations.
        mapper.getSerializationConfig().addMixInAnnotations(target, mixin);
        mapper.getDeserializationConfig().addMixInAnnotations(target, mixin);
    }
}
