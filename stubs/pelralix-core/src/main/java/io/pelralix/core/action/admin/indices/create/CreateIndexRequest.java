// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.create;

import io.pelralix.core.action.admin.indices.alias.Alias;
import java.util.LinkedHashSet;
import java.util.Set;

/** Creates an index with its settings, mapping and aliases. */
public class CreateIndexRequest {

    private String index;
    private final Set<Alias> aliases = new LinkedHashSet<>();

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

    /** The live set of aliases. */
    public Set<Alias> aliases() {
        return aliases;
    }

    public CreateIndexRequest alias(Alias alias) {
        aliases.add(alias);
        return this;
    }
}
