package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Reads which configset a collection uses and the files of the configsets kept in ZooKeeper under "/configs"
 */
public class ZkConfManager {
  static final String CONFIGS_ZKNODE = "/configs";
  private static final String COLLECTIONS_ZKNODE = "/collections";

  private static final ObjectMapper mapper = ObjectMapperFactory.create();

  private final CuratorFramework curator;

  public ZkConfManager(CuratorFramework curator) {
    this.curator = curator;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class CollectionProps {
    public String configName;
  }

  /**
   * @return the name of the configset the collection was created with (the data of "/collections/{collection}")
   */
  public String getConfigSetForCollection(String collection) throws Exception {
    byte[] data = curator.getData().forPath(ZKPaths.makePath(COLLECTIONS_ZKNODE, collection));
    return mapper.readValue(data, CollectionProps.class).configName;
  }

  /**
   * @return the content of a file of the configset, null when the configset has no such file
   */
  public byte[] getConfigFile(String configSet, String fileName) throws Exception {
    String path = ZKPaths.makePath(ZKPaths.makePath(CONFIGS_ZKNODE, configSet), fileName);
    if (curator.checkExists().forPath(path) == null) {
      return null;
    }
    return curator.getData().forPath(path);
  }

  public void setConfigFile(String configSet, String fileName, byte[] data) throws Exception {
    String path = ZKPaths.makePath(ZKPaths.makePath(CONFIGS_ZKNODE, configSet), fileName);
    if (curator.checkExists().forPath(path) == null) {
      curator.create().creatingParentsIfNeeded().forPath(path, data);
    } else {
      curator.setData().forPath(path, data);
    }
  }
}
