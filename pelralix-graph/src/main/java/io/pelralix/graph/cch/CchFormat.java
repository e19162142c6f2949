package io.pelralix.graph.cch;

/**
 * The on-disk layout of a customizable contraction hierarchy: three files under the same base name,
 * each with its own codec. The topology and hierarchy files hold the structure; the metric file holds
 * the weights.
 */
public final class CchFormat {

    private CchFormat() {}

    public static final String TOPOLOGY_CODEC_NAME = "PelralixCchTopology";
    public static final String HIERARCHY_CODEC_NAME = "PelralixCchHierarchy";
    public static final String METRIC_CODEC_NAME = "PelralixCchMetric";

    public static final int VERSION_START = 0;
    /**
     * Equal to VERSION_START, so only one layout version exists.
     */
    public static final int VERSION_CURRENT = 0;

    public static final String TOPOLOGY_EXTENSION = "cct";
    public static final String HIERARCHY_EXTENSION = "cch";
    public static final String METRIC_EXTENSION = "ccm";

    /** The names of all three files of one hierarchy. */
    public static String[] fileNames(final String base) {
        // Always in the order topology, hierarchy, metric.
        return new String[] {
            base + "." + TOPOLOGY_EXTENSION,
            base + "." + HIERARCHY_EXTENSION,
            base + "." + METRIC_EXTENSION
        };
    }
}
