/*
 * A mutable document passed along a processing pipeline. It holds an id, fields grouped by name
 * into ordered value lists, optional string metadata and an optional list of commands. Jackson
 * sees only the annotated members. On input, the creator constructor groups a flat field list by
 * name; on output, getFlattenedFields turns the groups back into one list. Metadata and commands
 * stay null until they are used, and their getters return empty collections in that case. In the
 * Aggregatable methods the name "id" is sent to the id, not to the field map.
 */
package com.ixsadex.apollo.common.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shaded.org.codehaus.jackson.annotate.JsonAutoDetect;
import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PipelineDocument implements Aggregatable
{
    /**
     * Field name under which setContent stores raw bytes and getContent reads them back.
     */
    public static final String F_RAW_CONTENT = "_raw_content_";

    /**
     * getFieldNames hides field names that start with this prefix.
     */
    public static final String F_RESERVED_PREFIX = "_lw_";

    /**
     * Names of the four top-level JSON properties that this class reads and writes.
     */
    public static final HashSet<String> JSON_FIELD_SET = Sets.newHashSet("id",
                                                                         "fields",
                                                                         "metadata",
                                                                         "commands");

    @JsonProperty("id")
    private String id;

    /**
     * Maps each field name to its values in insertion order. No method replaces the map itself;
     * clear and setFields change only its contents.
     */
    private Map<String, List<PipelineField>> fields = new HashMap<>();

    /**
     * Null until a value is stored. The constructors and setMetadata store null in place of an
     * empty map.
     */
    @JsonProperty("metadata")
    private Map<String, String> metadata;

    @JsonProperty("commands")
    private List<Command> commands;

    public PipelineDocument()
    {
    }

    public PipelineDocument(String id)
    {
        this.id = id;
    }

    @JsonCreator
    public PipelineDocument(@JsonProperty("id") String id,
                            @JsonProperty("fields") List<PipelineField> fields,
                            @JsonProperty("metadata") Map<String, String> metadata,
                            @JsonProperty("commands") List<Command> commands)
    {
        // Delegates with an empty map, so the private constructor sets only id, metadata and
        // commands. The loop then groups the incoming fields by name and keeps their order. For
        // example, fields a1, b1, a2 give a → [a1, a2] and b → [b1].
        this(id, Collections.<String, List<PipelineField>> emptyMap(), metadata, commands);
        if (fields != null) {
            for (PipelineField field : fields) {
                List<PipelineField> list = this.fields.get(field.getName());
                if (list == null) {
                    list = new ArrayList<>(2);
                    this.fields.put(field.getName(), list);
                }
                list.add(field);
            }
        }
    }

    /**
     * Shared copy path. Each field list, the metadata map and the command list are copied
     * shallowly, so the new document can change its own collections without touching the source.
     * The PipelineField and Command objects themselves are shared. Empty metadata or command
     * collections become null.
     */
    private PipelineDocument(String id,
                             Map<String, List<PipelineField>> fields,
                             Map<String, String> metadata,
                             List<Command> commands)
    {
        this.id = id;
        if (fields != null) {
            for (Map.Entry<String, List<PipelineField>> entry : fields.entrySet()) {
                this.fields.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        if (metadata != null && !metadata.isEmpty()) {
            this.metadata = new HashMap<>(metadata);
        }
        if (commands != null && !commands.isEmpty()) {
            this.commands = new ArrayList<>(commands);
        }
    }

    public PipelineDocument(PipelineDocument other)
    {
        this(other.id, other.fields, other.metadata, other.commands);
    }

    public String getId()
    {
        return id;
    }

    public Map<String, String> getMetadata()
    {
        // Returns a read-only view, so changes must go through addMetadata, removeMetadata or
        // setMetadata.
        if (metadata == null) {
            return Collections.emptyMap();
        }
        else {
            return Collections.unmodifiableMap(metadata);
        }
    }

    public String getMetadata(String name)
    {
        if (metadata == null) {
            return null;
        }
        else {
            return metadata.get(name);
        }
    }

    public boolean hasMetadata(String name)
    {
        if (metadata == null) {
            return false;
        }
        else {
            return metadata.containsKey(name);
        }
    }

    /**
     * Unlike getMetadata(), this returns the live key set, so removing a name from it removes that
     * metadata entry.
     */
    @JsonIgnore
    public Set<String> getMetadataNames()
    {
        if (metadata == null) {
            return Collections.emptySet();
        }
        else {
            return metadata.keySet();
        }
    }

    /**
     * Copies the given map. A null or empty map resets metadata to null.
     */
    public void setMetadata(Map<String, String> metadata)
    {
        if (metadata != null && !metadata.isEmpty()) {
            this.metadata = new HashMap<>(metadata);
        }
        else {
            this.metadata = null;
        }
    }

    /**
     * Creates the map on the first add. Returns this so calls can be chained.
     */
    public synchronized PipelineDocument addMetadata(String name, String value)
    {
        if (metadata == null) {
            metadata = new HashMap<>();
        }
        metadata.put(name, value);
        return this;
    }

    /**
     * Removing the last entry leaves an empty map, not null, and equals tells that state apart
     * from a document that never had metadata.
     */
    public PipelineDocument removeMetadata(String name)
    {
        if (metadata != null) {
            metadata.remove(name);
        }
        return this;
    }

    @Override
    public Aggregatable clear()
    {
        // Returns the document to the state of a new, empty one, but keeps the same fields map
        // object.
        id = null;
        fields.clear();
        metadata = null;
        commands = null;
        return this;
    }

    public Map<String, List<PipelineField>> getFields()
    {
        // The map view is read-only, but its value lists are the live ones, so changing a list
        // changes the document.
        return Collections.unmodifiableMap(fields);
    }

    public Set<String> getAllFieldNames()
    {
        // Live key set that includes reserved names; removing a name through it removes the field.
        return fields.keySet();
    }

    @Override
    public Set<String> getFieldNames()
    {
        return getFilteredFieldNames(F_RESERVED_PREFIX);
    }

    /**
     * Accepts a name only when it is non-null and starts with none of the prefixes. With the
     * prefix "_lw_", "_lw_score" is rejected and "title" is accepted.
     */
    private static final class ExcludePredicate implements Predicate<String>
    {
        private final String[] prefixes;

        ExcludePredicate(String[] prefixes)
        {
            this.prefixes = prefixes;
        }

        @Override
        public boolean apply(String input)
        {
            if (input == null) return false;
            for (String s : prefixes) {
                if (input.startsWith(s)) return false;
            }
            return true;
        }
    }

    /**
     * With no prefixes, the raw key set is returned. Otherwise Guava's Sets.filter returns a live
     * filtered view, so later field changes show through it and its size is counted anew on each
     * call.
     */
    public Set<String> getFilteredFieldNames(String... excludePrefixes)
    {
        if (excludePrefixes == null || excludePrefixes.length == 0) {
            return fields.keySet();
        }
        ExcludePredicate exp = new ExcludePredicate(excludePrefixes);
        return Sets.filter(fields.keySet(), exp);
    }

    public boolean hasField(String name)
    {
        return fields.containsKey(name);
    }

    /**
     * A null argument is ignored and the current fields stay. The given lists are stored as they
     * are, not copied, so the caller's lists become the document's own.
     */
    public void setFields(Map<String, List<PipelineField>> fields)
    {
        if (fields != null) {
            this.fields.clear();
            this.fields.putAll(fields);
        }
    }

    @Override
    public PipelineDocument addField(String name, Object value)
    {
        // String.valueOf turns a null value into the string "null", so the id becomes that string
        // and not null.
        if ("id".equals(name)) {
            // special field name for ID
            setId(String.valueOf(value));
        }
        else {
            addField(name, value, Collections.<Annotation> emptyList());
        }
        return this;
    }

    public PipelineDocument addField(String name, Object value, String... meta)
    {
        PipelineField fld = new PipelineField(name, value, meta);
        addField(fld);
        return this;
    }

    public PipelineDocument addField(String name, Object value, List<Annotation> annotations)
    {
        PipelineField fld = new PipelineField(name, value, annotations);
        addField(fld);
        return this;
    }

    /**
     * Appends to the list for this name, creating it on first use; repeated names build up several
     * values.
     */
    public PipelineDocument addField(PipelineField fld)
    {
        List<PipelineField> ff = fields.get(fld.getName());
        if (ff == null) {
            ff = new ArrayList<>(2);
            fields.put(fld.getName(), ff);
        }
        ff.add(fld);
        return this;
    }

    @Override
    public PipelineDocument removeFields(String name)
    {
        fields.remove(name);
        return this;
    }

    @Override
    public PipelineDocument setField(String name, Object value)
    {
        // Replaces every value of the name. "id" is handled as in addField.
        if ("id".equals(name)) {
            // special field name for ID
            setId(String.valueOf(value));
        }
        else {
            setField(name, value, Collections.<Annotation> emptyList());
        }
        return this;
    }

    /**
     * Empties the existing list but keeps its map entry, then appends one value, so the name ends
     * up with exactly one value.
     */
    public PipelineDocument setField(String name, Object value, String... meta)
    {
        List<PipelineField> ff = fields.get(name);
        if (ff != null) {
            ff.clear();
        }
        return addField(name, value, meta);
    }

    public PipelineDocument setField(String name, Object value, List<Annotation> annotations)
    {
        List<PipelineField> ff = fields.get(name);
        if (ff != null) {
            ff.clear();
        }
        return addField(name, value, annotations);
    }

    public List<PipelineField> getFields(String name)
    {
        // Returns the live list, so callers can change it in place. An unknown name gives an
        // immutable empty list.
        List<PipelineField> res = fields.get(name);
        if (res != null) {
            return res;
        }
        return Collections.emptyList();
    }

    @Override
    public List<Object> getFieldValues(String name)
    {
        // "id" is answered from the id, even if a PipelineField named "id" was added directly.
        // Other values are copied into a new list.
        if ("id".equals(name)) {
            return Collections.<Object> singletonList(getId());
        }
        List<PipelineField> ff = fields.get(name);
        if (ff != null) {
            List<Object> res = new ArrayList<>(ff.size());
            for (PipelineField f : ff) {
                res.add(f.getValue());
            }
            return res;
        }
        return Collections.emptyList();
    }

    /**
     * Returns null both for unknown names and for names whose list is empty, for example one
     * cleared by setField before its add.
     */
    public PipelineField getFirstField(String name)
    {
        List<PipelineField> ff = fields.get(name);
        if (ff != null && !ff.isEmpty()) {
            return ff.get(0);
        }
        return null;
    }

    @Override
    public Object getFirstFieldValue(String name)
    {
        if ("id".equals(name)) {
            return getId();
        }
        PipelineField f = getFirstField(name);
        if (f != null) {
            return f.getValue();
        }
        return null;
    }

    public PipelineField getLastField(String name)
    {
        List<PipelineField> ff = fields.get(name);
        if (ff != null && !ff.isEmpty()) {
            return ff.get(ff.size() - 1);
        }
        return null;
    }

    /**
     * Written as JSON "fields": every name's list is added in turn, so one name's values stay
     * together and in order. The order between names follows HashMap iteration.
     */
    @JsonProperty("fields")
    public List<PipelineField> getFlattenedFields()
    {
        List<PipelineField> list = new ArrayList<>(fields.size());
        for (List<PipelineField> val : fields.values()) {
            list.addAll(val);
        }
        return list;
    }

    public PipelineDocument setId(String id)
    {
        this.id = id;
        return this;
    }

    /**
     * Returns null when the field is missing, holds null, or holds something other than a byte
     * array.
     */
    public byte[] getContent()
    {
        PipelineField pf = getFirstField(F_RAW_CONTENT);
        if (pf == null) {
            return null;
        }
        Object o = pf.getValue();
        if (o == null) {
            return null;
        }
        if (!(o instanceof byte[])) {
            return null;
        }
        return (byte[]) o;
    }

    public void setContent(byte[] data)
    {
        // Uses setField, so any earlier content is replaced, not added to.
        setField(F_RAW_CONTENT, data);
    }

    public List<Command> getCommands()
    {
        if (commands == null) {
            return Collections.emptyList();
        }
        else {
            return Collections.unmodifiableList(commands);
        }
    }

    /**
     * A null or empty list is ignored. Otherwise the commands are appended, and the list is copied
     * on the first add.
     */
    public void addCommands(List<Command> commands)
    {
        if (commands != null && !commands.isEmpty()) {
            if (this.commands == null) {
                this.commands = new ArrayList<>(commands);
            }
            else {
                this.commands.addAll(commands);
            }
        }
    }

    public PipelineDocument addCommand(String cmd, Map<String, String> params)
    {
        Command c = new Command(cmd, params);
        addCommand(c);
        return this;
    }

    /**
     * Creates the command list on the first add.
     */
    public synchronized PipelineDocument addCommand(Command c)
    {
        if (commands == null) {
            commands = new ArrayList<>(2);
        }
        commands.add(c);
        return this;
    }

    // --- static helper methods ---

    public static PipelineDocument newDelete(String id, boolean commit)
    {
        // A delete by id: the document holds only the id and the delete command. Commit is added
        // second, so it follows the delete.
        PipelineDocument doc = new PipelineDocument(id);
        doc.addCommand(Command.COMMAND_DELETE);
        if (commit) {
            doc.addCommand(Command.COMMAND_COMMIT);
        }
        return doc;
    }

    public static PipelineDocument newDocument()
    {
        return new PipelineDocument();
    }

    public static PipelineDocument newDocument(String id)
    {
        return new PipelineDocument(id);
    }

    public static PipelineDocument newDeleteByQuery(String query, boolean commit)
    {
        // Carries no id; the query goes in the "query" parameter of a "delete_query" command.
        PipelineDocument doc = new PipelineDocument();
        doc.addCommand("delete_query", Collections.singletonMap("query", query));
        if (commit) {
            doc.addCommand(Command.COMMAND_COMMIT);
        }
        return doc;
    }

    public static PipelineDocument newCommit()
    {
        PipelineDocument doc = new PipelineDocument();
        doc.addCommand(Command.COMMAND_COMMIT);
        return doc;
    }

    @Override
    public String toString()
    {
        return "PipelineDocument [id=" + id + ", fields=" + fields + ", metadata=" + metadata
               + ", commands=" + commands + "]";
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares the same four members that hashCode mixes. Field lists are compared element by
        // element, so the result depends on PipelineField.equals. Null and empty metadata or
        // commands count as different.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PipelineDocument that = (PipelineDocument) o;

        if (commands != null ? !commands.equals(that.commands) : that.commands != null)
            return false;
        if (fields != null ? !fields.equals(that.fields) : that.fields != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the four members with the usual multiply-by-31 chain; a null member adds 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (fields != null ? fields.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (commands != null ? commands.hashCode() : 0);
        return result;
    }
}
