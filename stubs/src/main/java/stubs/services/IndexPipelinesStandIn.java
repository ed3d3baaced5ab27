/*
 * STAND-IN, not part of the library: answers the paths of IndexPipelineClientResource in place of Apollo's
 * index-pipelines service. It runs no pipeline: the documents parsed from the request (JSON objects, CSV rows under a
 * header line, raw bytes as content, or the documents sent) are echoed back (none when echo=false). Served by
 * ApolloServiceStandIns.
 */
package stubs.services;

import com.google.common.io.ByteStreams;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.rest.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

@Path("/index-pipelines")
public class IndexPipelinesStandIn implements IndexPipelineClientResource {

    private final ObjectMapper mapper;

    public IndexPipelinesStandIn(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public List<PipelineDocument> indexCsv(String id, String collection, Boolean simulate, Boolean echo, Boolean bufferDocs,
                                           String eventsCollection, String eventsPipelineId, String eventTypes, String stageId,
                                           Boolean skipParsing, RequestParams requestParams, InputStream input) throws IOException {
        List<PipelineDocument> docs = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line != null) {
            String[] header = line.split(",", -1);
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] values = line.split(",", -1);
                PipelineDocument doc = new PipelineDocument();
                for (int i = 0; i < header.length && i < values.length; i++) {
                    if ("id".equals(header[i])) {
                        doc.setId(values[i]);
                    } else {
                        doc.addField(header[i], values[i]);
                    }
                }
                docs.add(doc);
            }
        }
        return echo(echo, docs);
    }

    @Override
    public List<PipelineDocument> indexJson(String id, String collection, Boolean simulate, Boolean echo, Boolean bufferDocs,
                                            String eventsCollection, String eventsPipelineId, String eventTypes, String stageId,
                                            Boolean skipParsing, Boolean autoDetectFormat, RequestParams requestParams,
                                            InputStream input) throws IOException {
        JsonNode tree = mapper.readTree(input);
        List<PipelineDocument> docs = new ArrayList<>();
        for (JsonNode object : tree.isArray() ? tree : Collections.singletonList(tree)) {
            PipelineDocument doc = new PipelineDocument();
            Iterator<Map.Entry<String, JsonNode>> fields = object.getFields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if ("id".equals(field.getKey())) {
                    doc.setId(field.getValue().asText());
                } else if (field.getValue().isArray()) {
                    for (JsonNode value : field.getValue()) {
                        doc.addField(field.getKey(), mapper.treeToValue(value, Object.class));
                    }
                } else {
                    doc.addField(field.getKey(), mapper.treeToValue(field.getValue(), Object.class));
                }
            }
            docs.add(doc);
        }
        return echo(echo, docs);
    }

    @Override
    public List<PipelineDocument> indexBytes(String pipelineId, String collection, Boolean simulate, Boolean echo,
                                             Boolean bufferDocs, String eventsCollection, String eventsPipelineId,
                                             String eventTypes, String stageId, Boolean skipParsing,
                                             RequestParams requestParams, InputStream input) throws IOException {
        PipelineDocument doc = new PipelineDocument();
        doc.setContent(ByteStreams.toByteArray(input));
        return echo(echo, Collections.singletonList(doc));
    }

    @Override
    public List<PipelineDocument> indexPipelineDocument(String id, String collection, Boolean simulate, Boolean echo,
                                                        Boolean bufferDocs, String eventsCollection, String eventsPipelineId,
                                                        String eventTypes, List<PipelineDocument> pipelineDocuments,
                                                        RequestParams requestParams) {
        return echo(echo, pipelineDocuments);
    }

    @Override
    public IndexPipelineDebugResponse debugPipelineDocument(String id, String collection, Boolean simulate, Boolean echo,
                                                            Boolean bufferDocs, String eventsCollection,
                                                            String eventsPipelineId, String eventTypes,
                                                            List<PipelineDocument> pipelineDocuments,
                                                            RequestParams requestParams) {
        StageAndDocs stage = new StageAndDocs();
        stage.stageType = "echo";
        stage.stageId = "echo";
        stage.docs.addAll(pipelineDocuments);
        IndexPipelineDebugResponse response = new IndexPipelineDebugResponse();
        response.stages = new ArrayList<StageConfig>();
        response.output = Collections.singletonList(stage);
        return response;
    }

    private static List<PipelineDocument> echo(Boolean echo, List<PipelineDocument> docs) {
        return echo ? docs : Collections.<PipelineDocument>emptyList();
    }
}
