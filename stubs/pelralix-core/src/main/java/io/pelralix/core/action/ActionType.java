// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action;

/** An action, by name, with its response type. */
public class ActionType<Response> {

    private final String name;

    public ActionType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
