/*
 * Round-trips pipeline documents, commands, pipelines and stage configs through the shared mapper.
 * Stages are polymorphic: each JSON object carries a type property that picks the StageConfig
 * subclass. The helpers therefore read through the base type and cast to whatever the caller
 * assigns. The tests check that values survive unchanged, that stage configs built from a bare
 * type get their default settings, and that an unknown type fails mapping.
 */
package com.ixsadex.apollo.common.jackson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageRef;
import com.ixsadex.apollo.pipeline.index.config.LoggingIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FindListReplaceRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FindReplaceConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JDBCIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollo.pipeline.query.config.RecommendationStageConfig;
import com.ixsadex.apollo.pipeline.query.config.RollupRecAggregatorStageConfig;
import com.ixsadex.apollo.pipeline.query.config.UserRecommendationStageConfig;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.JsonMappingException;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperFactoryTest {
    private final ObjectMapper mapper = ObjectMapperFactory.create();

    @Test
    public void documentsAndCommandsRoundTrip() throws Exception {
        PipelineDocument doc = new PipelineDocument("doc-1");
        doc.addField("title", "a").addField("title", "b").addField("count", 3).addMetadata("lang", "en");
        Annotation annotation = new Annotation();
        annotation.setType("person");
        annotation.setEnd(5);
        annotation.addFeatures(Collections.singletonMap("k", "v"));
        doc.addField("body", "Alice", Arrays.asList(annotation));

        String json = mapper.writeValueAsString(doc);
        // Four entries: the two title values count as separate entries, plus count and body; the
        // lang metadata is not among them.
        assertEquals(4, mapper.readTree(json).get("fields").size());
        assertEquals(doc, mapper.readValue(json, PipelineDocument.class));

        for (PipelineDocument cmd : Arrays.asList(PipelineDocument.newDelete("doc-1", true),
                PipelineDocument.newCommit(), PipelineDocument.newDeleteByQuery("id:doc-*", false))) {
            assertEquals(cmd, mapper.readValue(mapper.writeValueAsString(cmd), PipelineDocument.class));
        }
        // A delete made with true comes back with a commit command after the delete.
        PipelineDocument delete = mapper.readValue(mapper.writeValueAsString(PipelineDocument.newDelete("x", true)), PipelineDocument.class);
        assertEquals(Arrays.asList(Command.COMMAND_DELETE, Command.COMMAND_COMMIT), delete.getCommands());
    }

    @Test
    public void pipelineWithTypedStagesAndRefRoundTrips() throws Exception {
        // The second stage is built with a null id, and the third refers to a shared stage by name
        // and carries its own parameters.
        Pipeline pipeline = new Pipeline("pipe", Arrays.asList(
                new LoggingIndexStageConfig("log", true),
                new JavascriptConfig(null, "doc.addField('a', 1);"),
                new StageRef("shared-stage", Collections.<String, Object>singletonMap("p", 1), false)));

        JsonNode json = mapper.valueToTree(pipeline);
        Pipeline read = mapper.readValue(json, Pipeline.class);

        assertEquals(pipeline, read);
        // Writing the read pipeline again gives the same tree, so reading neither drops nor adds
        // properties.
        assertEquals(json, mapper.valueToTree(read));
        assertEquals("log", read.getStages().get(0).getId().get());
        // Compares against the original's id rather than a literal, because that stage was
        // constructed with a null id.
        assertEquals(pipeline.getStages().get(1).getId(), read.getStages().get(1).getId());
        assertEquals("ref", json.get("stages").get(2).get("type").getTextValue());
        // assertEquals(1, Object) compares against a boxed Integer 1, so the parameter must read
        // back as an Integer, not a Long.
        assertEquals(1, ((StageRef) read.getStages().get(2)).getStageParams().get("p"));
    }

    @Test
    public void stageConfigsRoundTripAndTakeTheirSchemaDefaults() throws Exception {
        // The empty string is one of the rule's constructor arguments; only the list location is
        // checked after the round trip.
        FindReplaceConfig findReplace = roundTrip(new FindReplaceConfig("f",
                Arrays.asList(new FindListReplaceRule("title", "stopwords", "", true)), null));
        assertEquals("stopwords", findReplace.getFindListReplaceRules().get(0).getListLocation());
        // No round trip here: the SQL given as the sixth constructor argument must come back as
        // the prepared statement.
        assertEquals("SELECT 1", new JDBCIndexStageConfig("j", null, null, null, null, "SELECT 1", null, null, null, null, null)
                .getPreparedStatement());

        // Only the type is given, so every value checked is a default, and it must survive being
        // written and read again.
        CsvParsingConfig csv = roundTrip(read("{\"type\":\"csv-parser\"}"));
        assertEquals(Arrays.asList(false, false, true),
                Arrays.asList(csv.isIgnoreLeadingWhitespaces(), csv.isIgnoreTrailingWhitespaces(), csv.isSkipEmptyLines()));
        TikaParsingConfig tika = read("{\"type\":\"tika-parser\"}");
        // Both defaults are read from public fields and are expected to be true.
        assertTrue(tika.extractHtmlLinks && tika.csvParsing);
        RecommendationStageConfig recommendation = roundTrip(read("{\"type\":\"recommendation\"}"));
        assertEquals(Arrays.asList(10, 100), Arrays.asList(recommendation.getNumRecommendations(), recommendation.getNumSignals()));
        UserRecommendationStageConfig userRecommendation = roundTrip(read("{\"type\":\"user-recommendation\"}"));
        assertEquals(10, userRecommendation.getNumRecommendations());
        // The rollup stage is given an id, key, result key and rollup field; max rows and sort
        // keep their defaults of 10 and true.
        RollupRecAggregatorStageConfig rollup = roundTrip(read(
                "{\"type\":\"rollup-rec-aggr\",\"id\":\"r\",\"key\":\"k\",\"resultKey\":\"rk\",\"rollupField\":\"f\"}"));
        assertEquals(10, rollup.getMaxRows());
        assertTrue(rollup.getSort());
        assertEquals(rollup.hashCode(), roundTrip(rollup).hashCode());
    }

    /**
     * Unchecked cast: if T does not match the subclass chosen by the type property, the
     * ClassCastException appears where the caller assigns the result.
     */
    private <T extends StageConfig> T read(String json) throws Exception {
        return (T) mapper.readValue(json, StageConfig.class);
    }

    private <T extends StageConfig> T roundTrip(T config) throws Exception {
        return (T) mapper.readValue(mapper.writeValueAsString(config), StageConfig.class);
    }

    @Test(expected = JsonMappingException.class)
    public void unknownStageTypeIsRejected() throws Exception {
        // The bad type sits inside a pipeline's stage list, and the failure still comes out as
        // JsonMappingException when the Pipeline is read.
        mapper.readValue("{\"id\":\"pipe\",\"stages\":[{\"type\":\"no-such-stage\",\"id\":\"s\"}]}", Pipeline.class);
    }
}
