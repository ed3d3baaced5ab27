/*
 * Builds a Jersey client that reads and writes JSON through a caller-supplied Jackson mapper and
 * four project message-body providers. create switches on POJO mapping and wraps the given
 * ObjectMapper in a Jackson provider that passes InputStream bodies through untouched. It then
 * registers that provider with the pipeline-document, raw, XML and JSON response providers as
 * client singletons before building the client. The same ObjectMapper also feeds the
 * pipeline-document provider, together with the MetricRegistry.
 */
package com.ixsadex.apollo.common;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.rest.providers.JSONResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.PipelineDocumentMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.RawResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.providers.XMLResponseMessageBodyProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.json.JSONConfiguration;

import java.io.InputStream;

import shaded.org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class JerseyClientFactory {

    public static Client create(MetricRegistry metricRegistry, ObjectMapper objectMapper) {
        ClientConfig clientConfig = new DefaultClientConfig();
        // POJO mapping makes Jersey's JSON support bind beans through Jackson instead of its
        // JAXB-based notation.
        clientConfig.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, Boolean.TRUE);
        JacksonJsonProvider jacksonProvider = new JacksonJsonProvider();
        jacksonProvider.setMapper(objectMapper);
        // a stream body (indexJson's input) is sent as it is, not as a bean
        jacksonProvider.addUntouchable(InputStream.class);
        clientConfig.getSingletons().add(jacksonProvider);
        // Only this provider receives the mapper and metric registry; the other three are built
        // with no arguments.
        PipelineDocumentMessageBodyProvider pipelineDocumentProvider = new PipelineDocumentMessageBodyProvider(objectMapper, metricRegistry);
        RawResponseMessageBodyProvider rawProvider = new RawResponseMessageBodyProvider();
        XMLResponseMessageBodyProvider xmlProvider = new XMLResponseMessageBodyProvider();
        JSONResponseMessageBodyProvider jsonProvider = new JSONResponseMessageBodyProvider();

        // Singletons are shared by every request the returned client makes, so each provider
        // instance serves all calls.
        clientConfig.getSingletons().add(pipelineDocumentProvider);
        clientConfig.getSingletons().add(rawProvider);
        clientConfig.getSingletons().add(xmlProvider);
        clientConfig.getSingletons().add(jsonProvider);
        return Client.create(clientConfig);
    }
}
