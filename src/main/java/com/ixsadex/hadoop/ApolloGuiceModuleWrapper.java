/*
 * Boots a Governator lifecycle injector for the Apollo components, pointing Curator at the
 * ZooKeeper connect string given to the constructor. start writes that string into the global
 * Archaius configuration and wraps that configuration as the configuration provider. It then
 * builds the injector from a bootstrap module plus three loading modules and starts the lifecycle.
 * getInstance and close use what start leaves behind, so both need start to have run first.
 */
package com.ixsadex.hadoop;

import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.ixsadex.apollo.call.CallBuilder;
import com.ixsadex.apollo.call.impl.HttpCallBuilder;
import com.ixsadex.apollo.call.impl.ServiceCallBuilder;
import com.ixsadex.apollo.call.impl.SolrCallBuilder;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.component.BlobStoreResourceLoader;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.index.IndexStageLoadingModule;
import com.ixsadex.apollo.service.ApolloGuiceContextListener;
import com.ixsadex.apollo.service.aggregation.AggregatorLoadingModule;
import com.ixsadex.apollo.service.aggregation.FunctionLoadingModule;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.configuration.ArchaiusConfigurationProvider;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.guice.BootstrapModule;
import com.netflix.governator.guice.LifecycleInjector;

import org.apache.commons.configuration.AbstractConfiguration;

public class ApolloGuiceModuleWrapper {

    private final String curatorZkConnect;

    private Injector injector;
    private LifecycleInjector lifecycleInjector;

    public ApolloGuiceModuleWrapper(String curatorZkConnect) {
        this.curatorZkConnect  = curatorZkConnect;
    }

    public void start() throws Exception {
        AbstractConfiguration configuration = ConfigurationManager.getConfigInstance();
        // Set before the provider and injector are built, so components configured from
        // "curator.zk.connect" read this value; it goes into the process-wide configuration
        // instance, so any other reader of that instance sees it too.
        configuration.setProperty("curator.zk.connect", curatorZkConnect);

        ArchaiusConfigurationProvider provider = ArchaiusConfigurationProvider
                .builder()
                .withConfigurationManager(configuration)
                .build();

        LifecycleInjector lifecycleInjector = LifecycleInjector.builder()
                .withBootstrapModule(new BootstrapModule() {
                    @Override
                    public void configure(BootstrapBinder binder) {
                        ApolloGuiceContextListener.applyWhenReadyBinder(binder);
                        binder.bind(ResourceLoader.class).to(BlobStoreResourceLoader.class);
                        // A set binding: whoever injects Set<CallBuilder> receives the service,
                        // HTTP and Solr builders together.
                        Multibinder<CallBuilder> mb = Multibinder.newSetBinder(binder, CallBuilder.class);
                        mb.addBinding().to(ServiceCallBuilder.class);
                        mb.addBinding().to(HttpCallBuilder.class);
                        mb.addBinding().to(SolrCallBuilder.class);
                        binder.bindConfigurationProvider().toInstance(provider);
                    }
                })
                .withAdditionalModules(new IndexStageLoadingModule(), new AggregatorLoadingModule(), new FunctionLoadingModule())
                .build();

        lifecycleInjector.getLifecycleManager().start();
        // Neither field is assigned if building, starting or creating the injector throws.
        injector = lifecycleInjector.createInjector();
        this.lifecycleInjector = lifecycleInjector;
    }

    public <T> T getInstance(Class<T> klass) {
        return injector.getInstance(klass);
    }

    public void close() {
        CloseableRegistry.closeAll();
        lifecycleInjector.getLifecycleManager().close();
    }
}
