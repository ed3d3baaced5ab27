/*
 * Wraps the Solr core admin endpoint, sending each operation through the inherited doGetRequest
 * with wt=json and an action parameter that selects the operation. The status calls bind the JSON
 * reply into the nested SolrCoreAdminStatusResponse, SolrCoreStatus and SolrCoreIndex classes.
 * Create binds only the returned core name, while reload and unload discard the reply. Each call
 * builds a fresh parameter map, so this class keeps no request state of its own beyond what the
 * base class holds.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class CoreAdminAPI extends BaseSolrAPI {

  /**
   * Shared by all five operations; the action parameter, not the path, tells the server what to
   * do.
   */
  private static final String url = "/admin/cores";

  /**
   * Targets one fixed base URI, while the package-private constructor below takes a
   * SolrLoadBalancer instead; both only hand their arguments to BaseSolrAPI.
   */
  public CoreAdminAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  CoreAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * Asks for the status of one core and picks it out of the status map, which is keyed by core
   * name; Map.get yields null when that name is not a key.
   */
  public SolrCoreStatus getCoreStatus(String core) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();

    params.add("wt", "json");
    params.add("action", "STATUS");
    params.add("core", core);
    SolrCoreAdminStatusResponse resp = doGetRequest(url, params, SolrCoreAdminStatusResponse.class);

    return resp.status.get(core);
  }

  /**
   * The same STATUS request without a core parameter; the whole response is returned so callers
   * also see initFailures and defaultCoreName.
   */
  public SolrCoreAdminStatusResponse getAllCoreStatus() throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();

    params.add("wt", "json");
    params.add("action", "STATUS");
    return doGetRequest(url, params, SolrCoreAdminStatusResponse.class);
  }

  /**
   * config, schema and dataDir are sent only when non-null, and persist and loadOnStartup only
   * when true, so false is expressed by leaving the parameter out rather than sending false.
   */
  public void createCore(String coreName, String instanceDir, String config, String schema, String dataDir, boolean persist, boolean loadOnStartup, Map<String, String> coreProps) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();

    params.add("wt", "json");
    params.add("action", "CREATE");
    params.add("name", coreName);
    params.add("instanceDir", instanceDir);

    if (config != null) {
      params.add("config", config);
    }

    if (schema != null) {
      params.add("schema", schema);
    }

    if (dataDir != null) {
      params.add("dataDir", dataDir);
    }

    if (persist) {
      params.add("persist", Boolean.toString(persist));
    }

    if (loadOnStartup) {
      params.add("loadOnStartup", Boolean.toString(loadOnStartup));
    }

    // Add other core properties
    if (coreProps != null) {
      // Each extra property gets a prefix, e.g. the entry shard to s1 becomes property.shard=s1;
      // keys cannot repeat because they come from a Map.
      for (Map.Entry<String, String> coreProp : coreProps.entrySet()) {
        params.add("property." + coreProp.getKey(), coreProp.getValue());
      }
    }

    SolrCoreAdminCreateResponse resp = doGetRequest(url, params, SolrCoreAdminCreateResponse.class);
    // Evaluated only when the JVM runs with assertions enabled (-ea); otherwise the reply is read
    // and ignored.
    assert resp.core.equals(coreName);
  }

  public void reloadCore(String coreName) throws SolrAPIException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();

    params.add("wt", "json");
    params.add("action", "RELOAD");
    params.add("core", coreName);
    // The two-argument overload takes no response class, so nothing is bound and only
    // SolrAPIException can surface, matching the narrower throws clause.
    doGetRequest(url, params);
  }

  public void unloadCore(String coreName, boolean deleteIndex, boolean deleteDataDir, boolean deleteInstanceDir) throws SolrAPIException {
    MultivaluedMap<String, String> params = new MultivaluedMapImpl();

    params.add("wt", "json");
    params.add("action", "UNLOAD");
    params.add("core", coreName);

    // Each delete flag is added only when true; with all three false the core is unloaded and no
    // delete options are sent.
    if (deleteIndex) params.add("deleteIndex", Boolean.toString(deleteIndex));
    if (deleteDataDir) params.add("deleteDataDir", Boolean.toString(deleteDataDir));
    if (deleteInstanceDir) params.add("deleteInstanceDir", Boolean.toString(deleteInstanceDir));

    doGetRequest(url, params);
  }

  /**
   * Unknown JSON fields are skipped, so extra keys in the reply do not break binding; the same
   * holds for every model class here.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrCoreAdminStatusResponse {
    public ResponseHeader responseHeader;
    public Map<String, String> initFailures;
    /**
     * Keyed by core name; getCoreStatus looks up its argument here.
     */
    public Map<String, SolrCoreStatus> status;
    public String defaultCoreName;

    @Override
    public String toString() {
      return "SolrCoreAdminStatusResponse [responseHeader=" + responseHeader + ", initFailures=" + initFailures + ", status=" + status + ", defaultCoreName=" + defaultCoreName + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrCoreAdminCreateResponse {
    public String core;

    @Override
    public String toString() {
      return "SolrCoreAdminCreateResponse [core=" + core + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrCoreStatus {
    public String name;
    public boolean isDefaultCore;
    public String instanceDir;
    public String dataDir;
    public String config;
    public String schema;
    public Date startTime;
    public long uptime;
    public SolrCoreIndex index;

    @Override
    public String toString() {
      return "SolrCollectionStatus [name=" + name + ", isDefaultCore=" + isDefaultCore + ", instanceDir=" + instanceDir + ", dataDir=" + dataDir + ", config=" + config + ", schema=" + schema + ", startTime=" + startTime + ", uptime=" + uptime + ", index=" + index + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  static public class SolrCoreIndex {
    public int numDocs;
    public int maxDocs;
    public int deletedDocs;
    public long version;
    public int segmentCount;
    public boolean current;
    public boolean hasDeletions;
    public String directory;
    public Map<String, String> userData;
    public Date lastModified;
    public long sizeInBytes;
    public String size;

    @Override
    public String toString() {
      return "SolrCollectionIndex [numDocs=" + numDocs + ", maxDocs=" + maxDocs + ", deletedDocs=" + deletedDocs + ", version=" + version + ", segmentCount=" + segmentCount + ", current=" + current + ", hasDeletions=" + hasDeletions + ", directory=" + directory + ", userData=" + userData + ", lastModified=" + lastModified + ", sizeInBytes=" + sizeInBytes + ", size=" + size + "]";
    }
  }
}
