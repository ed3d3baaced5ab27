/*
 * Configuration for a stage that looks up an Active Directory user's security identifiers and
 * builds a security filter from them. It carries the LDAP server address, the bind credentials and
 * the cache settings. Jackson builds it from JSON through the annotated constructor and writes it
 * back through the annotated getters. The constructor fills in defaults for missing cache
 * settings, so the three cache getters never return null. Equality and hash code extend the base
 * class's and cover all six fields, including the password.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("active-directory-security-trimming")
@Schema(type = "active-directory-security-trimming",
        title = "Active Directory Security Trimming",
        description = "Retrieve AD user's security identifiers and build security filter"
)
public class ActiveDirectorySecurityTrimmingConfig extends StageConfig {

    @SchemaProperty(required = true,
            title = "Active Directory Url",
            description = "E.g. ldap://hostname:port")
    @StringProperty(format = "ldap://[^:]+(:\\d+)?")
    private final String server;

    @SchemaProperty(required = true,
            title = "Bind Name",
            description = "username in userPrincipalName format (e.g. user@example.com)")
    @StringProperty(format = "[^@]+@.+")
    private final String bindName;

    @SchemaProperty(required = true,
            title = "Bind Password",
            hints = "secret")
    private final String bindPassword;

    /**
     * Boxed so the constructor can tell an absent value from an explicit false. The schema
     * defaults here match the values the constructor substitutes.
     */
    @SchemaProperty(title = "Enable Cache",
            defaultValue = "true",
            hints = "advanced")
    @BooleanProperty(defaultValue = true)
    private final Boolean enableCache;

    @SchemaProperty(title = "Cache Size",
            defaultValue = "1000",
            hints = "advanced")
    @IntegerProperty
    private final Integer cacheSize;

    /**
     * Given in seconds, so the default of 3600 is one hour.
     */
    @SchemaProperty(title = "Cache Expiration Time",
            description = "(in seconds)",
            defaultValue = "3600",
            hints = "advanced")
    @IntegerProperty
    private final Integer expirationTime;

    /**
     * Required fields are stored as given, with no null check. Only the three cache settings get
     * defaults. For example, JSON with only id, server, bindName and bindPassword gives
     * enableCache true, cacheSize 1000 and expirationTime 3600. Explicit values such as false or 0
     * are kept unchanged.
     */
    @JsonCreator
    public ActiveDirectorySecurityTrimmingConfig(@JsonProperty("id") String id,
                                                 @JsonProperty("server") String server,
                                                 @JsonProperty("bindName") String bindName,
                                                 @JsonProperty("bindPassword") String bindPassword,
                                                 @JsonProperty("enableCache") Boolean enableCache,
                                                 @JsonProperty("cacheSize") Integer cacheSize,
                                                 @JsonProperty("expirationTime") Integer expirationTime) {
        super(id);
        this.server = server;
        this.bindName = bindName;
        this.bindPassword = bindPassword;
        // A null here covers both an absent key and an explicit JSON null. Either one becomes
        // true.
        if (enableCache == null) {
            this.enableCache = true;
        } else {
            this.enableCache = enableCache;
        }
        if (cacheSize == null) {
            this.cacheSize = 1000;
        } else {
            this.cacheSize = cacheSize;
        }
        if (expirationTime == null) {
            this.expirationTime = 3600;
        } else {
            this.expirationTime = expirationTime;
        }
    }

    @JsonProperty("server")
    public String getServer() {
        return server;
    }

    @JsonProperty("bindName")
    public String getBindName() {
        return bindName;
    }

    @JsonProperty("bindPassword")
    public String getBindPassword() {
        return bindPassword;
    }

    @JsonProperty("enableCache")
    public Boolean getEnableCache() {
        return enableCache;
    }

    @JsonProperty("cacheSize")
    public Integer getCacheSize() {
        return cacheSize;
    }

    @JsonProperty("expirationTime")
    public Integer getExpirationTime() {
        return expirationTime;
    }

    /**
     * Starts from the base class hash and folds in each field with a multiplier of 31. A null
     * field adds 0. It uses the same six fields as equals, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((bindName == null) ? 0 : bindName.hashCode());
        result = prime * result + ((bindPassword == null) ? 0 : bindPassword.hashCode());
        result = prime * result + ((cacheSize == null) ? 0 : cacheSize.hashCode());
        result = prime * result + ((enableCache == null) ? 0 : enableCache.hashCode());
        result = prime * result + ((expirationTime == null) ? 0 : expirationTime.hashCode());
        result = prime * result + ((server == null) ? 0 : server.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Comparing exact classes means a subclass instance never equals this class. It also
        // guarantees the cast on the next line succeeds.
        if (getClass() != obj.getClass())
            return false;
        ActiveDirectorySecurityTrimmingConfig other = (ActiveDirectorySecurityTrimmingConfig) obj;
        // Each field is compared so that two nulls count as equal, and a null against a non-null
        // counts as unequal. The pattern repeats for the remaining fields.
        if (bindName == null) {
            if (other.bindName != null)
                return false;
        } else if (!bindName.equals(other.bindName))
            return false;
        if (bindPassword == null) {
            if (other.bindPassword != null)
                return false;
        } else if (!bindPassword.equals(other.bindPassword))
            return false;
        if (cacheSize == null) {
            if (other.cacheSize != null)
                return false;
        } else if (!cacheSize.equals(other.cacheSize))
            return false;
        if (enableCache == null) {
            if (other.enableCache != null)
                return false;
        } else if (!enableCache.equals(other.enableCache))
            return false;
        if (expirationTime == null) {
            if (other.expirationTime != null)
                return false;
        } else if (!expirationTime.equals(other.expirationTime))
            return false;
        if (server == null) {
            if (other.server != null)
                return false;
        } else if (!server.equals(other.server))
            return false;
        return true;
    }

}
