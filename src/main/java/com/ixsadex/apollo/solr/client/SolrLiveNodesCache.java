/*
 * Holds a ZooKeeper cache of the children of the SolrCloud live-nodes znode and turns each child's
 * name into a base URL on request. Construction blocks until the first listing is loaded, after
 * which the cache follows nodes joining and leaving; close stops it.
 */
package com.ixsadex.apollo.solr.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.ZKPaths;

/**
 * Keeps the base URLs of the live Solr nodes, watching the SolrCloud "/live_nodes" znode
 */
public class SolrLiveNodesCache implements Closeable {
  private static final String LIVE_NODES = "/live_nodes";

  private final PathChildrenCache cache;
  private final String urlScheme;

  public SolrLiveNodesCache(CuratorFramework curator, String urlScheme) throws Exception {
    this.urlScheme = urlScheme;
    // The last argument is false, so only child names are cached, not their data; the names alone
    // give the URLs.
    cache = new PathChildrenCache(curator, LIVE_NODES, false);
    // This start mode fills the cache before returning, so getLiveNodes can be called at once
    // after construction.
    cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
  }

  public List<String> getLiveNodes() {
    List<String> nodes = new ArrayList<>();
    // Builds a new list from the cache's current snapshot on each call, so callers may change it.
    for (ChildData child : cache.getCurrentData()) {
      nodes.add(getBaseUrl(ZKPaths.getNodeFromPath(child.getPath())));
    }
    return nodes;
  }

  // A node name is host:port_context, the context URL-encoded (e.g. "127.0.0.1:8983_solr")
  private String getBaseUrl(String nodeName) {
    int offset = nodeName.indexOf('_');
    String hostAndPort = nodeName.substring(0, offset);
    String path;
    try {
      path = URLDecoder.decode(nodeName.substring(offset + 1), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return urlScheme + "://" + hostAndPort + (path.isEmpty() ? "" : "/" + path);
  }

  @Override
  public void close() throws IOException {
    cache.close();
  }
}
