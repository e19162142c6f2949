/*
 * Plugin that registers the Parquet index settings, exposes one REST action and swaps in Parquet
 * codec and engine factories for indices that ParquetUtil.isParquetIndex accepts. All other
 * indices get empty Optionals from both factory hooks, so the defaults stay in place. The node
 * Environment is captured in createComponents and read later, through a supplier, by the REST
 * action. As a result, that supplier is meant to be called only after createComponents has run.
 * The allowed-path list is read from node settings once, when the REST handlers are built.
 */
package io.obronor.codecs.parquet;

import io.obronor.codecs.parquet.engine.ParquetEngineFactory;
import io.obronor.codecs.parquet.rest.RestParquetAction;
import io.obronor.plugins.ActionPlugin;
import io.obronor.plugins.EnginePlugin;
import io.obronor.plugins.Plugin;
import io.pelralix.common.SetOnce;
import io.pelralix.core.client.Client;
import io.pelralix.core.cluster.metadata.IndexNameExpressionResolver;
import io.pelralix.core.cluster.node.DiscoveryNodes;
import io.pelralix.core.cluster.service.ClusterService;
import io.pelralix.core.common.io.stream.NamedWriteableRegistry;
import io.pelralix.core.env.Environment;
import io.pelralix.core.env.NodeEnvironment;
import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.repositories.RepositoriesService;
import io.pelralix.core.rest.RestHandler;
import io.pelralix.core.script.ScriptService;
import io.pelralix.core.settings.ClusterSettings;
import io.pelralix.core.settings.IndexScopedSettings;
import io.pelralix.core.settings.Setting;
import io.pelralix.core.settings.Settings;
import io.pelralix.core.settings.SettingsFilter;
import io.pelralix.core.threadpool.ThreadPool;
import io.pelralix.core.xcontent.NamedXContentRegistry;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.opensearch.index.codec.CodecServiceFactory;
import org.opensearch.index.engine.EngineFactory;
import org.opensearch.rest.RestController;
import io.obronor.watcher.ResourceWatcherService;

public class ParquetCodecPlugin extends Plugin implements EnginePlugin, ActionPlugin {

    /**
     * Index-scoped and marked Final; ParquetCodec reads it through IndexSettings.getValue to
     * locate the Parquet file.
     */
    public static final Setting<String> PARQUET_PATH_SETTING =
        Setting.simpleString("index.parquet.path", Setting.Property.IndexScope, Setting.Property.Final);

    /** Restrict Parquet file paths to these directories. */
    public static final Setting<List<String>> PARQUET_ALLOWED_PATHS_SETTING =
        Setting.listSetting("parquet.allowed_paths", Collections.emptyList(), Function.identity(), Setting.Property.NodeScope);

    /**
     * Index-scoped and Final; ParquetCodec treats an empty value as having no id column.
     */
    public static final Setting<String> PARQUET_ID_COLUMN_SETTING =
        Setting.simpleString("index.parquet.id_column", Setting.Property.IndexScope, Setting.Property.Final);

    /**
     * SetOnce holder that createComponents fills; the REST action's supplier reads from it.
     */
    private final SetOnce<Environment> environment = new SetOnce<>();

    @Override
    public List<Setting<?>> getSettings() {
        return List.of(PARQUET_PATH_SETTING, PARQUET_ID_COLUMN_SETTING, PARQUET_ALLOWED_PATHS_SETTING);
    }

    @Override
    public Collection<Object> createComponents(Client client,
                                               ClusterService clusterService,
                                               ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService,
                                               ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry,
                                               Environment environment,
                                               NodeEnvironment nodeEnvironment,
                                               NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver expressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Stored only so the REST action can later resolve the config directory; the plugin
        // contributes no components of its own.
        this.environment.set(environment);
        return Collections.emptyList();
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings,
                                             RestController restController,
                                             ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings,
                                             SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // Path.of keeps each string as given, so "data/parquet" stays a relative path and
        // "/data/parquet" an absolute one; no resolution against any directory happens here.
        List<Path> allowed = PARQUET_ALLOWED_PATHS_SETTING.get(settings).stream()
            .map(Path::of)
            .collect(Collectors.toList());
        // The lambda defers environment.get() until the action calls it, so the Environment does
        // not need to exist when handlers are registered.
        return Collections.singletonList(new RestParquetAction(() -> environment.get().configDir(), allowed));
    }

    @Override
    public Optional<CodecServiceFactory> getCustomCodecServiceFactory(IndexSettings indexSettings) {
        // The same check gates the engine factory below, so the codec service and the engine are
        // replaced together for a Parquet index.
        if (ParquetUtil.isParquetIndex(indexSettings)) {
            return Optional.of(new ParquetCodecServiceFactory());
        }
        return Optional.empty();
    }

    @Override
    public Optional<EngineFactory> getEngineFactory(IndexSettings indexSettings) {
        if (ParquetUtil.isParquetIndex(indexSettings)) {
            return Optional.of(new ParquetEngineFactory(indexSettings));
        }
        return Optional.empty();
    }

}
