// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.embeddings;

import java.util.Map;

/** A per-call embedding request: the model, the dimension, the content type and the provider's settings. */
public final class EmbeddingRequest {

    private final String modelId;
    private final int dimensions;
    private final String contentType;
    private final Map<String, String> providerConfig;

    public EmbeddingRequest(String modelId, int dimensions, String contentType, Map<String, String> providerConfig) {
        this.modelId = modelId;
        this.dimensions = dimensions;
        this.contentType = contentType;
        this.providerConfig = Map.copyOf(providerConfig);
    }

    /** A provider setting, or null. */
    public String providerConfig(String key) {
        return providerConfig.get(key);
    }

    public String modelId() {
        return modelId;
    }

    public int dimensions() {
        return dimensions;
    }

    public String contentType() {
        return contentType;
    }
}
