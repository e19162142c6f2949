/*
 * Bundles, by reference, the Lucene segment read state, quantization parameters, field name and
 * cache key given at construction, and exposes them through getters; no setters exist, so the
 * values stay fixed once built.
 */
package io.pelralix.vectorize.quantize;

import org.apache.lucene.index.SegmentReadState;

public class QuantizationStateReadConfig {
    private SegmentReadState segmentReadState;
    private QuantizationParams quantizationParams;
    private String field;
    private String cacheKey;

    /**
     * No argument is checked, so any may be null and its getter then returns null.
     */
    public QuantizationStateReadConfig(
            SegmentReadState segmentReadState,
            QuantizationParams quantizationParams,
            String field,
            String cacheKey) {
        this.segmentReadState = segmentReadState;
        this.quantizationParams = quantizationParams;
        this.field = field;
        this.cacheKey = cacheKey;
    }

    public SegmentReadState getSegmentReadState() {
        return segmentReadState;
    }

    public QuantizationParams getQuantizationParams() {
        return quantizationParams;
    }

    public String getField() {
        return field;
    }

    public String getCacheKey() {
        return cacheKey;
    }
}
