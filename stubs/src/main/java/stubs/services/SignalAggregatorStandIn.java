/*
 * STAND-IN, not part of the library: answers the paths of SignalAggregatorClientResource in place of Apollo's
 * signal-aggregator service. It aggregates nothing: aggregations are kept in a map, a job is the id of an aggregation
 * started on a collection and is listed until stopped, and an unknown aggregation or job is answered with a 404
 * RESTError. Served by ApolloServiceStandIns.
 */
package stubs.services;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ObjectNode;

@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SignalAggregatorStandIn implements SignalAggregatorClientResource {

    public static final ErrorType NOT_FOUND = new ErrorType("aggregator", 404, "Not found");

    private final ObjectMapper mapper;
    private final String worker;
    private final Map<String, AggregationType> aggregations = new TreeMap<>();
    private final Map<String, List<String>> jobs = new TreeMap<>();

    public SignalAggregatorStandIn(ObjectMapper mapper, String worker) {
        this.mapper = mapper;
        this.worker = worker;
    }

    @Override
    public synchronized Map<String, Map<String, Map<String, Object>>> getWorkerStatus() {
        Map<String, Map<String, Object>> collections = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : jobs.entrySet()) {
            Map<String, Object> states = new HashMap<>();
            for (String id : entry.getValue()) {
                states.put(id, "running");
            }
            collections.put(entry.getKey(), states);
        }
        Map<String, Map<String, Map<String, Object>>> status = new HashMap<>();
        status.put(worker, collections);
        return status;
    }

    @Override
    public synchronized void stopAllJobs() {
        jobs.clear();
    }

    @Override
    public synchronized JobList listAllJobs() {
        Map<String, List<String>> copy = new TreeMap<>();
        for (Map.Entry<String, List<String>> entry : jobs.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return new JobList(copy);
    }

    @Override
    public synchronized AggregationStatus execUndefinedAggregation(String collection, String time, String rows, String sync,
                                                                   String spark, ObjectNode pipelineConfig, UriInfo uriInfo) throws RESTError {
        AggregationType aggregation;
        try {
            aggregation = mapper.readValue(pipelineConfig, AggregationType.class);
        } catch (IOException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping, "Not an aggregation: " + pipelineConfig, e);
        }
        return start(collection, aggregation);
    }

    @Override
    public synchronized List<String> listJobs(String collection) {
        List<String> ids = jobs.get(collection);
        return ids == null ? new ArrayList<String>() : new ArrayList<>(ids);
    }

    @Override
    public synchronized AggregationStatus execDefinedAggregation(String collection, String id, String time, String rows,
                                                                 String sync, String spark, UriInfo uriInfo) throws RESTError {
        return start(collection, getAggregation(id));
    }

    @Override
    public synchronized void stopJobsForCollection(String collection) {
        jobs.remove(collection);
    }

    @Override
    public synchronized Map<String, Object> getJobStatus(String collection, String id) throws RESTError {
        checkJob(collection, id);
        Map<String, Object> status = new HashMap<>();
        status.put("state", "running");
        status.put("collection", collection);
        status.put("id", id);
        return status;
    }

    @Override
    public synchronized void stopJob(String collection, String id) throws RESTError {
        checkJob(collection, id);
        jobs.get(collection).remove(id);
    }

    @Override
    public synchronized void deleteJobOutput(String collection, String id, String jobId) throws RESTError {
        checkJob(collection, id);
    }

    @Override
    public synchronized void postAggregation(AggregationType aggregation) {
        aggregations.put(aggregation.id, aggregation);
    }

    @Override
    public synchronized List<String> listAggregations() {
        return new ArrayList<>(aggregations.keySet());
    }

    @Override
    public synchronized AggregationType getAggregation(String id) throws RESTError {
        AggregationType aggregation = aggregations.get(id);
        if (aggregation == null) {
            throw new RESTError(Response.Status.NOT_FOUND, NOT_FOUND, "No aggregation '" + id + "'");
        }
        return aggregation;
    }

    @Override
    public synchronized void deleteAggregation(String id) throws RESTError {
        getAggregation(id);
        aggregations.remove(id);
    }

    @Override
    public synchronized void updateAggregation(String id, AggregationType aggregation) throws RESTError {
        getAggregation(id);
        aggregations.put(id, aggregation);
    }

    private AggregationStatus start(String collection, AggregationType aggregation) {
        List<String> ids = jobs.get(collection);
        if (ids == null) {
            ids = new ArrayList<>();
            jobs.put(collection, ids);
        }
        if (!ids.contains(aggregation.id)) {
            ids.add(aggregation.id);
        }
        long now = System.currentTimeMillis();
        String jobId = collection + ":" + aggregation.id;
        return new AggregationStatus("running", jobId, aggregation, aggregation.outputCollection, now, null, now, null,
                collection, jobId);
    }

    private void checkJob(String collection, String id) throws RESTError {
        List<String> ids = jobs.get(collection);
        if (ids == null || !ids.contains(id)) {
            throw new RESTError(Response.Status.NOT_FOUND, NOT_FOUND, "No job '" + id + "' on collection '" + collection + "'");
        }
    }
}
