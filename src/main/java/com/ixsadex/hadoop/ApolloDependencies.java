/*
 * Holds one process-wide ApolloGuiceModuleWrapper: start builds it once, close tears it down so
 * start can build a new one, and getInstance needs start to have run.
 */
package com.ixsadex.hadoop;

public class ApolloDependencies {

    private static ApolloGuiceModuleWrapper loader;

    public static synchronized void start(String curatorZkConnect) throws Exception {
        if (loader == null) {
            // The field is set only after start returns, so a failed start leaves it null and the
            // next call tries again.
            final ApolloGuiceModuleWrapper newLoader = new ApolloGuiceModuleWrapper(curatorZkConnect);
            newLoader.start();
            loader = newLoader;
        }
    }

    public static synchronized void close() {
        if (loader != null) {
            loader.close();
            loader = null;
        }
    }

    public static <T> T getInstance(Class<T> klass) {
        return loader.getInstance(klass);
    }
}
