/*
 * Declares the client-side REST contract for running documents through an index pipeline. Four
 * POST methods share the same index path and differ only in the request media type they accept, so
 * JAX-RS picks one by the request's Content-Type: CSV, JSON, any other application or text type,
 * or documents already in pipeline-document or Solr-document form. A fifth method posts pipeline
 * documents to a debug path and gets back stage configurations plus per-stage output, carried by
 * the two nested classes. All five methods share the simulate, echo, buffering and events query
 * options, with simulate false and echo true when the client omits them.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Every method path below is relative to /index-pipelines, so the full index URL takes the form
 * /index-pipelines/{id}/collections/{collection}/index.
 */
@ServiceName("index-pipelines")
@Path("/index-pipelines")
public interface IndexPipelineClientResource extends AbstractPipelineClientResource {

    /**
     * Process CSV records.
     */
    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({ "text/csv" })
    @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
    public List<PipelineDocument> indexCsv(@PathParam("id") String id,
                                           @PathParam("collection") String collection,
                                           @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                           @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                           @QueryParam("bufferDocsForSolr") Boolean bufferDocs,
                                           @QueryParam("eventsCollection") String eventsCollection,
                                           @QueryParam("eventsPipeline") String eventsPipelineId,
                                           @QueryParam("eventTypes") String eventTypes,
                                           @QueryParam("stageId") String stageId,
                                           @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                           @Context RequestParams requestParams,
                                           InputStream input) throws RESTError, IOException;

    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({ MediaType.APPLICATION_JSON, "text/json" })
    @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
    public List<PipelineDocument> indexJson(@PathParam("id") String id,
                                            @PathParam("collection") String collection,
                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                            @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                            @QueryParam("bufferDocsForSolr") Boolean bufferDocs,
                                            @QueryParam("eventsCollection") String eventsCollection,
                                            @QueryParam("eventsPipeline") String eventsPipelineId,
                                            @QueryParam("eventTypes") String eventTypes,
                                            @QueryParam("stageId") String stageId,
                                            @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                            @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
                                            @Context RequestParams requestParams,
                                            InputStream input) throws RESTError, IOException;

    /**
     * Catch-all for any application or text body that no more specific variant claims, such as
     * text/plain; text/csv still goes to indexCsv and JSON to indexJson. The {id} segment binds to
     * a parameter named pipelineId here, but the URL template is the same as in the other
     * variants.
     */
    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({ "application/*", "text/*" })
    @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
    public List<PipelineDocument> indexBytes(@PathParam("id") String pipelineId,
                                            @PathParam("collection") String collection,
                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                            @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                            @QueryParam("bufferDocsForSolr") Boolean bufferDocs,
                                            @QueryParam("eventsCollection") String eventsCollection,
                                            @QueryParam("eventsPipeline") String eventsPipelineId,
                                            @QueryParam("eventTypes") String eventTypes,
                                            @QueryParam("stageId") String stageId,
                                            @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                            @Context RequestParams requestParams,
                                            InputStream input) throws RESTError, IOException;

    /**
     * Takes documents that are already built, deserialized from the body into the list (the only
     * parameter without an annotation), so stageId and skipParsing are not offered.
     * bufferDocsForSolr has no default and is null when left out of the query, here as in every
     * other method.
     */
    @POST
    @Path("{id}/collections/{collection}/index")
    @Consumes({ "application/vnd.ixsadex-document;qs=0.9", "application/vnd.solr-document" })
    @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
    public List<PipelineDocument> indexPipelineDocument(@PathParam("id") String id,
                                                        @PathParam("collection") String collection,
                                                        @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                        @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                                        @QueryParam("bufferDocsForSolr") Boolean bufferDocs,
                                                        @QueryParam("eventsCollection") String eventsCollection,
                                                        @QueryParam("eventsPipeline") String eventsPipelineId,
                                                        @QueryParam("eventTypes") String eventTypes,
                                                        List<PipelineDocument> pipelineDocuments,
                                                        @Context RequestParams requestParams) throws RESTError, IOException;


    /**
     * Same inputs as indexPipelineDocument, but posted to the debug path; instead of the resulting
     * documents it returns stage configurations and per-stage output in an
     * IndexPipelineDebugResponse.
     */
    @POST
    @Path("{id}/collections/{collection}/debug")
    @Consumes({ "application/vnd.ixsadex-document;qs=0.9", "application/vnd.solr-document" })
    @Produces({ "application/vnd.ixsadex-document;qs=0.9", MediaType.APPLICATION_JSON, "application/vnd.solr-document" })
    public IndexPipelineDebugResponse debugPipelineDocument(@PathParam("id") String id,
                                                            @PathParam("collection") String collection,
                                                            @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                            @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                                            @QueryParam("bufferDocsForSolr") Boolean bufferDocs,
                                                            @QueryParam("eventsCollection") String eventsCollection,
                                                            @QueryParam("eventsPipeline") String eventsPipelineId,
                                                            @QueryParam("eventTypes") String eventTypes,
                                                            List<PipelineDocument> pipelineDocuments,
                                                            @Context RequestParams requestParams) throws RESTError, IOException;

    /**
     * NON_EMPTY drops null or empty fields when serializing, so a response with no stages or no
     * output omits that key instead of writing null or an empty array.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public static class IndexPipelineDebugResponse {
        public List<StageConfig> stages;
        /**
         * Each entry pairs a stage's type, id and context with the documents or error recorded for
         * it.
         */
        public List<StageAndDocs> output;
    }

    /**
     * Has no inclusion annotation of its own, so whether its null fields, such as error, appear
     * follows the mapper's default settings rather than the NON_EMPTY rule above.
     */
    public static class StageAndDocs {
        public String stageType;
        public String stageId;
        public Map<String,Object> context;
        public String error;
        /**
         * Starts as an empty list so documents can be added without a null check; an entry with no
         * documents carries an empty list rather than null.
         */
        public List<PipelineDocument> docs = new ArrayList<>();
    }
}
