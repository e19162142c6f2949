// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.create;

import io.pelralix.core.action.ActionType;

/** The create-index action. */
public final class CreateIndexAction extends ActionType<CreateIndexResponse> {

    public static final CreateIndexAction INSTANCE = new CreateIndexAction();

    private CreateIndexAction() {
        super("indices:admin/create");
    }
}
