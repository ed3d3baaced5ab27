/*
 * Holds the settings for a stage that looks up values in a database through JDBC: driver class,
 * connection string, credentials, a prepared SQL statement, and optional tuning values. Jackson
 * builds the object through the annotated constructor, which rejects any statement that does not
 * begin with select and turns a missing key list into an empty one. The getters return the stored
 * values under the same JSON names. Other defaults shown in the schema annotations, such as rows
 * 10 or join true, are not applied here, so those getters can return null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

@JsonTypeName( "jdbc-query-lookup" )
@Annotations.Schema( type = "jdbc-query-lookup", title = "JDBC Query Lookup", description = "Connect to a database and lookup one or more values and inject them into the context" )
public class JDBCQueryStageConfig extends StageConfig
{
    @Annotations.SchemaProperty( title = "JDBC Driver", description = "The fully qualified class name of the JDBC Driver to use.", required = true )
    private final String driver;

    @Annotations.SchemaProperty( title = "Connection URI", description = "The connection string for the database", required = true )
    private final String connection;

    @Annotations.SchemaProperty( title = "Username", description = "The username to connect to the database.", required = true )
    private final String username;

    /**
     * The password is stored and returned by getPassword as given; the "secret" hint is schema
     * metadata only and changes nothing in this class.
     */
    @Annotations.SchemaProperty( title = "Password", description = "The password to connect to the database.", required = true, hints = "secret" )
    private final String password;

    @Annotations.SchemaProperty( title = "SQL Prepared Statement", description = "The SQL Prepared Statement to execute when bound with values.", required = true, hints = "lengthy" )
    private final String preparedStatement;

    /**
     * Stays null when the JSON omits it; the default of 10 appears only in the schema annotation.
     */
    @Annotations.SchemaProperty( title = "Rows", description = "The number of rows to return", defaultValue = "10", hints = "advanced" )
    private Integer rows;

    @Annotations.SchemaProperty( title = "Join with Request", description = "If true, the results will be added on to the request using the prefix key and the row id, else the results will be put in the pipeline context using", defaultValue = "true", hints = "advanced" )
    private Boolean join;

    @Annotations.SchemaProperty( title = "Prepared Statement Keys", description = "The keys in the Request/Header/Context to use to map request attributes into the prepared statement.  These must map to the '?'s in your prepared statement.  They must also be able to be resolved as the first parameter of that name in a request.", hints = "advanced" )
    private List<String> preparedStatementKeys;

    @Annotations.SchemaProperty( title = "Result Prefix Key", description = "The string to use as a prefix for all values", hints = "advanced" )
    private String prefix;

    /**
     * Stored as given. The schema describes -1 as "use the driver default", but no value is
     * checked or replaced here.
     */
    @Annotations.SchemaProperty( title = "Fetch Size", description = "The JDBC Fetch Size to use.  If -1, use the driver default.", defaultValue = "-1", hints = "advanced" )
    private Integer fetchSize;

    @JsonCreator
    public JDBCQueryStageConfig( @JsonProperty( "id" ) String id
                                , @JsonProperty( "driver" ) String driver
                                , @JsonProperty( "connection" ) String connection
                                , @JsonProperty( "username" ) String username
                                , @JsonProperty( "password" ) String password
                                , @JsonProperty( "preparedStatement" ) String preparedStatement
                                , @JsonProperty( "preparedStatementKeys" ) List<String> preparedStatementKeys
                                , @JsonProperty( "prefix" ) String prefix
                                , @JsonProperty( "fetchSize" ) Integer fetchSize
                                , @JsonProperty( "join" ) Boolean join
                                , @JsonProperty( "rows" ) Integer rows )
    {
        super( id );
        // The statement is trimmed and lower-cased with Locale.ROOT, so the result does not depend
        // on the default locale, and then must begin with "select". For example, "  SELECT id FROM
        // t" passes, while "update t set x=1" throws before any field is assigned, so no object is
        // created.
        if ( !preparedStatement.trim().toLowerCase( Locale.ROOT ).startsWith( "select" ) )
        {
            throw new RuntimeException( "Only select statements are allowed" );
        }
        this.driver = driver;
        this.connection = connection;
        this.username = username;
        this.password = password;
        this.preparedStatement = preparedStatement;
        // A supplied list is wrapped in an unmodifiable view, so callers of the getter cannot
        // change it. A missing list becomes the shared empty list, so getPreparedStatementKeys
        // never returns null.
        if ( preparedStatementKeys != null )
        {
            this.preparedStatementKeys = Collections.unmodifiableList( preparedStatementKeys );
        }
        else
        {
            this.preparedStatementKeys = Collections.emptyList(); //never null
        }
        // These four optional values are kept exactly as received and may be null.
        this.rows = rows;
        this.join = join;
        this.fetchSize = fetchSize;
        this.prefix = prefix;
    }

    @JsonProperty( "fetchSize" )
    public Integer getFetchSize()
    {
        return fetchSize;
    }

    @JsonProperty( "preparedStatementKeys" )
    public List<String> getPreparedStatementKeys()
    {
        return preparedStatementKeys;
    }

    @JsonProperty( "connection" )
    public String getConnection()
    {
        return connection;
    }

    /**
     * Returns the boxed value, which is null when "join" was absent from the JSON; callers must
     * handle that case.
     */
    @JsonProperty( "join" )
    public Boolean isJoin()
    {
        return join;
    }

    @JsonProperty( "prefix" )
    public String getPrefix()
    {
        return prefix;
    }

    @JsonProperty( "driver" )
    public String getDriver()
    {
        return driver;
    }

    @JsonProperty( "username" )
    public String getUsername()
    {
        return username;
    }

    @JsonProperty( "password" )
    public String getPassword()
    {
        return password;
    }

    @JsonProperty( "preparedStatement" )
    public String getPreparedStatement()
    {
        return preparedStatement;
    }

    @JsonProperty( "rows" )
    public Integer getRows()
    {
        return rows;
    }
}
