// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.alias.get;

import io.pelralix.core.action.IndicesRequest;

/** Gets aliases by name. */
public class GetAliasesRequest implements IndicesRequest.Replaceable {

    private String[] indices;
    private String[] aliases;

    public GetAliasesRequest(String... aliases) {
        this.aliases = aliases;
    }

    public String[] indices() {
        return indices;
    }

    public GetAliasesRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String[] aliases() {
        return aliases;
    }

    public GetAliasesRequest aliases(String... aliases) {
        this.aliases = aliases;
        return this;
    }
}
