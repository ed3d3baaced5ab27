/*
 * STAND-IN, not part of the library: a small Jersey 1 server (JDK HTTP server, loopback only) that stands in for
 * Apollo's index-pipelines and signal-aggregator services, which are not rebuilt here. It serves the paths of
 * IndexPipelineClientResource and SignalAggregatorClientResource (see IndexPipelinesStandIn and
 * SignalAggregatorStandIn) under /api/v1 and registers one "index-pipelines" and one "aggregator" instance, version
 * "v1", with Curator service discovery under <namespace>/services, the way ClientResourceFactory looks them up.
 *
 * Start (from library/): mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *            -Dexec.mainClass=stubs.services.ApolloServiceStandIns -Dexec.args="<zkConnect> <namespace> [port]"
 */
package stubs.services;

import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.providers.PipelineDocumentMessageBodyProvider;
import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;

import shaded.org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import shaded.org.codehaus.jackson.map.ObjectMapper;

public class ApolloServiceStandIns implements Closeable {

    public static final String PATH = "/api/v1";

    private final HttpServer server;
    private final ExecutorService executor;
    private final CuratorFramework curator;
    private final ServiceDiscovery<ResourceDescriptor> discovery;

    private ApolloServiceStandIns(String zkConnect, String namespace, int port) throws Exception {
        ObjectMapper mapper = ObjectMapperFactory.create();
        JacksonJsonProvider jsonProvider = new JacksonJsonProvider();
        jsonProvider.setMapper(mapper);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String address = InetAddress.getLoopbackAddress().getHostAddress();
        int boundPort = server.getAddress().getPort();

        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, Boolean.TRUE);
        config.getSingletons().add(new IndexPipelinesStandIn(mapper));
        config.getSingletons().add(new SignalAggregatorStandIn(mapper, address + ":" + boundPort));
        config.getSingletons().add(jsonProvider);
        config.getSingletons().add(new PipelineDocumentMessageBodyProvider(mapper, new MetricRegistry()));
        config.getSingletons().add(new RESTErrorMapper());
        config.getSingletons().add(new RequestParamsProvider());
        server.createContext(PATH, ContainerFactory.createContainer(HttpHandler.class, config));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();

        curator = ApolloCuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(1000, 3));
        curator.start();
        discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                .client(curator.usingNamespace(namespace))
                .basePath("/services")
                .serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class))
                .build();
        discovery.start();
        for (String name : new String[]{ "index-pipelines", "aggregator" }) {
            discovery.registerService(ServiceInstance.<ResourceDescriptor>builder()
                    .name(name)
                    .address(address)
                    .port(boundPort)
                    .payload(new ResourceDescriptor("v1", PATH))
                    .build());
        }
    }

    /**
     * Serves on the loopback port (0: any free one) and registers the two services in ZooKeeper.
     */
    public static ApolloServiceStandIns start(String zkConnect, String namespace, int port) throws Exception {
        return new ApolloServiceStandIns(zkConnect, namespace, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Unregisters the services and stops serving.
     */
    @Override
    public void close() throws IOException {
        discovery.close();
        curator.close();
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: ApolloServiceStandIns <zkConnect> <namespace> [port]");
            System.exit(1);
        }
        final ApolloServiceStandIns standIns = start(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    standIns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        System.out.println("index-pipelines and aggregator stand-ins at http://127.0.0.1:" + standIns.getPort() + PATH
                + ", registered under " + args[1] + "/services in " + args[0]);
        Thread.currentThread().join();
    }

    /**
     * Answers a RESTError thrown by a stand-in with the error as JSON, as the services do.
     */
    @Provider
    public static class RESTErrorMapper implements ExceptionMapper<RESTError> {
        @Override
        public Response toResponse(RESTError error) {
            return error.toResponse();
        }
    }

    /**
     * Supplies the <code>@Context RequestParams</code> the index-pipelines methods take.
     */
    @Provider
    public static class RequestParamsProvider implements InjectableProvider<Context, Type> {
        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable getInjectable(ComponentContext context, Context annotation, Type type) {
            if (type != RequestParams.class) {
                return null;
            }
            return new Injectable<RequestParams>() {
                @Override
                public RequestParams getValue() {
                    return new RequestParams();
                }
            };
        }
    }
}
