// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.create;

/** The answer to a create-index request. */
public record CreateIndexResponse(boolean acknowledged, String index) {
}
