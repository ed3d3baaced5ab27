package com.ixsadex.apollo.common;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;

/**
 * Creates the (not yet started) CuratorFramework clients Apollo components talk to ZooKeeper with.
 */
public class ApolloCuratorFrameworkFactory {

    public static CuratorFramework newClient(String zkConnect, RetryPolicy retryPolicy) {
        return CuratorFrameworkFactory.builder()
                .connectString(zkConnect)
                .retryPolicy(retryPolicy)
                .build();
    }
}
