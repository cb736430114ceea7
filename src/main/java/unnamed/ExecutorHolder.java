/*
 * Bundles an executor, a content manager, a page cache and a shared content cache so they travel
 * together; each field is final and set once in the constructor.
 */
package unnamed;

import java.util.concurrent.Executor;

public class ExecutorHolder {
    public final Executor executor;
    public final DefaultContentManager dispatcher;
    public final PageCache pageCache;
    public final SharedContentCache renderer;

    public ExecutorHolder(Executor executor, DefaultContentManager dispatcher, PageCache pageCache, SharedContentCache renderer) {
        this.executor = executor;
        this.dispatcher = dispatcher;
        this.pageCache = pageCache;
        this.renderer = renderer;
    }
}
