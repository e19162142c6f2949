// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.common.rest;

/** A REST header the server copies into the request's thread context. */
public final class RestHeaderDefinition {

    private final String name;
    private final boolean multipleValuesAllowed;

    public RestHeaderDefinition(String name, boolean multipleValuesAllowed) {
        this.name = name;
        this.multipleValuesAllowed = multipleValuesAllowed;
    }

    public String getName() {
        return name;
    }

    public boolean isMultiValueAllowed() {
        return multipleValuesAllowed;
    }
}
