/** Stand-in for the server's io.pelralix.core module. */
module io.pelralix.core {
    requires transitive io.pelralix.common;
    requires com.fasterxml.jackson.databind;

    exports io.obronor.indexmanagement.common.model.rest;
    exports io.obronor.indexmanagement.indexstatemanagement.model;
    exports io.obronor.indexmanagement.indexstatemanagement.transport.action.addpolicy;
    exports io.obronor.indexmanagement.indexstatemanagement.transport.action.changepolicy;
    exports io.obronor.indexmanagement.indexstatemanagement.transport.action.deletepolicy;
    exports io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy;
    exports io.obronor.indexmanagement.indexstatemanagement.transport.action.indexpolicy;
    exports io.obronor.plugins;
    exports io.obronor.script.mustache;
    exports io.obronor.watcher;
    exports io.pelralix;
    exports io.pelralix.core.action;
    exports io.pelralix.core.action.admin.cluster.snapshots.create;
    exports io.pelralix.core.action.admin.cluster.snapshots.delete;
    exports io.pelralix.core.action.admin.cluster.snapshots.get;
    exports io.pelralix.core.action.admin.cluster.snapshots.restore;
    exports io.pelralix.core.action.admin.cluster.snapshots.status;
    exports io.pelralix.core.action.admin.indices.alias;
    exports io.pelralix.core.action.admin.indices.alias.get;
    exports io.pelralix.core.action.admin.indices.create;
    exports io.pelralix.core.action.admin.indices.mapping.put;
    exports io.pelralix.core.action.bulk;
    exports io.pelralix.core.action.delete;
    exports io.pelralix.core.action.get;
    exports io.pelralix.core.action.index;
    exports io.pelralix.core.action.search;
    exports io.pelralix.core.action.support.single.shard;
    exports io.pelralix.core.action.termvectors;
    exports io.pelralix.core.action.update;
    exports io.pelralix.core.client;
    exports io.pelralix.core.cluster.metadata;
    exports io.pelralix.core.cluster.service;
    exports io.pelralix.core.common.io.stream;
    exports io.pelralix.core.env;
    exports io.pelralix.core.repositories;
    exports io.pelralix.core.script;
    exports io.pelralix.core.search;
    exports io.pelralix.core.settings;
    exports io.pelralix.core.tenancy;
    exports io.pelralix.core.threadpool;
    exports io.pelralix.core.xcontent;
    exports org.opensearch.index.reindex;
}
