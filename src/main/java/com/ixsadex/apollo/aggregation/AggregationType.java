package com.ixsadex.apollo.aggregation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * {@link AggregationType} describes an aggregation of signals. The input signals are limited by a select query and
 * the signal types, and partitioned into "buckets" by the set of grouping fields.
 * <p/>
 * The following is a sample-configuration for a user activity aggregation:<br/><br/>
 * <code>
 * &nbsp;   AggregationType(<br/>
 * &nbsp;   &nbsp;  id: "cust_agg_user",<br/>
 * &nbsp;   &nbsp;  groupingFields: ["user_query", "user_docid"],<br/>
 * &nbsp;   &nbsp;  selectQuery: "+user_id:[* TO *]"<br/>
 * &nbsp;   &nbsp;  timeRange: "+5MINUTES",<br/>
 * &nbsp;   &nbsp;  outputPipeline: "aggregation_update",<br/>
 * &nbsp;   &nbsp;  aggregator: "cust_agg_user:o"<br/>
 * &nbsp;   &nbsp;  rollupPipeline: "rollup_dummy",<br/>
 * &nbsp;   &nbsp;  rollupAggregator: "cust_agg_user:r",<br/>
 * &nbsp;   )<br/>
 * </code><br/><br/>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregationType implements Serializable {

    public static final String PARAM_CACHE_SIZE = "cacheSize";
    public static final String TIMESTAMP_FIELD = "timestampField";

    /**
     * The unique id of the aggregation.
     */
    public String id;

    /**
     * The grouping fields.
     */
    public List<String> groupingFields;

    /**
     * The signal types to aggregate.
     */
    public List<String> signalTypes;

    /**
     * The Solr select-style query that should be used to limit the input signals for this aggregator.
     */
    public String selectQuery;

    /**
     * The sort string, to be passed as a parameter to Solr.
     */
    public String sort;

    /**
     * The time-range for the aggregations.
     */
    public String timeRange;

    /**
     * The name of the index pipeline used for the aggregated output. Defaults to <code>aggr_default</code>.
     */
    public String outputPipeline;

    /**
     * The roll-up pipeline. Defaults to <code>aggr_rollup</code> when roll-ups are enabled.
     */
    public String rollupPipeline;

    /**
     * The name of the roll-up aggregator. Defaults to the aggregator.
     */
    public String rollupAggregator;

    /**
     * The name of the output collection.
     */
    public String outputCollection;

    /**
     * The name of the aggregator.
     */
    public String aggregator;

    /**
     * Whether results should be removed from the source.
     */
    public boolean sourceRemove;

    /**
     * Whether the aggregation output should be rolled up.
     */
    public boolean outputRollup;

    /**
     * Whether the source should be caught up.
     */
    public boolean sourceCatchup;

    /**
     * List of aggregated fields and their respective functions.
     */
    public List<FunctionSpec> aggregates;

    public Map<String, Object> params;

    @JsonCreator
    public AggregationType(@JsonProperty("id") String id, @JsonProperty("groupingFields") List<String> groupingFields,
                           @JsonProperty("signalTypes") List<String> signalTypes,
                           @JsonProperty("selectQuery") String selectQuery, @JsonProperty("sort") String sort,
                           @JsonProperty("timeRange") String timeRange,
                           @JsonProperty("outputPipeline") String outputPipeline,
                           @JsonProperty("outputCollection") String outputCollection,
                           @JsonProperty("rollupPipeline") String rollupPipeline,
                           @JsonProperty("rollupAggregator") String rollupAggregator,
                           @JsonProperty("aggregator") String aggregator,
                           @JsonProperty("sourceRemove") @DefaultValue("false") boolean sourceRemove,
                           @JsonProperty("sourceCatchup") @DefaultValue("true") Boolean sourceCatchup,
                           @JsonProperty("outputRollup") @DefaultValue("true") Boolean outputRollup,
                           @JsonProperty("aggregates") List<FunctionSpec> aggregates,
                           @JsonProperty("params") Map<String, Object> params) {
        this.id = id;
        this.groupingFields = new LinkedList<>();
        if (groupingFields != null) {
            this.groupingFields.addAll(groupingFields);
        }
        this.signalTypes = new LinkedList<>();
        if (signalTypes != null) {
            this.signalTypes.addAll(signalTypes);
        }
        this.selectQuery = selectQuery;
        this.sort = sort;
        this.timeRange = timeRange;
        this.outputPipeline = outputPipeline;
        this.outputCollection = outputCollection;
        this.aggregator = aggregator;
        this.sourceRemove = sourceRemove;
        this.outputRollup = outputRollup != null ? outputRollup : true;
        this.rollupPipeline = rollupPipeline;
        this.rollupAggregator = rollupAggregator;
        this.sourceCatchup = sourceCatchup != null ? sourceCatchup : true;
        this.params = new HashMap<>();
        if (params != null) {
            this.params.putAll(params);
        }
        this.aggregates = new LinkedList<>();
        if (aggregates != null) {
            this.aggregates.addAll(aggregates);
        }
        if (this.outputPipeline == null) {
            // assign a default output pipeline name
            this.outputPipeline = "aggr_default";
        }
        if (this.rollupAggregator == null) {
            this.rollupAggregator = aggregator;
        }
        if (this.outputRollup && this.rollupPipeline == null) {
            // assign a default rollup pipeline name
            this.rollupPipeline = "aggr_rollup";
        }

    }

    /**
     * Builder method for creating {@link AggregationType}s with a {@link AggregationTypeBuilder}.
     *
     * @return the {@link AggregationTypeBuilder} instance.
     */
    public static AggregationTypeBuilder builder() {
        return new AggregationTypeBuilder();
    }

    // Builder pattern for constructing AggregationTypes
    public static class AggregationTypeBuilder {

        private String id;
        private List<String> groupingFields = new ArrayList<>(2);
        private List<String> signalTypes = new ArrayList<>(1);
        private String selectQuery;
        private String sort;
        private String timeRange;
        private String outputPipeline;
        private String outputCollection;
        private String rollupPipeline;
        private String rollupAggregator;
        private String aggregator;
        private boolean sourceRemove = false;
        private boolean sourceCatchup = true;
        private boolean outputRollup = true;

        private List<FunctionSpec> aggregates = new ArrayList<>(1);
        private Map<String, Object> params = new HashMap<>(1);

        public AggregationTypeBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public AggregationTypeBuilder setGroupingFields(List<String> groupingFields) {
            if (groupingFields != null) {
                this.groupingFields.addAll(groupingFields);
            }
            return this;
        }

        public AggregationTypeBuilder addGroupingField(String groupingField) {
            if (groupingField != null) {
                this.groupingFields.add(groupingField);
            }
            return this;
        }

        public AggregationTypeBuilder setSignalTypes(List<String> signalTypes) {
            if (signalTypes != null) {
                this.signalTypes.addAll(signalTypes);
            }
            return this;
        }

        public AggregationTypeBuilder addSignalType(String eventType) {
            if (eventType != null) {
                this.signalTypes.add(eventType);
            }
            return this;
        }

        public AggregationTypeBuilder setSelectQuery(String selectQuery) {
            this.selectQuery = selectQuery;
            return this;
        }

        public AggregationTypeBuilder setSort(String sort) {
            this.sort = sort;
            return this;
        }

        public AggregationTypeBuilder setTimeRange(String timeRange) {
            this.timeRange = timeRange;
            return this;
        }

        public AggregationTypeBuilder setOutputPipeline(String outputPipeline) {
            this.outputPipeline = outputPipeline;
            return this;
        }

        public AggregationTypeBuilder setOutputCollection(String outputCollection) {
            this.outputCollection = outputCollection;
            return this;
        }

        public AggregationTypeBuilder setRollupPipeline(String rollupPipeline) {
            this.rollupPipeline = rollupPipeline;
            return this;
        }

        public AggregationTypeBuilder setRollupAggregator(String rollupAggregator) {
            this.rollupAggregator = rollupAggregator;
            return this;
        }

        public AggregationTypeBuilder setAggregator(String aggregator) {
            this.aggregator = aggregator;
            return this;
        }

        public AggregationTypeBuilder setSourceRemove(boolean sourceRemove) {
            this.sourceRemove = sourceRemove;
            return this;
        }

        public AggregationTypeBuilder setSourceCatchup(boolean sourceCatchup) {
            this.sourceCatchup = sourceCatchup;
            return this;
        }

        public AggregationTypeBuilder setOutputRollup(boolean outputRollup) {
            this.outputRollup = outputRollup;
            return this;
        }

        public AggregationTypeBuilder setAggregates(List<FunctionSpec> aggregates) {
            if (aggregates != null) {
                this.aggregates.addAll(aggregates);
            }
            return this;
        }

        public AggregationTypeBuilder addAggregate(FunctionSpec aggregate) {
            if (aggregate != null) {
                this.aggregates.add(aggregate);
            }
            return this;

        }

        public AggregationTypeBuilder setParams(Map<String, Object> params) {
            if (params != null) {
                this.params.putAll(params);
            }
            return this;
        }

        public AggregationTypeBuilder addParam(String key, Object value) {
            if (key != null) {
                this.params.put(key, value);
            }
            return this;
        }

        public AggregationType build() {
            return new AggregationType(id, groupingFields, signalTypes, selectQuery,
                                       sort, timeRange, outputPipeline, outputCollection, rollupPipeline,
                                       rollupAggregator, aggregator, sourceRemove, sourceCatchup, outputRollup,
                                       aggregates, params);
        }

    }

    @Override
    public String toString() {
        return "AggregationType [id=" + id +
                ", groupingFields=" + groupingFields +
                ", signalTypes=" + signalTypes +
                ", selectQuery=" + selectQuery +
                ", sort=" + sort +
                ", timeRange=" + timeRange +
                ", outputPipeline=" + outputPipeline +
                ", rollupPipeline=" + rollupPipeline +
                ", rollupAggregator=" + rollupAggregator +
                ", outputCollection=" + outputCollection +
                ", aggregator=" + aggregator +
                ", sourceRemove=" + sourceRemove +
                ", sourceCatchup=" + sourceCatchup +
                ", outputRollup=" + outputRollup +
                ", aggregates=" + aggregates +
                ", params=" + params +
                "]";
    }

    /**
     * Returns the aggregation name, in the form of
     * <code>aggrTypeName@groupingField1-groupingField2-groupingField3</code>
     * @param aggrTypeName the aggregation type name
     * @param aggr the aggregation
     * @return the aggregation name
     */
    public static String getAggregationName(String aggrTypeName, AggregationType aggr) {
        if (aggr == null) return "?";
        StringBuilder sb = new StringBuilder(aggrTypeName + "@");
        if (aggr.groupingFields.isEmpty()) {
            sb.append("_any_");
        }
        for (int i = 0; i < aggr.groupingFields.size(); i++) {
            if (i > 0) {
                sb.append('-');
            }
            sb.append(aggr.groupingFields.get(i));
        }
        return sb.toString();
    }
}
