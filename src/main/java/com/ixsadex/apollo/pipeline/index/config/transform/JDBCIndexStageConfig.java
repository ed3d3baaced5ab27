/*
 * Holds the settings for a JDBC lookup stage, bound from JSON under the type name
 * jdbc-index-lookup. These are the driver class, the connection string and credentials, a prepared
 * statement with the context keys that fill its placeholders, and optional rows, fetch size, join
 * and prefix settings. The constructor refuses any statement that does not start with select.
 * Otherwise it stores the values as given, apart from turning a null key list into an empty one.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName("jdbc-index-lookup")
@Schema(type="jdbc-index-lookup",
        title="JDBC Lookup",
        description="Connect to a database and lookup one or more values and inject them into the context")
public class JDBCIndexStageConfig extends StageConfig {

    @SchemaProperty(title = "JDBC Driver",
            description="The fully qualified class name of the JDBC Driver to use.",
            required = true)
    private final String driver;

    @SchemaProperty(title = "Connection URI",
            description = "The connection string for the database",
            required = true)
    private final String connection;

    @SchemaProperty(title = "Username",
            description = "The username to connect to the database.",
            required = true)
    private final String username;

    @SchemaProperty(title = "Password",
            description = "The password to connect to the database.",
            required = true,
            hints = "secret")
    private final String password;

    @SchemaProperty(title = "SQL Prepared Statement",
            description = "The SQL Prepared Statement to execute when bound with values.",
            required = true,
            hints = "lengthy")
    private final String preparedStatement;

    /**
     * Stored as given; an absent value stays null rather than taking the schema default.
     */
    @SchemaProperty(title = "Rows",
            description = "The number of rows to return.  -1 for all rows (be wary of memory usage for this)",
            defaultValue = "-1",
            hints = "advanced")
    private Integer rows;

    @SchemaProperty(title = "Fetch Size",
            description = "The JDBC Fetch Size to use.  If -1, use the driver default.",
            defaultValue = "-1",
            hints = "advanced")
    private Integer fetchSize;

    @SchemaProperty(title = "Join with Document",
            description = "If true, the results will be added on to the document using the prefix key and the row id, else the results " +
                    "will be put in the pipeline context using",
            defaultValue = "true",
            hints = "advanced")
    private Boolean join;

    /**
     * Each key names a pipeline context value bound to one '?' placeholder of the statement.
     */
    @SchemaProperty(title = "Prepared Statement Keys",
            description = "The keys in the Pipeline Context to use to map request attributes into the prepared statement.  These must map to the '?'s " +
                    "in your prepared statement.  They must also be able to be resolved as the first parameter of that name in a request.",
            hints = "advanced")
    private List<String> preparedStatementKeys;

    @SchemaProperty(title = "Result Prefix Key",
            description = "The string to use as a prefix for all values",
            hints = "advanced")
    private String prefix;


    @JsonCreator
    public JDBCIndexStageConfig(@JsonProperty("id") String id,
                                @JsonProperty("driver") String driver,
                                @JsonProperty("connection") String connection,
                                @JsonProperty("username") String username,
                                @JsonProperty("password") String password,
                                @JsonProperty("preparedStatement") String preparedStatement,
                                @JsonProperty("preparedStatementKeys") List<String> preparedStatementKeys,
                                @JsonProperty("prefix") String prefix,
                                @JsonProperty("fetchSize") Integer fetchSize,
                                @JsonProperty("join") Boolean join,
                                @JsonProperty("rows") Integer rows) {
        super(id);
        // The statement is trimmed and lowercased before the prefix test, so "  SELECT id FROM t"
        // passes while "update t set x = 1" throws, and Locale.ROOT keeps that case mapping the
        // same under any default locale. Because this runs before any field is set, a rejected
        // statement leaves no object, and a null statement fails here with a NullPointerException.
        if (!preparedStatement.trim().toLowerCase(Locale.ROOT).startsWith("select")) {
            throw new RuntimeException("Only select statements are allowed");
        }
        this.driver = driver;
        this.connection = connection;
        this.username = username;
        this.password = password;
        this.preparedStatement = preparedStatement;
        // Null keys become an empty list so callers can iterate without a check.
        if (preparedStatementKeys != null) {
            this.preparedStatementKeys = Collections.unmodifiableList(preparedStatementKeys);
        } else {
            this.preparedStatementKeys = Collections.emptyList();
        }
        // These four are stored without defaults and may be null when absent from the JSON.
        this.rows = rows;
        this.join = join;
        this.fetchSize = fetchSize;
        this.prefix = prefix;
    }

    @JsonProperty("fetchSize")
    public Integer getFetchSize() {
        return fetchSize;
    }

    @JsonProperty("preparedStatementKeys")
    public List<String> getPreparedStatementKeys() {
        return preparedStatementKeys;
    }

    @JsonProperty("connection")
    public String getConnection() {
        return connection;
    }

    /**
     * Returns a Boolean, so a join setting absent from the JSON comes back as null, not false.
     */
    @JsonProperty("join")
    public Boolean isJoin() {
        return join;
    }

    @JsonProperty("prefix")
    public String getPrefix() {
        return prefix;
    }

    @JsonProperty("driver")
    public String getDriver() {
        return driver;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    /**
     * The password is annotated as a JSON property, so it is written out with the rest of the
     * config when serialized.
     */
    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    @JsonProperty("preparedStatement")
    public String getPreparedStatement() {
        return preparedStatement;
    }

    @JsonProperty("rows")
    public Integer getRows() {
        return rows;
    }
}
