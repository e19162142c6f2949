// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.plugins;

import io.pelralix.common.rest.RestHeaderDefinition;
import io.pelralix.core.action.ActionFilter;
import io.pelralix.core.cluster.metadata.IndexNameExpressionResolver;
import io.pelralix.core.cluster.node.DiscoveryNodes;
import io.pelralix.core.rest.RestHandler;
import io.pelralix.core.settings.ClusterSettings;
import io.pelralix.core.settings.IndexScopedSettings;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.settings.SettingsFilter;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import org.opensearch.rest.RestController;

/** A plug-in that adds action filters and REST headers. */
public interface ActionPlugin {

    default List<ActionFilter> getActionFilters() {
        return List.of();
    }

    default Collection<RestHeaderDefinition> getRestHeaders() {
        return List.of();
    }

    default Collection<String> getTaskHeaders() {
        return List.of();
    }

    default List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                              IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of();
    }
}
