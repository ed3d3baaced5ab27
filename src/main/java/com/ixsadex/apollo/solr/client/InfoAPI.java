/*
 * Fetches node-level system information (mode, Solr and Lucene versions, JVM and host figures) and
 * binds the JSON into nested classes. getSystemInfo first tries the /admin/info/system path. It
 * falls back to /admin/system only when the first attempt fails with a 404, then stamps this
 * client's base URI into the result. Version also parses the Solr spec version string, so callers
 * can require a minimum release.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class InfoAPI extends BaseSolrAPI {

  /**
   * Tried first; oldUrl is used only after this path answers 404.
   */
  private static final String newUrl = "/admin/info/system";
  private static final String oldUrl = "/admin/system";

  InfoAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  InfoAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Both attempts reuse the same params map, which holds just wt=json. Any SolrAPIException that
   * is not a 404, or that carries no error body, is rethrown unchanged; an exception from the
   * fallback request propagates directly, and IOException is never caught here.
   */
  @SuppressWarnings("unchecked")
  public SystemInfo getSystemInfo() throws SolrAPIException, IOException {

    MultivaluedMap<String, String> params = new MultivaluedMapImpl();
    params.add("wt", "json");
    try {
      SystemInfo systemInfo = doGetRequest(newUrl, params, SystemInfo.class);
      return addBaseURI(systemInfo);
    } catch (SolrAPIException e) {
      // e.error may be null, so it is checked before its code is read.
      if (e.error != null && e.error.code == 404) {
        SystemInfo systemInfo = doGetRequest(oldUrl, params, SystemInfo.class);
        return addBaseURI(systemInfo);
      }
      throw e;
    }
  }

  /**
   * Overwrites baseUrl with getBaseUri() even if the reply carried its own baseUrl, so the field
   * records where this client sent the request; a null result passes through untouched.
   */
  private SystemInfo addBaseURI(SystemInfo systemInfo) {
    if (systemInfo != null ) {
      systemInfo.baseUrl = getBaseUri();
    }
    return systemInfo;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SystemInfo {
    /**
     * Bound from the reply's mode string onto the Mode constant of the same name.
     */
    public Mode mode;
    @JsonProperty("baseUrl")
    public String baseUrl;
    @JsonProperty("lucene")
    public Version version;
    @JsonProperty("jvm")
    public JVMInfo jvminfo;
    @JsonProperty("system")
    public HostInfo hostInfo;

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("SystemInfo{");
      sb.append("mode=").append(mode);
      sb.append(", version=").append(version);
      sb.append(", jvminfo=").append(jvminfo);
      sb.append(", hostInfo=").append(hostInfo);
      sb.append('}');
      return sb.toString();
    }
  }

  /**
   * The constant names are the exact strings expected in the mode field, so renaming one changes
   * what binds.
   */
  public enum Mode {
    std,
    solrcloud
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class Version {

    private static final Pattern SOLR_VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)(\\.(\\d+))?(-SNAPSHOT)?");

    @JsonProperty("solr-spec-version")
    public String solrSpecVersion;

    @JsonProperty("lucene-spec-version")
    public String luceneSpecVersion;

    @Override
    public String toString() {
      return "Version [solrSpecVersion=" + solrSpecVersion + ", luceneSpecVersion=" + luceneSpecVersion + "]";
    }

    /**
     * Compares major, then minor, then trivial numerically and decides at the first part that
     * differs; a missing trivial part counts as 0 and the suffix is ignored. E.g. 4.11.1 against
     * 4.2.0: the majors tie at 4, then 11 > 2 gives true, where a string comparison would not. An
     * exact tie returns true. solrSpecVersion must be non-null, because Pattern.matcher rejects
     * null.
     */
    public boolean isSolrVersionAtLeast(int major, int minor, int trivial) {
      Matcher m = SOLR_VERSION_PATTERN.matcher(solrSpecVersion);
      if (m.matches()) {
        int mj = Integer.parseInt(m.group(1));
        int mn = Integer.parseInt(m.group(2));
        // Group 4 is the digits inside the optional third part, while group 3 includes its leading
        // dot.
        String trStr = m.group(4);
        int tr = 0;
        if (trStr != null) {
          tr = Integer.parseInt(trStr);
        }

        if (mj > major) {
          return true;
        } else if (mj < major) {
          return false;
        } else if (mn > minor) {
          return true;
        } else if (mn < minor) {
          return false;
        } else if (tr >= trivial) {
          return true;
        }
      }

      // older version, or the version can't be parsed
      return false;
    }

    /**
     * Manual check that prints to stderr; against 4.2.0 the samples give true, true, true, true,
     * true, false, false in order, the last because 4.1-SNAPSHOT has minor 1 < 2.
     */
    public static void main(String[] args) {
      Version v = new Version();
      v.solrSpecVersion = "4.4-SNAPSHOT";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "4.5.0-SNAPSHOT";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "6.0.0-SNAPSHOT";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "4.7.1";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "4.11.1";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "4.1.0";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));

      v.solrSpecVersion = "4.1-SNAPSHOT";
      System.err.println(v.isSolrVersionAtLeast(4, 2, 0));
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class JVMInfo {
    @JsonProperty("version")
    public String version;
    @JsonProperty("name")
    public String name;
    @JsonProperty("processors")
    public Integer processors;
    /**
     * The JVM memory section is reduced to its raw numbers through JVMMemoryInfo.
     */
    @JsonProperty("memory")
    public JVMMemoryInfo memoryInfo;

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("JVMInfo{");
      sb.append("name='").append(name).append('\'');
      sb.append(", version='").append(version).append('\'');
      sb.append(", processors=").append(processors);
      sb.append(", memoryInfo=").append(memoryInfo);
      sb.append('}');
      return sb.toString();
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class JVMMemoryInfo {
    /**
     * Only the raw subsection is bound, and ignoreUnknown drops the other keys of the memory
     * object.
     */
    @JsonProperty("raw")
    public JVMRawMemoryInfo raw;

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class JVMRawMemoryInfo {
    @JsonProperty("free")
    public long free;
    @JsonProperty("total")
    public long total;
    @JsonProperty("max")
    public long max;
    @JsonProperty("used")
    public long used;
    /**
     * The reply key contains a percent sign, so it needs an explicit mapping onto a legal Java
     * name.
     */
    @JsonProperty("used%")
    public double usedPct;

    @Override
    public String toString() {
      return "JVMRawMemoryInfo{" +
        "free=" + free +
        ", total=" + total +
        ", max=" + max +
        ", used=" + used +
        ", usedPct=" + usedPct +
        '}';
    }
  }

  /**
   * A flat copy of the reply's system section; a primitive field stays 0 when its key is absent,
   * which cannot be told apart from a real zero.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class HostInfo {
    @JsonProperty("name")
    public String name;
    @JsonProperty("version")
    public String version;
    @JsonProperty("arch")
    public String arch;
    @JsonProperty("systemLoadAverage")
    public double systemLoadAverage;
    @JsonProperty("committedVirtualMemorySize")
    public long committedVirtualMemorySize;
    @JsonProperty("freePhysicalMemorySize")
    public long freePhysicalMemorySize;
    @JsonProperty("freeSwapSpaceSize")
    public long freeSwapSpaceSize;
    @JsonProperty("processCpuTime")
    public long processCpuTime;
    @JsonProperty("totalPhysicalMemorySize")
    public long totalPhysicalMemorySize;
    @JsonProperty("totalSwapSpaceSize")
    public long totalSwapSpaceSize;
    @JsonProperty("openFileDescriptorCount")
    public long openFileDescriptorCount;
    @JsonProperty("maxFileDescriptorCount")
    public long maxFileDescriptorCount;
    @JsonProperty("uname")
    public String uname;
    @JsonProperty("uptime")
    public String uptime;

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("HostInfo{");
      sb.append("name='").append(name).append('\'');
      sb.append(", version='").append(version).append('\'');
      sb.append(", arch='").append(arch).append('\'');
      sb.append(", systemLoadAverage=").append(systemLoadAverage);
      sb.append(", committedVirtualMemorySize=").append(committedVirtualMemorySize);
      sb.append(", freePhysicalMemorySize=").append(freePhysicalMemorySize);
      sb.append(", freeSwapSpaceSize=").append(freeSwapSpaceSize);
      sb.append(", processCpuTime=").append(processCpuTime);
      sb.append(", totalPhysicalMemorySize=").append(totalPhysicalMemorySize);
      sb.append(", totalSwapSpaceSize=").append(totalSwapSpaceSize);
      sb.append(", openFileDescriptorCount=").append(openFileDescriptorCount);
      sb.append(", maxFileDescriptorCount=").append(maxFileDescriptorCount);
      sb.append('}');
      return sb.toString();
    }
  }
}
