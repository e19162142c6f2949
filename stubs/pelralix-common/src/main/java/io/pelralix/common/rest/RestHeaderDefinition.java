// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.rest;

/** A REST header the server copies into the request's thread context. */
public final class RestHeaderDefinition {

    private final String name;

    public RestHeaderDefinition(String name, boolean multipleValuesAllowed) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
