// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.client.node;

import io.pelralix.core.action.ActionListener;
import io.pelralix.core.action.ActionType;
import io.pelralix.core.client.Client;
import io.pelralix.core.threadpool.ThreadPool;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/** The node's own client: its thread pool, and the actions the node serves. */
public class NodeClient extends Client {

    private final ThreadPool threadPool;
    private final Map<ActionType<?>, BiConsumer<Object, ActionListener<Object>>> handlers = new ConcurrentHashMap<>();

    public NodeClient(ThreadPool threadPool) {
        this.threadPool = threadPool;
    }

    public ThreadPool threadPool() {
        return threadPool;
    }

    /** Registers the node's handler of an action. */
    @SuppressWarnings("unchecked")
    public <Request, Response> void registerHandler(ActionType<Response> action,
                                                    BiConsumer<Request, ActionListener<Response>> handler) {
        handlers.put(action, (BiConsumer<Object, ActionListener<Object>>) (BiConsumer<?, ?>) handler);
    }

    public Admin admin() {
        return new Admin();
    }

    /** The administrative actions. */
    public final class Admin {
        public Indices indices() {
            return new Indices();
        }
    }

    /** The index administration actions. */
    public final class Indices {
        @SuppressWarnings("unchecked")
        public <Request, Response> void execute(ActionType<Response> action, Request request, ActionListener<Response> listener) {
            BiConsumer<Object, ActionListener<Object>> handler = handlers.get(action);
            if (handler == null) {
                listener.onFailure(new IllegalStateException("no handler for action [" + action.name() + "]"));
                return;
            }
            handler.accept(request, (ActionListener<Object>) listener);
        }
    }
}
