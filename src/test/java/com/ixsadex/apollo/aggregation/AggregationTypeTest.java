/*
 * Checks the defaults that AggregationType's builder and its JSON reading fill in, and that a
 * built aggregation survives a round trip through the shared ObjectMapper with an equal toString.
 */
package com.ixsadex.apollo.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class AggregationTypeTest {

    private static final ObjectMapper mapper = ObjectMapperFactory.create();

    @Test
    public void builtWithDefaultsAndRoundTripped() throws Exception {
        // A null grouping field is added among the real ones; the expected name below joins only
        // user_query and user_docid.
        AggregationType aggr = AggregationType.builder().setId("user_clicks")
                .addGroupingField("user_query").addGroupingField(null).addGroupingField("user_docid")
                .addSignalType("click").setSelectQuery("+user_id:[* TO *]").setTimeRange("+5MINUTES")
                .setAggregator("click")
                .addAggregate(new FunctionSpec("count", Arrays.asList("count"), "count_i"))
                .addAggregate(new FunctionSpec("sum", null, "weight_d", Collections.<String, Object>singletonMap("round", true)))
                .addParam(AggregationType.PARAM_CACHE_SIZE, 100).build();
        assertEquals("aggr_default", aggr.outputPipeline);
        assertEquals("aggr_rollup", aggr.rollupPipeline);
        assertEquals("click", aggr.rollupAggregator);
        assertTrue(aggr.sourceCatchup);
        // The name is the id, "@", then the grouping fields joined with "-".
        assertEquals("user_clicks@user_query-user_docid", AggregationType.getAggregationName("user_clicks", aggr));

        AggregationType read = mapper.readValue(mapper.writeValueAsString(aggr), AggregationType.class);
        assertEquals(aggr.toString(), read.toString());
        // The sum spec was built with null source fields, yet it reads back with an empty list.
        assertEquals(Collections.emptyList(), read.aggregates.get(1).sourceFields);

        AggregationType noRollup = AggregationType.builder().setOutputRollup(false).setOutputPipeline("out").build();
        assertEquals(null, noRollup.rollupPipeline);
        assertEquals("out", noRollup.outputPipeline);
        // With no grouping fields the name part after "@" is "_any_".
        assertEquals("x@_any_", AggregationType.getAggregationName("x", noRollup));

        // JSON without the other keys still gets sourceCatchup and outputRollup true and the
        // default rollup pipeline.
        AggregationType omitted = mapper.readValue("{\"id\":\"a\",\"aggregator\":\"a\"}", AggregationType.class);
        assertTrue(omitted.sourceCatchup && omitted.outputRollup);
        assertEquals("aggr_rollup", omitted.rollupPipeline);
    }
}
