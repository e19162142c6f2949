// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.rest;

import io.pelralix.common.unit.TimeValue;
import io.pelralix.core.xcontent.MediaType;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import java.util.Map;

/** A REST request: its method, path parameters, URL parameters and body. */
public class RestRequest {

    /** HTTP methods. */
    public enum Method {
        GET,
        PUT,
        POST,
        DELETE
    }

    private final Method method;
    private final Map<String, String> params;
    private final byte[] content;

    public RestRequest(Method method, Map<String, String> params, byte[] content) {
        this.method = method;
        this.params = params;
        this.content = content;
    }

    public Method method() {
        return method;
    }

    public String param(String key) {
        return params.get(key);
    }

    public TimeValue paramAsTime(String key, TimeValue defaultValue) {
        String value = params.get(key);
        return value == null ? defaultValue : TimeValue.parseTimeValue(value);
    }

    public boolean hasContent() {
        return content != null && content.length > 0;
    }

    public byte[] requiredContent() {
        if (!hasContent()) {
            throw new IllegalArgumentException("request body is required");
        }
        return content;
    }

    public MediaType getMediaType() {
        return MediaTypeRegistry.JSON;
    }
}
