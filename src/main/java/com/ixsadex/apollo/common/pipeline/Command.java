/*
 * Holds an immutable command name with string parameters; Jackson reads it through the annotated
 * constructor and writes it from the annotated fields, ignoring unknown JSON properties. The
 * constructor normalises the parameters so the map is never null, which lets equals and hashCode
 * use it without a null check.
 */
package com.ixsadex.apollo.common.pipeline;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * A command carried by a PipelineDocument (delete, commit, delete_query...), with its parameters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command
{
    /**
     * Equal to any Command built with the name "delete" and null or empty params, since both end
     * up as an empty map.
     */
    public static final Command COMMAND_DELETE = new Command("delete", null);

    public static final Command COMMAND_COMMIT = new Command("commit", null);

    @JsonProperty("name")
    private final String name;

    @JsonProperty("params")
    private final Map<String, String> params;

    @JsonCreator
    public Command(@JsonProperty("name") String cmd, @JsonProperty("params") Map<String, String> params)
    {
        this.name = cmd;
        if (params != null) {
            // Copying first means later changes to the caller's map do not alter this command or
            // its hash code.
            this.params = Collections.unmodifiableMap(new HashMap<>(params));
        }
        else {
            this.params = Collections.emptyMap();
        }
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    @Override
    public String toString()
    {
        return "Command [name=" + name + ", params=" + params + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Command command = (Command) o;

        if (name != null ? !name.equals(command.name) : command.name != null) return false;
        return params.equals(command.params);
    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + params.hashCode();
        return result;
    }
}
