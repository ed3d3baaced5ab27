/*
 * Checks the JSON schema that SchemaGenerator.processObject derives from stage config classes and
 * their annotations. Each schema is written with the shared mapper and read back as a tree, so the
 * assertions see exactly the JSON that gets serialized. The first test walks one config in depth:
 * its base properties and their order, defaults, limits and hints, and the nested rule items. The
 * second samples how types are mapped across several configs and a local class that holds a map of
 * lists.
 */
package com.ixsadex.apollo.pipeline.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.query.config.ActiveDirectorySecurityTrimmingConfig;
import com.ixsadex.apollo.pipeline.query.config.IfDateStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SearchFieldsConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class SchemaGeneratorTest {
    private final ObjectMapper mapper = ObjectMapperFactory.create();

    /**
     * Serializing and then re-reading gives a JsonNode, so the tests can navigate by key instead
     * of through the generator's own types.
     */
    private JsonNode schema(Class<?> clazz) throws Exception {
        return mapper.readTree(mapper.writeValueAsString(SchemaGenerator.processObject(clazz)));
    }

    @Test
    public void regexExtractionConfigSchema() throws Exception {
        JsonNode schema = schema(RegexExtractionConfig.class);
        assertEquals("object", schema.get("type").getTextValue());
        assertEquals("Regular Expression Extractor", schema.get("title").getTextValue());
        // Only the type property is required at the top level; the rules array is optional.
        assertEquals("[\"type\"]", schema.get("required").toString());
        JsonNode props = schema.get("properties");
        assertEquals("[\"regex-extractor\"]", props.get("type").get("enum").toString());
        // StageConfig base fields come first
        assertEquals("[\"type\",\"skip\",\"label\",\"condition\",\"rules\"]", mapper.writeValueAsString(props.getFieldNames()));
        // skip defaults to false and label is capped at 255 characters; SchemaValidatorTest relies
        // on that same cap.
        assertEquals(false, props.get("skip").get("default").getBooleanValue());
        assertEquals(255, props.get("label").get("maxLength").getIntValue());
        assertEquals("[\"code\",\"javascript\",\"advanced\"]", props.get("condition").get("hints").toString());

        JsonNode rules = props.get("rules");
        // A List field becomes an array whose items hold the element class's own object schema,
        // with its own required list.
        assertEquals("array", rules.get("type").getTextValue());
        assertEquals("Regex Rules", rules.get("title").getTextValue());
        JsonNode rule = rules.get("items");
        // Within a rule, source and pattern are required, while target and group are not.
        assertEquals("[\"source\",\"pattern\"]", rule.get("required").toString());
        // source is an array of strings, matching the ['body'] used in SchemaValidatorTest.
        assertEquals("string", rule.get("properties").get("source").get("items").get("type").getTextValue());
        // The regex format goes with the invalid.regex errors checked in SchemaValidatorTest.
        assertEquals("regex", rule.get("properties").get("pattern").get("format").getTextValue());
        JsonNode group = rule.get("properties").get("group");
        assertEquals("integer", group.get("type").getTextValue());
        assertEquals(0, group.get("default").getIntValue());
        assertEquals(0, group.get("minimum").getIntValue());
        // get returns null only for a missing key, so attributes with no value are left out rather
        // than written as JSON null.
        assertNull(group.get("description"));
    }

    @Test
    public void fieldTypesAndAnnotations() throws Exception {
        JsonNode mapping = schema(FieldMappingConfig.class).get("properties");
        // mappings is an array whose items describe one mapping each; operation inside an item is
        // an enum.
        JsonNode operation = mapping.get("mappings").get("items").get("properties").get("operation");
        assertEquals("[\"copy\",\"move\",\"delete\",\"set\",\"add\",\"keep\"]", operation.get("enum").toString());
        assertEquals("copy", operation.get("default").getTextValue());
        // unmapped is a nested object schema with its own title and its own required list.
        assertEquals("Unmapped fields mapping", mapping.get("unmapped").get("title").getTextValue());
        assertEquals("[\"source\"]", mapping.get("unmapped").get("required").toString());

        JsonNode ifDate = schema(IfDateStageConfig.class).get("properties");
        assertEquals("date-time", ifDate.get("startDate").get("format").getTextValue());
        // stage nests another stage config, which is rendered as an object.
        assertEquals("object", ifDate.get("stage").get("type").getTextValue());

        JsonNode search = schema(SearchFieldsConfig.class);
        // Property groups are emitted at the top level of the schema; the first one is labelled
        // simple.
        assertEquals("simple", search.get("propertyGroups").get(0).get("label").getTextValue());
        assertEquals(10, search.get("properties").get("rows").get("default").getIntValue());
        JsonNode boost = search.get("properties").get("queryFields").get("items").get("properties").get("boost");
        assertEquals("number", boost.get("type").getTextValue());
        // Compared as doubles with zero tolerance, so the minimum must be exactly 0.0.
        assertEquals(0.0, boost.get("minimum").getDoubleValue(), 0.0);

        JsonNode ad = schema(ActiveDirectorySecurityTrimmingConfig.class).get("properties");
        assertEquals(true, ad.get("enableCache").get("default").getBooleanValue());

        JsonNode solr = schema(SolrQueryStageConfig.class).get("properties");
        // httpMethod is an enum of POST and GET in that order, with POST as the default.
        assertEquals("[\"POST\",\"GET\"]", solr.get("httpMethod").get("enum").toString());
        assertEquals("POST", solr.get("httpMethod").get("default").getTextValue());
        // A minItems of 0 allows an empty list of request handlers.
        assertEquals(0, solr.get("allowedRequestHandlers").get("minItems").getIntValue());

        JsonNode maps = schema(Maps.class).get("properties");
        // A Map becomes an object whose additionalProperties holds the value schema. Here the List
        // value becomes an array, and IntegerProperty's minimum of 1 lands on the innermost
        // integer items rather than on the map or the list.
        assertEquals("object", maps.get("weights").get("type").getTextValue());
        assertEquals("array", maps.get("weights").get("additionalProperties").get("type").getTextValue());
        assertEquals(1, maps.get("weights").get("additionalProperties").get("items").get("minimum").getIntValue());
    }

    /**
     * Holds a single Map<String, List<Integer>> field, so the generator's nesting of map, list and
     * integer can be checked on its own.
     */
    static class Maps {
        @Annotations.SchemaProperty(title = "Weights")
        @Annotations.IntegerProperty(minimum = 1)
        Map<String, List<Integer>> weights;
    }
}
