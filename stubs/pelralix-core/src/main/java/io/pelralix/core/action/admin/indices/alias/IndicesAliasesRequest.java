// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.alias;

import java.util.ArrayList;
import java.util.List;

/** Adds and removes aliases. */
public class IndicesAliasesRequest {

    private final List<AliasActions> actions = new ArrayList<>();

    public IndicesAliasesRequest addAliasAction(AliasActions action) {
        actions.add(action);
        return this;
    }

    public List<AliasActions> getAliasActions() {
        return actions;
    }

    /** One alias action over some indices. */
    public static class AliasActions {
        private String[] indices;
        private String[] aliases;

        public String[] indices() {
            return indices;
        }

        public AliasActions indices(String... indices) {
            this.indices = indices;
            return this;
        }

        public String[] aliases() {
            return aliases;
        }

        public AliasActions aliases(String... aliases) {
            this.aliases = aliases;
            return this;
        }
    }
}
