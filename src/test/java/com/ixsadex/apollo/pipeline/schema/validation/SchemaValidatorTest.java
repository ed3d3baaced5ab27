/*
 * Tests SchemaValidator on stage configs read with the shared mapper and on plain maps checked
 * against generated schemas. errors() turns a RESTValidationError into "name code" strings and
 * confirms its HTTP status is 400, so each test compares a short list. The cases cover required
 * values, string length, enum and type checks, defaults filled into new configs, numeric minimums,
 * fractional multiples, and map values checked through additionalProperties. Invalid regexes
 * surface while the JSON is being read, wrapped in an IOException, rather than during validation.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionRule;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollo.pipeline.query.config.LandingPageStageConfig;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class SchemaValidatorTest {
    private final ObjectMapper mapper = ObjectMapperFactory.create();
    private final SchemaValidator validator = new SchemaValidator(mapper);

    /**
     * Lets JSON literals be written with single quotes inside Java strings. Every single quote
     * becomes a double quote, so test values can't contain an apostrophe.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    /**
     * Returns an empty list when validateStageConfig passes. Otherwise it returns each error as
     * its name, a space and its code, e.g. "label string.too.long".
     */
    private List<String> errors(StageConfig config) throws Throwable {
        try {
            validator.validateStageConfig(config);
            return new ArrayList<>();
        } catch (RESTValidationError e) {
            // Every validation failure must map to HTTP 400.
            assertEquals(400, e.getHttpStatus());
            List<String> errors = new ArrayList<>();
            for (ValidationError error : e.getValidationErrors()) errors.add(error.getName() + " " + error.getCode());
            return errors;
        }
    }

    @Test
    public void validatesStageConfigsReadFromJson() throws Throwable {
        // A valid regex config whose rule omits group.
        RegexExtractionConfig regex = mapper.readValue(json("{'type':'regex-extractor','rules':[{'source':['body'],"
                + "'target':'email_ss','pattern':'[^@ ]+@[^@ ]+'}]}"), RegexExtractionConfig.class);
        assertEquals(new ArrayList<String>(), errors(regex));
        // the default of the rule's capture group is filled in
        assertEquals(Integer.valueOf(0), regex.getRules().get(0).group);

        // The second mapping has no source, so the error names it by list index:
        // mappings[1].source.
        FieldMappingConfig mapping = mapper.readValue(json("{'type':'field-mapping','mappings':[{'source':'a','target':'b'},"
                + "{'target':'orphan'}]}"), FieldMappingConfig.class);
        assertEquals("[mappings[1].source value.required]", errors(mapping).toString());

        // 256 x's is one more than the 255 maxLength the generator puts on label, so exactly one
        // string.too.long error is expected.
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < 256; i++) label.append('x');
        SolrIndexStageConfig solr = mapper.readValue(json("{'type':'solr-index','label':'" + label + "'}"), SolrIndexStageConfig.class);
        assertEquals("[label string.too.long]", errors(solr).toString());

        try {
            // The pattern '([a-z' leaves a group and a class open, so parsing fails inside
            // readValue. The RESTValidationError therefore arrives as a cause of the IOException,
            // and the loop walks the causes to reach it.
            mapper.readValue(json("{'type':'regex-extractor','rules':[{'source':['body'],'pattern':'([a-z'}]}"), RegexExtractionConfig.class);
            fail();
        } catch (IOException e) {
            Throwable cause = e;
            while (!(cause instanceof RESTValidationError)) cause = cause.getCause();
            assertEquals("invalid.regex", ((RESTValidationError) cause).getValidationErrors().get(0).getCode());
        }
    }

    @Test
    public void newDefaultStageConfigFillsInDefaults() throws Exception {
        // With no properties given, every field gets its schema default: a comma delimiter, PARSE
        // headers handling, the raw content source field and skipping empty lines.
        CsvParsingConfig csv = validator.newDefaultStageConfig(CsvParsingConfig.class);
        assertEquals(",", csv.getDelimiter());
        assertEquals(CsvParsingConfig.HeadersHandling.PARSE, csv.getHeadersHandling());
        assertEquals("_raw_content_", csv.getSourceField());
        assertTrue(csv.isSkipEmptyLines());

        Map<String, Object> properties = new HashMap<>();
        properties.put("delimiter", ";");
        // Given properties override the defaults, here a delimiter of ';'.
        assertEquals(";", validator.newDefaultStageConfig(CsvParsingConfig.class, properties).getDelimiter());

        try {
            // JavascriptConfig requires a script and has no default for it, so creating it from
            // defaults alone fails, with value.required in the IOException message.
            validator.newDefaultStageConfig(JavascriptConfig.class);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("name=script, value=null, code=value.required"));
        }
    }

    @Test
    public void validatesMapsAgainstSchemas() throws Exception {
        // matchCount 0 is below its minimum, and the second rule lacks keyword.
        Map<String, Object> landing = mapper.readValue(json("{'type':'landing-pages','matchCount':0,"
                + "'rules':[{'keyword':'help','mode':'exact','url':'/help'},{'mode':'regex','url':'/x'}]}"), Map.class);
        ValidationResult result = validator.validate(landing, SchemaGenerator.processObject(LandingPageStageConfig.class));
        // Nested errors are named by path with the list index, e.g. rules[1].keyword, and carry
        // the offending value, which is null when the key is absent.
        assertEquals("[ValidationError(name=matchCount, value=0, code=number.too.small), "
                + "ValidationError(name=rules[1].keyword, value=null, code=value.required)]", result.getErrors().toString());

        // The integer 1 sits where a string is required, and PUT is outside the POST/GET enum.
        Map<String, Object> solr = mapper.readValue(json("{'type':'solr-query','httpMethod':'PUT','allowedRequestHandlers':[1]}"), Map.class);
        result = validator.validate(solr, SchemaGenerator.processObject(SolrQueryStageConfig.class));
        // allowedRequestHandlers is reported before httpMethod, the reverse of their key order in
        // the JSON above.
        assertEquals("[ValidationError(name=allowedRequestHandlers[0], value=1, code=value.not.string), "
                + "ValidationError(name=httpMethod, value=PUT, code=value.not.allowed)]", result.getErrors().toString());

        // Reusing the map with the bad fields removed leaves only type to check, and 'solr-index'
        // is not the allowed value of the query stage's type enum.
        solr.put("type", "solr-index");
        solr.remove("httpMethod");
        solr.remove("allowedRequestHandlers");
        result = validator.validate(solr, SchemaGenerator.processObject(SolrQueryStageConfig.class));
        assertEquals("[ValidationError(name=type, value=solr-index, code=value.not.allowed)]", result.getErrors().toString());
        // An empty map against the rule schema reports the missing source. contains is used
        // because pattern is required too and also fails.
        assertTrue(validator.validate(new HashMap<String, Object>(), SchemaGenerator.processObject(RegexExtractionRule.class))
                .getErrors().toString().contains("name=source, value=null, code=value.required"));
    }

    /**
     * int and float fields whose values pass their generated schema.
     */
    static class Primitives {
        @Annotations.SchemaProperty int count = 3;
        @Annotations.SchemaProperty float ratio = 0.5f;
    }

    @Test
    public void validatesPrimitivesMapValuesAndFractionalMultiples() throws Exception {
        // validate(Object) checks an instance directly, without a hand-built schema.
        assertTrue(validator.validate(new Primitives()).isValid());

        List<ValidationError> errors = new ArrayList<>();
        // In doubles, 0.3 / 0.1 gives 2.9999999999999996, not 3, yet no error is expected. The
        // multipleOf check therefore tolerates floating-point error.
        validator.validateNumber("n", 0.3, Double.class, NumberType.create().withMultipleOf(0.1), errors);
        assertEquals("[]", errors.toString());

        ObjectType schema = ObjectType.create().withProperty("m",
                ObjectType.create().withAdditionalProperties(IntegerType.create().withMinimum(1L, false)));
        Map<String, Object> map = mapper.readValue(json("{'m':{'a':0,'b':2}}"), Map.class);
        // Only m.a (0) fails. A value reached through additionalProperties is named by the map key
        // joined to its parent with a dot.
        assertEquals("[ValidationError(name=m.a, value=0, code=number.too.small)]",
                validator.validate(map, schema).getErrors().toString());
    }

    @Test
    public void parsesRegexesAndDates() throws Throwable {
        // parseRegex returns the compiled Pattern; parseDate parses the timestamp with its numeric
        // offset through the mapper and returns a Date.
        assertEquals("a+b", SchemaValidator.parseRegex("p", "a+b").pattern());
        assertEquals(1425204000000L, SchemaValidator.parseDate("d", "2015-03-01T10:00:00.000+0000", mapper).getTime());
        try {
            // '*a' starts with a quantifier, so compiling fails. The error carries the code
            // invalid.regex and the raw input as its value.
            SchemaValidator.parseRegex("p", "*a");
            fail();
        } catch (RESTValidationError e) {
            assertEquals("invalid.regex", e.getValidationErrors().get(0).getCode());
            assertEquals("*a", e.getValidationErrors().get(0).getValue());
        }
        try {
            // Free text is not a parsable date, so the code is invalid.date.
            SchemaValidator.parseDate("d", "yesterday", mapper);
            fail();
        } catch (RESTValidationError e) {
            assertEquals("invalid.date", e.getValidationErrors().get(0).getCode());
        }
    }
}
