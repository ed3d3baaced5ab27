/*
 * Reads JSON from streams into plain maps and lists, and turns those maps into SolrResult lists,
 * either as one flat list or grouped under string keys. It also writes any object to a file as
 * JSON. The readers share one static Jackson mapper, and parse or I/O errors reach the caller as
 * exceptions.
 */
package com.ixsadex.apollo.common.util;

import com.ixsadex.apollo.common.recommendation.SolrResult;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shaded.com.fasterxml.jackson.core.type.TypeReference;
import shaded.com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils
{
    private static ObjectMapper mapper = new ObjectMapper();

    private JSONUtils()
    {
    }

    public static List<Map<String, Object>> getListFromJSONFile(InputStream inStream) throws Exception
    {
        // Expects a top-level JSON array of objects; each object becomes a map from its field
        // names to Jackson's default Java values.
        return mapper.readValue(inStream, new TypeReference<List<Map<String, Object>>>(){});
    }

    public static Map<String, List<SolrResult>> getSolrResultsMapFromJSONFile(InputStream inStream) throws Exception
    {
        Map<String, List<SolrResult>> solrResultsMap = new HashMap<>();

        // The input must be a JSON object whose values are arrays of objects. For example,
        // {"a":[{..},{..}]} gives key "a" with a two-element list, and an empty object gives an
        // empty map.
        Map<String, List<Map<String, Object>>> map =  mapper.readValue(inStream,
                new TypeReference<Map<String, List<Map<String, Object>>>>(){});

        for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet())
        {
            String key = entry.getKey();
            List<Map<String, Object>> jsonList = entry.getValue();
            List<SolrResult> solrResultsList = new ArrayList<>();
            for (Map<String, Object> jsonDocument : jsonList)
            {
                solrResultsList.add(SolrResult.getResultFromMap(jsonDocument));
            }
            solrResultsMap.put(key, solrResultsList);
        }
        return solrResultsMap;
    }

    public static List<SolrResult> getSolrResultsListFromJSONFile(InputStream inStream) throws Exception
    {
        List<SolrResult> solrResultsList = new ArrayList<>();
        // Reuses the generic array reader, then converts each element in input order.
        List<Map<String, Object>> jsonList = getListFromJSONFile(inStream);
        for (Map<String, Object> jsonDocument : jsonList)
        {
            solrResultsList.add(SolrResult.getResultFromMap(jsonDocument));
        }
        return solrResultsList;
    }

    public static void writeObjectToJSONFile(Object object, String outputFilename) throws Exception
    {
        try
        {
            // Builds a fresh mapper on each call; the target file is created or overwritten.
            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(new File(outputFilename), object);
        }
        catch (Exception exception)
        {
            throw exception;
        }
    }
}
