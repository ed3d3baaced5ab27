/*
 * Declares the client-side REST contract of the aggregator service. It covers worker status,
 * listing, running and stopping aggregation jobs per collection, deleting a job's output, and
 * create, read, update and delete of stored aggregation definitions, with JSON in and out. A job
 * is run either by id with no body or from a configuration posted in the body, and both calls
 * return an AggregationStatus. JobList implements Combinable so several job-list results can be
 * merged into one, with a failed call contributing nothing.
 */
package com.ixsadex.apollo.client.resources;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.Combinable;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import shaded.org.codehaus.jackson.annotate.JsonAnyGetter;
import shaded.org.codehaus.jackson.annotate.JsonAnySetter;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.node.ObjectNode;

@ServiceName("aggregator")
@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SignalAggregatorClientResource {
    /**
     * Root GET of the service; the result is three levels of string-keyed maps ending in raw
     * values, with no typed model.
     */
    @GET
    Map<String,Map<String,Map<String,Object>>> getWorkerStatus() throws RESTError;

    /**
     * Stops jobs across every collection; stopJobsForCollection and stopJob narrow the same action
     * to one collection or one job.
     */
    @DELETE
    @Path("jobs")
    void stopAllJobs() throws RESTError;

    /**
     * Besides RESTError this also declares URISyntaxException, so callers must handle both.
     */
    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    JobList listAllJobs() throws RESTError, URISyntaxException;

    /**
     * Runs an aggregation described by the posted JSON body rather than by a stored id. time,
     * rows, sync and spark arrive as raw strings and are null when absent, since none has a
     * default. UriInfo is injected by the JAX-RS runtime and is not something the caller supplies.
     */
    @POST
    @Path("jobs/{collection}")
    AggregationStatus execUndefinedAggregation(@PathParam("collection") String collection, @QueryParam("time") String time, @QueryParam("rows") String rows,
                                               @QueryParam("sync") String sync, @QueryParam("spark") String spark, ObjectNode pipelineConfig, @Context UriInfo uriInfo) throws RESTError;

    @GET
    @Path("jobs/{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> listJobs(@PathParam("collection") String collection) throws RESTError;

    /**
     * Runs the job named by id in the given collection with no request body; the query options are
     * the same four as in execUndefinedAggregation.
     */
    @POST
    @Path("jobs/{collection}/{id}")
    AggregationStatus execDefinedAggregation(@PathParam("collection") String collection, @PathParam("id") String id, @QueryParam("time") String time, @QueryParam("rows") String rows,
                                             @QueryParam("sync") String sync, @QueryParam("spark") String spark, @Context UriInfo uriInfo) throws RESTError;

    @DELETE
    @Path("jobs/{collection}")
    void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError;

    /**
     * Status comes back as an untyped map rather than as an AggregationStatus.
     */
    @GET
    @Path("jobs/{collection}/{id}")
    Map<String,Object> getJobStatus(@PathParam("collection") String collection, @PathParam("id")String id) throws RESTError;

    @DELETE
    @Path("jobs/{collection}/{id}")
    void stopJob(@PathParam("collection") String collection, @PathParam("id")String id) throws RESTError;

    /**
     * Besides the id in the path, a jobId query value can be given; it is null when omitted.
     */
    @DELETE
    @Path("jobs/{collection}/{id}/output")
    void deleteJobOutput(@PathParam("collection") String collection, @PathParam("id")String id, @QueryParam("jobId") String jobId) throws RESTError;

    /**
     * Definitions live under aggregations/, apart from the jobs/ paths that run them. POST carries
     * no id in the path, while the GET, PUT and DELETE below address one definition by id.
     */
    @POST
    @Path("aggregations")
    void postAggregation(AggregationType aggregation) throws RESTError;

    @GET
    @Path("aggregations")
    List<String> listAggregations() throws RESTError;

    @GET
    @Path("aggregations/{id}")
    AggregationType getAggregation(@PathParam("id") String id) throws RESTError;

    @DELETE
    @Path("aggregations/{id}")
    void deleteAggregation(@PathParam("id") String id) throws RESTError;

    @PUT
    @Path("aggregations/{id}")
    void updateAggregation(@PathParam("id") String id, AggregationType aggregation) throws RESTError;

    /**
     * ignoreUnknown lets a response carry keys other than activeJobs without failing
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class JobList implements Combinable<JobList> {
        /**
         * Null when the JSON has no activeJobs; combine, equals and hashCode each handle that
         * case.
         */
        final Map<String, List<String>> activeJobs;

        /**
         * A non-null map is wrapped in a read-only view, so callers of getActiveJobs cannot put or
         * remove keys; the lists inside are not wrapped. A null map is kept as null.
         */
        @JsonCreator
        public JobList(@JsonProperty("activeJobs") Map<String, List<String>> activeJobs) {
            if (activeJobs != null) {
                this.activeJobs = Collections.unmodifiableMap(activeJobs);
            } else {
                this.activeJobs = activeJobs;
            }
        }

        public Map<String, List<String>> getActiveJobs() {
            return activeJobs;
        }

        /**
         * Merges key by key through a list multimap: this object's lists come first, then other's,
         * and duplicates are kept. For example, {c1:[a]} combined with {c1:[b], c2:[c]} gives
         * {c1:[a,b], c2:[c]}.
         */
        @Override
        public JobList combine(JobList other) {
            // If either side has no map, the other side is returned as it is; with both maps null,
            // this is returned.
            if(other == null || other.getActiveJobs() == null)
                return this;
            if(activeJobs == null)
                return other;

            // A key whose list is empty drops out of the result, because the multimap holds no key
            // without values.
            ListMultimap<String, String> combinedList = ArrayListMultimap.create();
            for(Map.Entry<String, List<String>> entry : activeJobs.entrySet()) {
                combinedList.putAll(entry.getKey(), entry.getValue());
            }
            for(Map.Entry<String, List<String>> entry : other.getActiveJobs().entrySet()) {
                combinedList.putAll(entry.getKey(), entry.getValue());
            }
            // Multimaps.asMap exposes the multimap as a map of lists, which the constructor then
            // wraps read-only.
            return new JobList(Multimaps.asMap(combinedList));
        }

        /**
         * A failed call adds nothing to the merge: the current job list is returned unchanged.
         */
        @Override
        public JobList combineError(Throwable t) { return this; }

        @Override
        public String toString() {
            return "JobList{" +
                    "activeJobs=" + activeJobs +
                    '}';
        }

        /**
         * Equality and hashCode depend only on activeJobs; two lists whose maps are both null are
         * equal and hash to 0.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof JobList)) return false;

            JobList jobList = (JobList) o;

            if (activeJobs != null ? !activeJobs.equals(jobList.activeJobs) : jobList.activeJobs != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return activeJobs != null ? activeJobs.hashCode() : 0;
        }
    }

    /**
     * Status of an aggregation run as read from JSON. The named properties map to final fields
     * under their snake_case or upper-case keys, and every other key is collected into
     * additionalProperties.
     */
    public static class AggregationStatus {
        /**
         * Filled by addAdditionalProperty during deserialization with each key the constructor
         * does not name, then written back out flat beside the named keys by the any-getter.
         */
        protected final Map<String, Object> additionalProperties = new HashMap<>();

        private final String state;
        private final String jobId;

        @JsonProperty("aggregation_time_date")
        private final String aggregationTimeDate;
        private final AggregationType aggregation;
        @JsonProperty("output_collection")
        private final String outputCollection;
        @JsonProperty("NOW")
        private final long now;
        @JsonProperty("NOW_date")
        private final String nowDate;
        private final String collection;
        @JsonProperty("aggregation_time")
        private final long aggregationTime;
        @JsonProperty("compound_id")
        private final String compoundId;

        /**
         * Jackson builds instances through this constructor. now and aggregationTime are primitive
         * longs, so a key missing from the JSON arrives as 0.
         */
        @JsonCreator
        public AggregationStatus(@JsonProperty("state") String state,
                                 @JsonProperty("jobId") String jobId,
                                 @JsonProperty("aggregation") AggregationType aggregation,
                                 @JsonProperty("output_collection") String outputCollection,
                                 @JsonProperty("NOW") long now,
                                 @JsonProperty("NOW_date") String nowDate,
                                 @JsonProperty("aggregation_time") long aggregationTime,
                                 @JsonProperty("aggregation_time_date") String aggregationTimeDate,
                                 @JsonProperty("collection") String collection,
                                 @JsonProperty("compound_id") String compoundId)
        {
            super();
            this.state = state;
            this.jobId = jobId;
            this.aggregationTimeDate = aggregationTimeDate;
            this.aggregation = aggregation;
            this.outputCollection = outputCollection;
            this.now = now;
            this.nowDate = nowDate;
            this.collection = collection;
            this.aggregationTime = aggregationTime;
            this.compoundId = compoundId;
        }

        /**
         * Each getter repeats its field's JSON name, so serialization writes the same keys the
         * constructor reads.
         */
        @JsonProperty("state")
        public String getState() {
            return state;
        }

        @JsonProperty("jobId")
        public String getJobId() {
            return jobId;
        }

        @JsonProperty("aggregation_time_date")
        public String getAggregationTimeDate() {
            return aggregationTimeDate;
        }

        @JsonProperty("aggregation")
        public AggregationType getAggregation() {
            return aggregation;
        }

        @JsonProperty("output_collection")
        public String getOutputCollection() {
            return outputCollection;
        }

        @JsonProperty("NOW")
        public long getNow() {
            return now;
        }

        @JsonProperty("NOW_date")
        public String getNowDate() {
            return nowDate;
        }

        @JsonProperty("collection")
        public String getCollection() {
            return collection;
        }

        @JsonProperty("aggregation_time")
        public long getAggregationTime() {
            return aggregationTime;
        }

        @JsonProperty("compound_id")
        public String getCompoundId() {
            return compoundId;
        }

        @JsonAnySetter
        public void addAdditionalProperty(String name, Object value) {
            this.additionalProperties.put(name, value);
        }
        /**
         * Returns the live map, not a copy, so changes made through it show up in equals, hashCode
         * and toString.
         */
        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AggregationStatus)) return false;

            AggregationStatus that = (AggregationStatus) o;

            // Every field takes part, including additionalProperties, so two statuses that differ
            // only in an unrecognized key are not equal.
            if (aggregationTime != that.aggregationTime) return false;
            if (now != that.now) return false;
            if (additionalProperties != null ? !additionalProperties.equals(that.additionalProperties) : that.additionalProperties != null)
                return false;
            if (aggregation != null ? !aggregation.equals(that.aggregation) : that.aggregation != null) return false;
            if (aggregationTimeDate != null ? !aggregationTimeDate.equals(that.aggregationTimeDate) : that.aggregationTimeDate != null)
                return false;
            if (collection != null ? !collection.equals(that.collection) : that.collection != null) return false;
            if (compoundId != null ? !compoundId.equals(that.compoundId) : that.compoundId != null) return false;
            if (jobId != null ? !jobId.equals(that.jobId) : that.jobId != null) return false;
            if (nowDate != null ? !nowDate.equals(that.nowDate) : that.nowDate != null) return false;
            if (outputCollection != null ? !outputCollection.equals(that.outputCollection) : that.outputCollection != null)
                return false;
            if (state != null ? !state.equals(that.state) : that.state != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals, combined by multiplying by 31 at each step, so equal
            // objects get equal hashes.
            int result = additionalProperties != null ? additionalProperties.hashCode() : 0;
            result = 31 * result + (state != null ? state.hashCode() : 0);
            result = 31 * result + (jobId != null ? jobId.hashCode() : 0);
            result = 31 * result + (aggregationTimeDate != null ? aggregationTimeDate.hashCode() : 0);
            result = 31 * result + (aggregation != null ? aggregation.hashCode() : 0);
            result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
            // A long is folded into an int by XORing its high and low 32 bits; for now = 2^32 + 5,
            // now >>> 32 is 1, the XOR is 2^32 + 4, and the int cast keeps 4.
            result = 31 * result + (int) (now ^ (now >>> 32));
            result = 31 * result + (nowDate != null ? nowDate.hashCode() : 0);
            result = 31 * result + (collection != null ? collection.hashCode() : 0);
            result = 31 * result + (int) (aggregationTime ^ (aggregationTime >>> 32));
            result = 31 * result + (compoundId != null ? compoundId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Lists additionalProperties first, then each named field; the text is meant for logs
            // and is not JSON.
            final StringBuilder sb = new StringBuilder("AggregationStatus{");
            sb.append("additionalProperties=").append(additionalProperties);
            sb.append(", state='").append(state).append('\'');
            sb.append(", jobId='").append(jobId).append('\'');
            sb.append(", aggregationTimeDate=").append(aggregationTimeDate);
            sb.append(", aggregation=").append(aggregation);
            sb.append(", outputCollection='").append(outputCollection).append('\'');
            sb.append(", now=").append(now);
            sb.append(", nowDate=").append(nowDate);
            sb.append(", collection='").append(collection).append('\'');
            sb.append(", aggregationTime=").append(aggregationTime);
            sb.append(", compoundId='").append(compoundId).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
