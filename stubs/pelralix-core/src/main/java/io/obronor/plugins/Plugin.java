// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.plugins;

import io.obronor.watcher.ResourceWatcherService;
import io.pelralix.common.lifecycle.LifecycleComponent;
import io.pelralix.core.client.Client;
import io.pelralix.core.cluster.metadata.IndexNameExpressionResolver;
import io.pelralix.core.cluster.service.ClusterService;
import io.pelralix.core.common.io.stream.NamedWriteableRegistry;
import io.pelralix.core.env.Environment;
import io.pelralix.core.env.NodeEnvironment;
import io.pelralix.core.repositories.RepositoriesService;
import io.pelralix.core.script.ScriptService;
import io.pelralix.core.settings.Setting;
import io.pelralix.core.threadpool.ThreadPool;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/** A plug-in the server loads: its settings, its components and its injected services. */
public abstract class Plugin {

    public Collection<Object> createComponents(Client client,
                                               ClusterService clusterService,
                                               ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService,
                                               ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry,
                                               Environment environment,
                                               NodeEnvironment nodeEnvironment,
                                               NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        return List.of();
    }

    public List<Setting<?>> getSettings() {
        return List.of();
    }

    public Collection<Class<? extends LifecycleComponent>> getGuiceServiceClasses() {
        return List.of();
    }
}
