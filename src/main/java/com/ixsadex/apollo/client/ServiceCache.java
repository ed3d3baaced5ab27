/*
 * Keeps one curator service cache per service name and one started provider per name and version,
 * each created on first use and reused after, all over one ServiceDiscovery that init builds and
 * starts. init must run before any lookup, because every cache and provider is built from that
 * discovery. Instances are matched to a version by the version in their ResourceDescriptor
 * payload, and an instance without a payload never matches. shutdown closes the providers, then
 * the caches, then the discovery, and empties both maps.
 */
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.x.discovery.InstanceFilter;
import org.apache.curator.x.discovery.ProviderStrategy;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceProvider;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the service instances registered with curator service discovery under a path and hands out the instances
 * and providers of a service name in a version (the version of an instance is that of its {@link ResourceDescriptor}).
 */
public class ServiceCache {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceCache.class);

    private final CuratorFramework curator;
    private final String servicePath;
    /**
     * Null until init runs.
     */
    private ServiceDiscovery<ResourceDescriptor> discovery;
    /**
     * Keyed by service name; read and written only under this object's lock, through getCache and
     * shutdown.
     */
    private final Map<String, org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor>> caches = new HashMap<>();
    /**
     * Keyed by "name/version", for example "search/1.0".
     */
    private final Map<String, ServiceProvider<ResourceDescriptor>> providers = new HashMap<>();

    public ServiceCache(CuratorFramework curator, String servicePath) {
        this.curator = curator;
        this.servicePath = servicePath;
    }

    public void init() throws Exception {
        discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
                .client(curator)
                .basePath(servicePath)
                .serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class))
                .build();
        discovery.start();
    }

    /**
     * Gives a new list of the cached instances of the name whose version matches, empty when none
     * do; the first call for a name starts watching it.
     */
    public List<ServiceInstance<ResourceDescriptor>> getServiceInstances(String name, String version) throws Exception {
        List<ServiceInstance<ResourceDescriptor>> res = new ArrayList<>();
        for (ServiceInstance<ResourceDescriptor> instance : getCache(name).getInstances()) {
            if (isVersion(instance, version)) {
                res.add(instance);
            }
        }
        return res;
    }

    /**
     * @return a started provider choosing among the instances of the name and version with the strategy, or null while
     * none is registered.
     */
    public synchronized ServiceProvider<ResourceDescriptor> getServiceProvider(String name, final String version,
                                                                               ProviderStrategy<ResourceDescriptor> strategy) throws Exception {
        // Checked on every call, so even a provider that already exists is not returned while no
        // instance of its version is registered.
        if (getServiceInstances(name, version).isEmpty()) {
            return null;
        }
        // The strategy is used only when the provider is first built; later calls with the same
        // name and version get that provider whatever strategy they pass.
        String key = name + "/" + version;
        ServiceProvider<ResourceDescriptor> provider = providers.get(key);
        if (provider == null) {
            provider = discovery.serviceProviderBuilder()
                    .serviceName(name)
                    .providerStrategy(strategy)
                    .additionalFilter(new InstanceFilter<ResourceDescriptor>() {
                        @Override
                        public boolean apply(ServiceInstance<ResourceDescriptor> instance) {
                            return isVersion(instance, version);
                        }
                    })
                    .build();
            provider.start();
            providers.put(key, provider);
        }
        return provider;
    }

    /**
     * Calls back once, with the first instance of the name and version, at once if one is registered already.
     */
    public void onAvailable(String name, final String version, final ServiceAvailableCallback callback) {
        final org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache;
        try {
            cache = getCache(name);
        } catch (Exception e) {
            throw new RuntimeException("Could not watch service '" + name + "'", e);
        }
        // Makes sure the callback runs once, even when cache changes arrive on several threads at
        // the same time.
        final AtomicBoolean called = new AtomicBoolean(false);
        ServiceCacheListener listener = new ServiceCacheListener() {
            @Override
            public void cacheChanged() {
                for (ServiceInstance<ResourceDescriptor> instance : cache.getInstances()) {
                    if (isVersion(instance, version) && !called.getAndSet(true)) {
                        // The listener removes itself before calling back, so later cache changes
                        // no longer reach it.
                        cache.removeListener(this);
                        callback.available(instance);
                        return;
                    }
                }
            }

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
            }
        };
        cache.addListener(listener);
        // Run once by hand after the listener is added, so an instance already cached is reported
        // at once; adding the listener first means no instance that arrives in between is missed.
        listener.cacheChanged();
    }

    public synchronized void shutdown() throws IOException {
        for (ServiceProvider<ResourceDescriptor> provider : providers.values()) {
            provider.close();
        }
        providers.clear();
        for (org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache : caches.values()) {
            cache.close();
        }
        caches.clear();
        if (discovery != null) {
            discovery.close();
        }
    }

    private synchronized org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> getCache(String name) throws Exception {
        org.apache.curator.x.discovery.ServiceCache<ResourceDescriptor> cache = caches.get(name);
        if (cache == null) {
            LOG.debug("Watching instances of service '{}' under {}", name, servicePath);
            cache = discovery.serviceCacheBuilder().name(name).build();
            cache.start();
            caches.put(name, cache);
        }
        return cache;
    }

    private static boolean isVersion(ServiceInstance<ResourceDescriptor> instance, String version) {
        // version must not be null, since equals is called on it.
        return instance.getPayload() != null && version.equals(instance.getPayload().getVersion());
    }

    public interface ServiceAvailableCallback {
        void available(ServiceInstance<ResourceDescriptor> resource);
    }
}
