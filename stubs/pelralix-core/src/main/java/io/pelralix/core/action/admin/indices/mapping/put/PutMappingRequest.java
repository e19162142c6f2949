// Stand-in for the server's type of the same name; the server is not part of this build.
package io.pelralix.core.action.admin.indices.mapping.put;

import io.pelralix.core.action.IndicesRequest;

/** Puts a mapping on indices. */
public class PutMappingRequest implements IndicesRequest.Replaceable {

    private String[] indices;
    private String concreteIndex;

    public PutMappingRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public PutMappingRequest indices(String... indices) {
        this.indices = indices;
        return this;
    }

    public String getConcreteIndex() {
        return concreteIndex;
    }

    public PutMappingRequest setConcreteIndex(String concreteIndex) {
        this.concreteIndex = concreteIndex;
        return this;
    }
}
