package com.ixsadex.apollo.service;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.netflix.governator.guice.BootstrapBinder;
import com.netflix.governator.lifecycle.DefaultLifecycleListener;

import java.io.Closeable;

public class ApolloGuiceContextListener {

    /**
     * Each object the injector makes is ready once injected; one that holds a resource (a
     * {@link Closeable}) is then registered with {@link CloseableRegistry}, which closes it.
     */
    public static void applyWhenReadyBinder(BootstrapBinder binder) {
        binder.bindLifecycleListener().toInstance(new DefaultLifecycleListener() {
            @Override
            public <T> void objectInjected(TypeLiteral<T> type, T obj) {
                if (obj instanceof Closeable) {
                    CloseableRegistry.register((Closeable) obj);
                }
            }
        });
    }
}
