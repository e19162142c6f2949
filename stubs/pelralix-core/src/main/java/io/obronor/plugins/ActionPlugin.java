// Stand-in for the server's type of the same name; the server is not part of this build.
package io.obronor.plugins;

import io.pelralix.common.rest.RestHeaderDefinition;
import io.pelralix.core.action.ActionFilter;
import java.util.Collection;
import java.util.List;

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
}
