/*
 * Turns annotated service interfaces into dynamic proxies that call service instances found
 * through a ZooKeeper-backed ServiceCache and a Jersey client. The constructor builds the cache
 * under a Curator namespace and initializes it at once. newResource asks the cache for a
 * ServiceProvider using the configured load-balancing strategy and wraps it in a single proxy,
 * while newResources builds one proxy per discovered instance. Each lookup takes the service name
 * from the interface's ServiceName annotation and asks for version v1. The static factory methods
 * create and start their own Curator and Jersey clients, which close() then releases along with
 * the cache.
 */
package com.ixsadex.apollo.client;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.common.ApolloCuratorFrameworkFactory;
import com.ixsadex.apollo.common.JerseyClientFactory;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.core.header.OutBoundHeaders;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.strategies.RoundRobinStrategy;
import org.apache.curator.x.discovery.strategies.StickyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * A client-side factory that relies on curator service discovery and a Jersey client to generate proxies for
 * Apollo service components. This class includes client-side load balancing with a set of pluggable strategies. Proxies
 * are generated based on the supplied interface and its <code>@ServiceName</code> annotation.
 *
 */
public class ClientResourceFactory implements Closeable {

  private static final Logger LOG = LoggerFactory.getLogger(ClientResourceFactory.class);

  private final ServiceCache cache;
  private final ProviderStrategy<ResourceDescriptor> strategy;
  private final CuratorFramework curator;
  /**
   * True only when this factory created the Curator client itself, so close() must close it; the
   * public constructor passes false and leaves supplied clients open.
   */
  private final boolean managedCurator;
  private final Client client;
  private final boolean managedJersey;

  public ClientResourceFactory(CuratorFramework curator, String curatorNamespace, String servicePath,
                               ProviderStrategy<ResourceDescriptor> strategy, Client client) {
    this(curator, curatorNamespace, servicePath, strategy, client, false, false);
  }

  private ClientResourceFactory(CuratorFramework curator, String curatorNamespace, String servicePath,
                                ProviderStrategy<ResourceDescriptor> strategy, Client client,
                                boolean managedCurator, boolean managedJersey) {
    // The cache works on a namespaced view of the Curator client, so servicePath is resolved under
    // curatorNamespace.
    this.cache = new ServiceCache(curator.usingNamespace(curatorNamespace), servicePath);
    this.strategy = strategy;
    this.curator = curator;
    this.client = client;
    this.managedCurator = managedCurator;
    this.managedJersey = managedJersey;
    try {
      cache.init();
    } catch (Exception e) {
      LOG.error("Error starting ServiceCache: ", e);
      // On init failure the held resources are released before rethrowing, and a close failure is
      // attached as suppressed so the original cause is not lost.
      try {
        close();
      } catch (IOException closeError) {
        e.addSuppressed(closeError);
      }
      // Guava rethrows e unchanged if it is unchecked and otherwise wraps it in a
      // RuntimeException, so construction fails either way.
      Throwables.propagate(e);
    }
  }

  public Client getJerseyClient() {
    return client;
  }

  /**
   * Returns one proxy per currently registered instance, for callers that must reach every
   * instance rather than one picked by the strategy; both header objects are handed unchanged to
   * each proxy.
   */
  public <C> List<C> newResources(final Class<C> resourceInterface, final OutBoundHeaders headersIn, final InBoundHeaders headersOut) {
    String serviceName = getServiceName(resourceInterface);
    if (serviceName == null) {
      throw new RuntimeException("Client resource is missing required @ServiceName annotation");
    }
    List<ServiceInstance<ResourceDescriptor>> instances;
    try {
      instances = cache.getServiceInstances(serviceName, "v1");
    } catch (Exception e) {
      throw new ServiceNotAvailableException(serviceName, e);
    }
    // An empty result is reported the same way as a lookup failure, so callers get a
    // ServiceNotAvailableException rather than an empty list.
    if (instances == null || instances.isEmpty()) {
      throw new ServiceNotAvailableException(serviceName);
    }
    LOG.debug(instances.size() + " ServiceInstance-s for " + serviceName);
    List<C> res = new ArrayList<>();
    for (ServiceInstance<ResourceDescriptor> instance : instances) {
      // The class loader is fetched inside doPrivileged so the lookup can succeed when a security
      // manager restricts getClassLoader.
      res.add((C) Proxy.newProxyInstance(
          AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
            @Override
            public ClassLoader run() {
              return resourceInterface.getClassLoader();
            }
          }),
          new Class[]{resourceInterface},
          new ClientResourceProxy(client, headersIn, headersOut, instance)));
    }
    return res;
  }

  public <C> List<C> newResources(final Class<C> resourceInterface, final OutBoundHeaders headersIn) {
    return newResources(resourceInterface, headersIn, new InBoundHeaders());
  }

  public <C> C newResource(final Class<C> resourceInterface) {
    return newResource(resourceInterface, new OutBoundHeaders());
  }

  /**
   * Unlike newResources, the proxy is given the ServiceProvider instead of a fixed instance, so
   * the provider and its strategy decide which instance serves a call.
   */
  public <C> C newResource(final Class<C> resourceInterface, final OutBoundHeaders headersIn, final InBoundHeaders headersOut) {

    String serviceName = getServiceName(resourceInterface);
    if (serviceName == null) {
      throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");
    }
    ServiceProvider<ResourceDescriptor> provider;
    try {
      provider = cache.getServiceProvider(serviceName, "v1", strategy);
    } catch (Exception e) {
      throw new ServiceNotAvailableException(serviceName, e);
    }
    if (provider == null) {
      throw new ServiceNotAvailableException(serviceName);
    }

    return createProxy(resourceInterface, headersIn, headersOut, serviceName, provider);
  }

  private <C> C createProxy(Class<C> resourceInterface, OutBoundHeaders headersIn, InBoundHeaders headersOut, String serviceName, ServiceProvider<ResourceDescriptor> provider) {
    return (C) Proxy.newProxyInstance(
        AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
          @Override
          public ClassLoader run() {
            return resourceInterface.getClassLoader();
          }
        }),
        new Class[]{resourceInterface},
        new ClientResourceProxy(client, headersIn, headersOut, provider, serviceName));
  }

  public <C> C newResource(final Class<C> resourceInterface, final OutBoundHeaders headersIn) {
    return newResource(resourceInterface, headersIn, new InBoundHeaders());
  }

  /**
   * Registers a callback with the cache; each time the cache reports an instance available, a
   * fresh provider-backed proxy is built and passed to the callback, not one bound to the reported
   * instance.
   */
  public <C> void addListener(final Class<C> resourceInterface, final ResourceAvailableCallback<C> callback) {
    final ServiceName serviceName = resourceInterface.getAnnotation(ServiceName.class);
    cache.onAvailable(serviceName.value(), "v1", new ServiceCache.ServiceAvailableCallback() {
      @Override
      public void available(ServiceInstance<ResourceDescriptor> resource) {
        callback.available(newResource(resourceInterface));
      }
    });

  }

  @Override
  public void close() throws IOException {
    LOG.info("Shutting down service cache");
    IOException error = null;
    try {
      cache.shutdown();
    } catch (Exception e) {
      error = new IOException("Could not shutdown ServiceProviderCache", e);
    }
    if (managedCurator) {
      LOG.info("Closing managed CuratorFramework");
      curator.close();
    }
    if (managedJersey) {
      LOG.info("Closing managed Jersey client");
      client.destroy();
    }
    if (error != null) {
      throw error;
    }
  }

  /**
   * StickyStrategy keeps returning the same instance while it stays available and uses round robin
   * to pick a replacement.
   */
  public static ClientResourceFactory newStickyClientFactory(String zkConnect, String curatorNamespace) {
    ProviderStrategy<ResourceDescriptor> strategy = new StickyStrategy(new RoundRobinStrategy());
    return newClientFactory(zkConnect, curatorNamespace, strategy);
  }

  public static ClientResourceFactory newRoundRobinClientFactory(String zkConnect, String curatorNamespace) {
    ProviderStrategy<ResourceDescriptor> strategy = new RoundRobinStrategy();
    return newClientFactory(zkConnect, curatorNamespace, strategy);
  }

  public static ClientResourceFactory newClientFactory(String zkConnect, String curatorNamespace, ProviderStrategy<ResourceDescriptor> strategy) {
    // Retries ZooKeeper operations up to 3 times with exponential backoff from a 1000 ms base
    // sleep.
    CuratorFramework curator = ApolloCuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(1000, 3));
    curator.start();
    ObjectMapper mapper = ObjectMapperFactory.create();
    Client client = JerseyClientFactory.create(new MetricRegistry(), mapper);

    // Passes true for both ownership flags, so close() also closes this Curator client and
    // destroys this Jersey client; services are looked up under /services.
    return new ClientResourceFactory(curator, curatorNamespace, "/services", strategy, client, true, true);
  }

  public interface ResourceAvailableCallback<T> {
    void available(T resource);
  }

  /**
   * Unchecked, and keeps the name of the service whose lookup failed or returned nothing.
   */
  public static class ServiceNotAvailableException extends RuntimeException {
    private static final long serialVersionUID = -7678635038754743671L;
    final String serviceName;

    public ServiceNotAvailableException(String serviceName) {
      super("Service '" + serviceName + "' is not available");
      this.serviceName = serviceName;
    }

    public ServiceNotAvailableException(String serviceName, Exception e) {
      super("Service '" + serviceName + "' is not available", e);
      this.serviceName = serviceName;
    }

    public String getServiceName() {
      return serviceName;
    }
  }

  /**
   * Picks one instance through the provider's strategy, for example the next in round-robin order.
   */
  public ServiceInstance<ResourceDescriptor> getInstance(Class<?> resourceInterface) throws Exception {
    return getProvider(resourceInterface).getInstance();
  }

  public Collection<ServiceInstance<ResourceDescriptor>> getInstances(Class<?> resourceInterface) throws Exception {
    return getProvider(resourceInterface).getAllInstances();
  }

  public ServiceProvider<ResourceDescriptor> getProvider(Class<?> resourceInterface) {
    String serviceName = getServiceName(resourceInterface);
    if (serviceName == null) {
      throw new IllegalArgumentException("Client resource is missing required @ServiceName annotation");
    }
    ServiceProvider<ResourceDescriptor> provider;
    try {
      provider = cache.getServiceProvider(serviceName, "v1", strategy);
    } catch (Exception e) {
      throw new ServiceNotAvailableException(serviceName, e);
    }
    if (provider == null) {
      throw new ServiceNotAvailableException(serviceName);
    }
    return provider;
  }

  /**
   * Returns null rather than throwing when the annotation is absent; the lookup methods above turn
   * that null into an exception.
   */
  public static String getServiceName(Class<?> resourceInterface) {
    ServiceName name = resourceInterface.getAnnotation(ServiceName.class);
    if (name == null) {
      return null;
    }
    return name.value();
  }
}
