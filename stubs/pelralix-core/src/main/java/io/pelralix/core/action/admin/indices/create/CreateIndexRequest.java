// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.create;

import io.pelralix.common.unit.TimeValue;
import io.pelralix.core.action.admin.indices.alias.Alias;
import io.pelralix.core.action.support.ActiveShardCount;
import io.pelralix.core.settings.Settings;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Creates an index with its settings, mapping and aliases. */
public class CreateIndexRequest {

    private String index;
    private final Set<Alias> aliases = new LinkedHashSet<>();
    private TimeValue timeout = TimeValue.timeValueMillis(30_000);
    private TimeValue clusterManagerNodeTimeout = TimeValue.timeValueMillis(30_000);
    private ActiveShardCount waitForActiveShards;
    private Settings settings = Settings.EMPTY;
    private Map<String, Object> mapping = Map.of();

    public CreateIndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public CreateIndexRequest index(String index) {
        this.index = index;
        return this;
    }

    public TimeValue timeout() {
        return timeout;
    }

    public CreateIndexRequest timeout(TimeValue timeout) {
        this.timeout = timeout;
        return this;
    }

    public TimeValue clusterManagerNodeTimeout() {
        return clusterManagerNodeTimeout;
    }

    public CreateIndexRequest clusterManagerNodeTimeout(TimeValue clusterManagerNodeTimeout) {
        this.clusterManagerNodeTimeout = clusterManagerNodeTimeout;
        return this;
    }

    public CreateIndexRequest waitForActiveShards(ActiveShardCount waitForActiveShards) {
        this.waitForActiveShards = waitForActiveShards;
        return this;
    }

    public Settings settings() {
        return settings;
    }

    public CreateIndexRequest settings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public CreateIndexRequest mapping(Map<String, Object> mapping) {
        this.mapping = mapping;
        return this;
    }

    /** The live set of aliases. */
    public Set<Alias> aliases() {
        return aliases;
    }

    public CreateIndexRequest alias(Alias alias) {
        aliases.add(alias);
        return this;
    }
}
