/*
 * Copies every file of a classpath configset template into ZooKeeper as the configset named after
 * the collection, going through ZkConfManager for each write. The file list comes either from jar
 * entries or from a directory tree, depending on where the template resource resolves. Only
 * solrconfig.xml is altered on the way, its luceneMatchVersion set to the Lucene version reported
 * by InfoAPI. deleteConfigSet removes a configset node with all its children.
 */
package com.ixsadex.apollo.solr.client;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uploads the configset templates shipped with the library (resources "solr/configsets/{template}/conf/") to
 * ZooKeeper as a collection's configset, and deletes configsets.
 */
public class ZkConfUploader {
  private static final Logger LOG = LoggerFactory.getLogger(ZkConfUploader.class);
  private static final String TEMPLATES = "solr/configsets/";
  private static final String DEFAULT_TEMPLATE = "default";
  private static final String SOLRCONFIG = "solrconfig.xml";
  /**
   * [^<]* keeps the match inside a single element, from its opening tag to the first following
   * closing tag.
   */
  private static final Pattern LUCENE_MATCH_VERSION = Pattern.compile("<luceneMatchVersion>[^<]*</luceneMatchVersion>");

  private final CuratorFramework curator;
  private final InfoAPI infoAPI;
  private final ZkConfManager zkConfManager;

  public ZkConfUploader(CuratorFramework curator, InfoAPI infoAPI) {
    this.curator = curator;
    this.infoAPI = infoAPI;
    this.zkConfManager = new ZkConfManager(curator);
  }

  public String uploadConfigsForCollection(String collection) throws Exception {
    return uploadConfigsForCollection(collection, DEFAULT_TEMPLATE);
  }

  /**
   * Uploads the template as the configset named after the collection, its solrconfig.xml matching the Lucene
   * version of the servers
   *
   * @return the name of the configset
   */
  public String uploadConfigsForCollection(String collection, String template) throws Exception {
    // Example: template "default" gives the prefix "solr/configsets/default/conf/", and a file
    // listed as "lang/stopwords.txt" is read from
    // "solr/configsets/default/conf/lang/stopwords.txt".
    String prefix = TEMPLATES + template + "/conf/";
    List<String> files = listTemplateFiles(prefix);
    if (files.isEmpty()) {
      throw new IllegalArgumentException("No configset template " + template + " in the classpath");
    }
    // The server version is fetched once, before any file is written, so a failure here uploads
    // nothing.
    String luceneVersion = infoAPI.getSystemInfo().version.luceneSpecVersion;
    for (String file : files) {
      byte[] data;
      try (InputStream in = getClass().getClassLoader().getResourceAsStream(prefix + file)) {
        data = ByteStreams.toByteArray(in);
      }
      if (SOLRCONFIG.equals(file)) {
        Matcher m = LUCENE_MATCH_VERSION.matcher(new String(data, StandardCharsets.UTF_8));
        // replaceFirst changes only the first occurrence and returns the text unchanged when there
        // is none; the bytes are decoded and re-encoded as UTF-8 either way.
        data = m.replaceFirst("<luceneMatchVersion>" + luceneVersion + "</luceneMatchVersion>").getBytes(StandardCharsets.UTF_8);
      }
      // Files already in the configset are overwritten, and files the template lacks are left in
      // place.
      zkConfManager.setConfigFile(collection, file, data);
    }
    LOG.info("Uploaded configset {} from template {}: {}", collection, template, files);
    return collection;
  }

  public void deleteConfigSet(String configSet) throws Exception {
    String path = ZKPaths.makePath(ZkConfManager.CONFIGS_ZKNODE, configSet);
    // Deleting a configset that does not exist is a no-op.
    if (curator.checkExists().forPath(path) != null) {
      curator.delete().deletingChildrenIfNeeded().forPath(path);
    }
  }

  // The template files, relative to the template's conf directory, from a directory or a jar in the classpath
  private List<String> listTemplateFiles(String prefix) throws IOException {
    List<String> files = new ArrayList<>();
    URL url = getClass().getClassLoader().getResource(prefix);
    if (url == null) {
      return files;
    }
    if ("jar".equals(url.getProtocol())) {
      // Every entry of the whole jar is scanned and kept only if it lies under the prefix;
      // directory entries are skipped, and nested paths keep their subdirectory part.
      JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
      Enumeration<JarEntry> entries = jar.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
          files.add(entry.getName().substring(prefix.length()));
        }
      }
    } else {
      // Any protocol other than jar is treated as a file URL turned into a directory.
      listFiles(new File(URI.create(url.toString())), "", files);
    }
    return files;
  }

  private static void listFiles(File dir, String relative, List<String> files) {
    File[] children = dir.listFiles();
    // listFiles returns null when the path is not a directory or cannot be read, which ends that
    // branch with no files.
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        listFiles(child, relative + child.getName() + "/", files);
      } else {
        files.add(relative + child.getName());
      }
    }
  }
}
