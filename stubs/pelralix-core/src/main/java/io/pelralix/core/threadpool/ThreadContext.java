// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.threadpool;

import java.util.HashMap;
import java.util.Map;

/** The request headers and the authenticated user's attributes that travel with a request. */
public class ThreadContext {

    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> userAttributes = new HashMap<>();

    public String getHeader(String name) {
        return headers.get(name);
    }

    public void putHeader(String name, String value) {
        headers.put(name, value);
    }

    /** An attribute of the authenticated user, or null. */
    public String getUserAttribute(String name) {
        return userAttributes.get(name);
    }

    public void putUserAttribute(String name, String value) {
        userAttributes.put(name, value);
    }
}
