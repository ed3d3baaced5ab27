/*
 * Serves as the handler of a dynamic proxy for a client resource interface: each call on the proxy
 * becomes one HTTP request built from the JAX-RS annotations on the interface and the method.
 * invoke picks the target instance and builds the URI from the instance's address, its payload
 * path and the @Path values. It sorts the arguments into path, query, header and body values, sets
 * Accept and Content-Type, sends the request and reads the answer as the method's generic return
 * type. The two header maps are shared by every call on one proxy: headersIn goes out with each
 * request, and each answer's headers are copied into headersOut.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.rest.StatusHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.header.OutBoundHeaders;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;

/**
 * Turns the calls on a JAX-RS annotated client resource interface into Jersey client requests to one service instance,
 * or to the instance a provider chooses for each call. An error answer is thrown as the {@link RESTError} it carries.
 */
public class ClientResourceProxy implements InvocationHandler {

    private final Client client;
    /**
     * Added to every request this proxy sends, ahead of the header arguments of the call.
     */
    private final OutBoundHeaders headersIn;
    /**
     * Receives the headers of each answer; a later answer replaces the values kept under the same
     * header name.
     */
    private final InBoundHeaders headersOut;
    /**
     * The public constructors set either instance or provider and pass null for the other.
     */
    private final ServiceInstance<ResourceDescriptor> instance;
    private final ServiceProvider<ResourceDescriptor> provider;
    private final String serviceName;

    /**
     * Binds every call to this one instance; its name labels the proxy in toString and in
     * ServiceNotAvailableException.
     */
    public ClientResourceProxy(Client client, OutBoundHeaders headersIn, InBoundHeaders headersOut,
                               ServiceInstance<ResourceDescriptor> instance) {
        this(client, headersIn, headersOut, instance, null, instance.getName());
    }

    public ClientResourceProxy(Client client, OutBoundHeaders headersIn, InBoundHeaders headersOut,
                               ServiceProvider<ResourceDescriptor> provider, String serviceName) {
        this(client, headersIn, headersOut, null, provider, serviceName);
    }

    private ClientResourceProxy(Client client, OutBoundHeaders headersIn, InBoundHeaders headersOut,
                                ServiceInstance<ResourceDescriptor> instance, ServiceProvider<ResourceDescriptor> provider,
                                String serviceName) {
        this.client = client;
        this.headersIn = headersIn;
        this.headersOut = headersOut;
        this.instance = instance;
        this.provider = provider;
        this.serviceName = serviceName;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Methods of Object are answered without a request: equals and hashCode by identity, and
        // any other one, such as toString, with a label naming the service.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "ClientResourceProxy(" + serviceName + ")";
            }
        }
        // With a provider, the instance is chosen anew on each call; null from the provider means
        // no instance is registered right now.
        ServiceInstance<ResourceDescriptor> target = instance != null ? instance : provider.getInstance();
        if (target == null) {
            throw new ClientResourceFactory.ServiceNotAvailableException(serviceName);
        }
        // The resource interface is taken to be the first interface the proxy class implements.
        Class<?> resourceInterface = proxy.getClass().getInterfaces()[0];

        UriBuilder uri = UriBuilder.fromUri(getBaseUri(target));
        if (resourceInterface.isAnnotationPresent(Path.class)) {
            uri.path(resourceInterface);
        }
        if (method.isAnnotationPresent(Path.class)) {
            uri.path(method);
        }
        Map<String, Object> pathParams = new HashMap<>();
        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        Map<String, Object> headerParams = new HashMap<>();
        Object entity = null;
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Object value = args[i];
            boolean isEntity = true;
            for (Annotation a : paramAnnotations[i]) {
                // A DefaultValue is applied before the other annotations are read, so the default
                // reaches path, query and header values whatever order the annotations are
                // declared in.
                if (a instanceof DefaultValue && value == null) {
                    value = ((DefaultValue) a).value();
                }
            }
            for (Annotation a : paramAnnotations[i]) {
                if (a instanceof PathParam) {
                    pathParams.put(((PathParam) a).value(), value);
                } else if (a instanceof QueryParam) {
                    // A null query value is left out of the query string rather than sent empty.
                    if (value != null) {
                        queryParams.add(((QueryParam) a).value(), value.toString());
                    }
                } else if (a instanceof HeaderParam) {
                    headerParams.put(((HeaderParam) a).value(), value);
                } else if (!(a instanceof Context)) {
                    continue;
                }
                // path, query, header and context arguments are not the body
                isEntity = false;
            }
            if (isEntity && value != null) {
                // GenericEntity keeps the declared generic parameter type, so a body such as
                // List<String> is written with its element type known.
                entity = new GenericEntity<>(value, method.getGenericParameterTypes()[i]);
            }
        }

        WebResource.Builder request = client.resource(uri.buildFromMap(pathParams)).queryParams(queryParams).getRequestBuilder();
        // The shared headers go first and the header arguments after; both are added, so a name
        // given in both is sent with every value.
        for (Map.Entry<String, List<Object>> header : headersIn.entrySet()) {
            for (Object value : header.getValue()) {
                request.header(header.getKey(), value);
            }
        }
        for (Map.Entry<String, Object> header : headerParams.entrySet()) {
            if (header.getValue() != null) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // A @Produces on the method wins over one on the interface; each listed type is sent as an
        // Accept value.
        Produces produces = method.isAnnotationPresent(Produces.class) ? method.getAnnotation(Produces.class)
                : resourceInterface.getAnnotation(Produces.class);
        if (produces != null) {
            for (String type : produces.value()) {
                // qs is a server-side quality parameter of @Produces, so it is stripped before the
                // type is sent.
                request.accept(withoutQs(MediaType.valueOf(type)));
            }
        }
        if (entity != null) {
            Consumes consumes = method.isAnnotationPresent(Consumes.class) ? method.getAnnotation(Consumes.class)
                    : resourceInterface.getAnnotation(Consumes.class);
            // Only the first @Consumes type is used; with no @Consumes anywhere the body is sent
            // as JSON.
            MediaType type = consumes != null ? withoutQs(MediaType.valueOf(consumes.value()[0]))
                    : MediaType.APPLICATION_JSON_TYPE;
            if (type.isWildcardType() || type.isWildcardSubtype()) {
                // a body of any type: sent as octets
                type = MediaType.APPLICATION_OCTET_STREAM_TYPE;
            }
            request.type(type);
        }

        ClientResponse response = request.method(getHttpMethod(method), ClientResponse.class, entity);
        try {
            // Headers are copied before the status check, so the caller sees them even when the
            // call throws.
            for (Map.Entry<String, List<String>> header : response.getHeaders().entrySet()) {
                headersOut.put(header.getKey(), header.getValue());
            }
            if (response.getStatus() >= 400) {
                throw readError(response);
            }
            // A void method or a 204 answer reads no body and gives null.
            if (method.getReturnType() == void.class || response.getStatus() == 204) {
                return null;
            }
            return response.getEntity(new GenericType<>(method.getGenericReturnType()));
        } finally {
            // Runs on every path, including the throw of readError, so the connection is released
            // after the body is read.
            response.close();
        }
    }

    /**
     * The RESTError an error answer carries, or one made from its status and body when it carries none.
     */
    private static RESTError readError(ClientResponse response) throws IOException {
        // Buffered so the body can be read twice: first as a RESTError, then, if that fails, reset
        // and read again as plain text.
        response.bufferEntity();
        try {
            return response.getEntity(RESTError.class);
        } catch (ClientHandlerException | UniformInterfaceException e) {
            response.getEntityInputStream().reset();
            String body = response.getEntity(String.class);
            // An error answer whose body is not a RESTError keeps its status, mapped by
            // StatusHelper, with the general error type and the raw body text.
            return new RESTError(StatusHelper.fromStatusCode(response.getStatus()), Errors.General, body);
        }
    }

    private static URI getBaseUri(ServiceInstance<ResourceDescriptor> instance) {
        boolean ssl = instance.getPort() == null && instance.getSslPort() != null;
        String path = instance.getPayload() != null && instance.getPayload().getPath() != null
                ? instance.getPayload().getPath() : "/";
        return UriBuilder.fromPath(path)
                .scheme(ssl ? "https" : "http")
                .host(instance.getAddress())
                .port(ssl ? instance.getSslPort() : instance.getPort())
                .build();
    }

    private static String getHttpMethod(Method method) {
        // The HTTP method is read from the first annotation that is itself annotated with
        // @HttpMethod; @GET, for instance, carries "GET". A method with no such annotation is
        // rejected.
        for (Annotation a : method.getAnnotations()) {
            HttpMethod httpMethod = a.annotationType().getAnnotation(HttpMethod.class);
            if (httpMethod != null) {
                return httpMethod.value();
            }
        }
        throw new IllegalArgumentException("No HTTP method on " + method);
    }

    private static MediaType withoutQs(MediaType type) {
        // The parameters are copied into a new map, so the given type is left as it was. For
        // example, "application/json;qs=0.9" becomes "application/json".
        Map<String, String> params = new HashMap<>(type.getParameters());
        params.remove("qs");
        return new MediaType(type.getType(), type.getSubtype(), params);
    }
}
