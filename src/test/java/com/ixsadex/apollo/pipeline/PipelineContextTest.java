/*
 * Checks how a scoped child of a PipelineContext layers over its parent. Reads fall through to the
 * parent, plain writes stay local to the child, and shared writes go up to the parent. Both
 * contexts hold the same metrics object, and events posted on the parent don't reach a handler
 * registered on the child.
 */
package com.ixsadex.apollo.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PipelineContextTest {

    @Test
    public void scopedChildSeesParentPropertiesAndSharesUpwards() {
        PipelineContext parent = new PipelineContext("pipe");
        parent.setProperty(PipelineContext.COLLECTION_PROPERTY, "c1");
        PipelineContext child = parent.newScopedContext();
        child.setProperty("local", 1);
        child.setSharedProperty("shared", "s");

        assertEquals("c1", child.getProperty(PipelineContext.COLLECTION_PROPERTY));
        assertEquals("s", parent.getProperty("shared"));
        assertNull(parent.getProperty("local"));
        // Three entries: the collection inherited from the parent, the local one and the shared
        // one. So getProperties merges both levels.
        assertEquals(3, child.getProperties().size());
        assertEquals("fallback", child.getProperty("missing", "fallback"));
        assertEquals("fallback", child.removeProperty("missing", "fallback"));
        assertEquals("pipe", child.getPipelineId().get());
        assertSame(parent.getMetrics(), child.getMetrics());

        final List<String> events = new ArrayList<>();
        child.registerEventHandler(new Object() {
            @Subscribe
            public void on(String event) {
                events.add(event);
            }
        });
        child.postEvent("stage-done");
        // This event is posted on the parent, so the child's handler must not see it. The count of
        // one below shows that events don't flow down from parent to child.
        parent.postEvent("not-for-child");
        assertEquals(1, events.size());
        assertEquals("stage-done", events.get(0));
    }
}
