/*
 * Configuration for a stage that adds the results of an RPC call to a document, bound from JSON
 * under the type name indexing-rpc. It keeps the call parameters, a debug flag and a list of
 * MappingRule entries, each pairing an XPath expression with a target field and with append and
 * xml flags. At construction the rules are compiled once into CompiledMappingRule objects. These
 * carry a ready XPathExpression and are exposed through getCompiledRules, but they are never
 * serialized.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;

/**
 * An RPC invocation.
 */
@JsonTypeName("indexing-rpc")
@Schema(type="indexing-rpc", title = "Indexing RPC", description = "Add results of an RPC call to the document.")
public class IndexingRPCConfig extends StageConfig {

    @SchemaProperty(title = "Call parameters")
    private final CallParams params;

    @SchemaProperty(title = "Mapping of returned values (as XPath expressions) to document fields")
    private final List<MappingRule> mappingRules;

    @SchemaProperty(title = "Add debugging information")
    private final boolean debug;

    /**
     * Derived from mappingRules in the constructor and skipped by JSON, so it is rebuilt whenever
     * a config is read.
     */
    @JsonIgnore
    private List<CompiledMappingRule> compiledRules;

    @JsonCreator
    public IndexingRPCConfig(@JsonProperty("id") String id,
            @JsonProperty("mappingRules") List<MappingRule> mappingRules,
            @JsonProperty("debug") @DefaultValue("false") boolean debug,
            @JsonProperty("params") CallParams params) {
        super(id);
        // Null becomes an empty list, which compileRules can then iterate without a check.
        if (mappingRules != null) {
            this.mappingRules = Collections.unmodifiableList(mappingRules);
        } else  {
            this.mappingRules = Collections.emptyList();
        }
        this.debug = debug;
        this.params = params;
        // Must come after mappingRules is assigned, since compileRules iterates that field.
        compileRules();
    }

    @JsonProperty("params")
    public CallParams getParams() {
        return params;
    }

    @JsonProperty("debug")
    public boolean isDebug() {
        return debug;
    }

    @JsonProperty("mappingRules")
    public List<MappingRule> getMappingRules() {
        return mappingRules;
    }

    /**
     * Excluded from JSON so only the source rules are written out; the compiled form exists only
     * in memory.
     */
    @JsonIgnore
    public List<CompiledMappingRule> getCompiledRules() {
        return compiledRules;
    }

    @Override
    public String toString() {
        return "IndexingRPCConfig [params=" + params + ", mappingRules=" + mappingRules + ", debug=" + debug
                + ", compiledRules=" + compiledRules + "]";
    }

    /**
     * A plain holder with public fields; CompiledMappingRule extends it and reads these fields
     * directly.
     */
    public static class MappingRule {
        @SchemaProperty(title="XPath expression", required = true)
        public String path;
        @SchemaProperty(title="Target field", required = true)
        public String target;
        @SchemaProperty(title="Append to existing values in target field", defaultValue = "false")
        public boolean append;
        @SchemaProperty(title="Add as an XML fragment", defaultValue = "false")
        public boolean xml;

        @JsonCreator
        public MappingRule(@JsonProperty("path") String path,
                @JsonProperty("target") String target,
                @JsonProperty("append") @DefaultValue("false") boolean append,
                @JsonProperty("xml") @DefaultValue("false") boolean xml) {
            this.path = path;
            this.target = target;
            this.append = append;
            this.xml = xml;
        }

        @Override
        public String toString() {
            return "MappingRule[" +
                    "path=" + path +
                    ", target=" + target +
                    ", append=" + append +
                    ", xml=" + xml +
                    ']';
        }
    }

    /**
     * One XPath object compiles every rule, and rules whose path fails to compile are left out, so
     * with three rules and one bad path compiledRules ends with two, in their input order.
     */
    private void compileRules() {
        XPath xpath = XPathFactory.newInstance().newXPath();
        compiledRules = new ArrayList<>();
        for (MappingRule r : mappingRules) {
            CompiledMappingRule m = new CompiledMappingRule(r);
            m.compile(xpath);
            if (m.expr != null) {
                compiledRules.add(m);
            }
        }
    }

    /**
     * Copies a MappingRule's fields and adds its compiled expression.
     */
    public static final class CompiledMappingRule extends MappingRule {

        public XPathExpression expr;

        public CompiledMappingRule(MappingRule r) {
            super(r.path, r.target, r.append, r.xml);
        }

        public void compile(XPath xpath) {

            try {
                expr = xpath.compile(path);
            } catch (XPathExpressionException e) {
                e.printStackTrace();
                expr = null;
            }
        }
    }


}
