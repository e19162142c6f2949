package io.pelralix.graph;

/**
 * Codec names, versions and file extensions of a persisted graph segment: metadata,
 * node ids, adjacency, and tombstones, one file each.
 */
public final class GraphSegmentFormat {

  private GraphSegmentFormat() {}

  public static final String META_CODEC_NAME = "PelralixGraphMeta";
  public static final String IDS_CODEC_NAME = "PelralixGraphIds";
  public static final String ADJACENCY_CODEC_NAME = "PelralixGraphAdjacency";

  /** The original format. */
  public static final int VERSION_START = 0;
  /** Adds the source document id of each edge. */
  public static final int VERSION_DOC_IDS = 1;
  /**
   * Points at the newest version and must move with each new one.
   */
  public static final int VERSION_CURRENT = VERSION_DOC_IDS;

  public static final String META_EXTENSION = "sgm";
  public static final String IDS_EXTENSION = "sgi";
  public static final String ADJACENCY_EXTENSION = "sga";

  /** Tombstone file: edges the segment marks deleted. */
  public static final String TOMBSTONES_CODEC_NAME = "PelralixGraphTombstones";
  public static final String TOMBSTONES_EXTENSION = "sgt";

  /** Returns the file names of a segment, given a segment name (e.g. "_3"). */
  public static String[] fileNames(String segmentName) {
    // Example: "_3" gives "_3.sgm", "_3.sgi", "_3.sga" and "_3.sgt". The cache deletes exactly
    // these files, so every extension a segment writes must appear here.
    return new String[] {
        segmentName + '.' + META_EXTENSION,
        segmentName + '.' + IDS_EXTENSION,
        segmentName + '.' + ADJACENCY_EXTENSION,
        segmentName + '.' + TOMBSTONES_EXTENSION
    };
  }
}
