/*
 * Computes SHA-256 keys that identify a saved contraction hierarchy by the segments that feed it
 * and the parameters it was built with. Both shape and metric run of. It walks the leaves carrying
 * the graph's source field, unwraps each to its SegmentReader, and hashes segment ID, document
 * count and doc-values visibility. For metric keys it also hashes generations and live docs. A
 * null result means some contributing leaf lacks an identified segment, so nothing can be
 * persisted. The digest gives the key its identity and file name, while the group and segment IDs
 * travel alongside for the store's filing and collection.
 */
package io.pelralix.graph.cch;

import io.pelralix.graph.GraphEdgeField;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FilterCodecReader;
import org.apache.lucene.index.FilterLeafReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.util.Bits;

/**
 * Identifies a contraction hierarchy precisely enough that a saved one can be handed back verbatim,
 * and collected once the segments it was built from are gone.
 *
 * <p>Two kinds. A <b>shape</b> key covers the graph field, the order strategy and, per contributing
 * segment, its ID, document count and the visibility of the edge doc values. A <b>metric</b> key adds
 * the weight field, the middles flag, the doc-values and field-infos generations, the live document
 * count and the live docs themselves.
 */
public final class CchPersistentKey {

  /**
   * Hashed into every digest, so changing it changes every key and file name.
   */
  public static final int VERSION = 1;

  private static final String SHAPE = "shape";
  private static final String METRIC = "metric";

  /** SHA-256 over everything the key covers. */
  private final byte[] digest;

  /** The group this key files under. */
  private final String group;

  /**
   * Lowercase hex IDs of the contributing segments only.
   */
  private final Set<String> segments;

  private CchPersistentKey(byte[] digest, String group, Set<String> segments) {
    this.digest = digest;
    this.group = group;
    this.segments = segments;
  }

  /**
   * The topology-only hierarchy for a reader. {@code null} when a contributing leaf cannot be tied to
   * an identified segment.
   */
  public static CchPersistentKey shape(
      IndexReader reader, String graphField, ContractionOrder order) throws IOException {
    return of(reader, graphField, null, order, false);
  }

  /**
   * The metric-carrying hierarchy for a reader. {@code null} when a contributing leaf cannot be tied
   * to an identified segment.
   */
  public static CchPersistentKey metric(
      IndexReader reader,
      String graphField,
      String weightField,
      ContractionOrder order,
      boolean withMiddles)
      throws IOException {
    return of(reader, graphField, weightField, order, withMiddles);
  }

  /** {@code null} weight field means shape. */
  private static CchPersistentKey of(
      IndexReader reader,
      String graphField,
      String weightField,
      ContractionOrder order,
      boolean withMiddles)
      throws IOException {
    String sourceField = GraphEdgeField.sourceField(graphField);
    String targetField = GraphEdgeField.targetField(graphField);
    boolean metric = weightField != null;
    // For example, graph field roads gives shape|roads, and weight field w with middles gives
    // metric|roads|w|true.
    String group =
        metric
            ? METRIC + "|" + graphField + "|" + weightField + "|" + withMiddles
            : SHAPE + "|" + graphField;

    MessageDigest sha = sha256();
    // Strings are length-prefixed, so adjacent values cannot trade bytes and produce the same
    // stream.
    update(sha, "pelralix-cch");
    updateInt(sha, VERSION);
    updateInt(sha, 0);
    update(sha, group);
    // Only the order's class name is hashed, so two orders of the same class with different state
    // share keys.
    update(sha, order.getClass().getName());

    Set<String> segments = new HashSet<>();
    int contributing = 0;
    for (LeafReaderContext context : reader.leaves()) {
      LeafReader leaf = context.reader();
      // Leaves without the source field are skipped exactly as in CchHierarchyCache's own key, so
      // both cover the same segments.
      if (leaf.getFieldInfos().fieldInfo(sourceField) == null) {
        continue;
      }
      SegmentReader segment = segmentReader(leaf);
      if (segment == null) {
        // A leaf that cannot be tied to a segment cannot be keyed.
        return null;
      }
      SegmentCommitInfo info = segment.getSegmentInfo();
      byte[] id = info.info.getId();
      // A segment without an ID cannot be keyed either.
      if (id == null) {
        return null;
      }
      contributing++;
      segments.add(HexFormat.of().formatHex(id));
      sha.update(id);
      // maxDoc also counts deleted documents, so a shape key does not change when documents are
      // deleted.
      updateInt(sha, leaf.maxDoc());
      updateVisible(sha, leaf, sourceField);
      updateVisible(sha, leaf, targetField);
      if (metric) {
        updateVisible(sha, leaf, weightField);
        // Metric keys also move with doc-values updates and deletions.
        updateLong(sha, info.getDocValuesGen());
        updateLong(sha, info.getFieldInfosGen());
        updateInt(sha, leaf.numDocs());
        updateLiveDocs(sha, leaf.getLiveDocs(), leaf.maxDoc());
      }
    }
    // The contributing count closes the digest, so the number of hashed segments is committed too.
    updateInt(sha, contributing);
    // Set.copyOf gives an unmodifiable set that segments() can hand out directly.
    return new CchPersistentKey(sha.digest(), group, Set.copyOf(segments));
  }

  /**
   * The segment IDs behind {@code reader}, or {@code null} if any leaf cannot be tied to an
   * identified segment.
   */
  public static Set<String> segmentsOf(IndexReader reader) {
    // Unlike the key, every leaf counts here, including ones without the graph field.
    Set<String> ids = new HashSet<>();
    for (LeafReaderContext context : reader.leaves()) {
      SegmentReader segment = segmentReader(context.reader());
      if (segment == null || segment.getSegmentInfo().info.getId() == null) {
        return null;
      }
      ids.add(HexFormat.of().formatHex(segment.getSegmentInfo().info.getId()));
    }
    return ids;
  }

  /**
   * The {@link SegmentReader} under a leaf, unwrapping {@link FilterLeafReader} and {@link
   * FilterCodecReader} layers in any order, up to a fixed depth.
   */
  static SegmentReader segmentReader(LeafReader leaf) {
    Object node = leaf;
    // The cap ends a cyclic or very deep wrapper chain with null after 64 layers.
    for (int depth = 0; depth < 64; depth++) {
      if (node instanceof SegmentReader segment) {
        return segment;
      }
      if (node instanceof FilterLeafReader filter) {
        node = FilterLeafReader.unwrap(filter);
      } else if (node instanceof FilterCodecReader codecFilter) {
        node = FilterCodecReader.unwrap(codecFilter);
      } else {
        return null;
      }
    }
    return null;
  }

  private static void updateVisible(MessageDigest sha, LeafReader leaf, String field)
      throws IOException {
    FieldInfo info = leaf.getFieldInfos().fieldInfo(field);
    // Visible means the field is declared and has numeric or sorted-numeric doc values; it is
    // hashed as a single byte.
    boolean visible =
        info != null
            && (leaf.getSortedNumericDocValues(field) != null
                || leaf.getNumericDocValues(field) != null);
    sha.update(visible ? (byte) 1 : 0);
  }

  /** Live docs are nullable, so absence must hash differently from an all-live bitset. */
  private static void updateLiveDocs(MessageDigest sha, Bits live, int maxDoc) {
    if (live == null) {
      sha.update((byte) 0);
      return;
    }
    sha.update((byte) 1);
    // Packs 64 docs into a long and feeds the digest in 1 KiB blocks.
    byte[] block = new byte[1024];
    int filled = 0;
    // With maxDoc 130 this gives three words: docs 0-63, docs 64-127, and docs 128-129 in the low
    // two bits of the last word.
    for (int base = 0; base < maxDoc; base += 64) {
      long word = 0;
      int end = Math.min(maxDoc, base + 64);
      for (int doc = base; doc < end; doc++) {
        if (live.get(doc)) {
          word |= 1L << (doc - base);
        }
      }
      // Each word is written low byte first.
      for (int b = 0; b < 8; b++) {
        block[filled++] = (byte) (word >>> (8 * b));
      }
      // A full block holds 128 words, so each digest update covers 8192 docs.
      if (filled == block.length) {
        sha.update(block, 0, filled);
        filled = 0;
      }
    }
    // Flushes the partial block; when maxDoc is 0 or a multiple of 8192 it is empty and adds
    // nothing.
    sha.update(block, 0, filled);
  }

  private static void update(MessageDigest sha, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    updateInt(sha, bytes.length);
    sha.update(bytes);
  }

  private static void updateInt(MessageDigest sha, int value) {
    // Four bytes, big-endian.
    sha.update(
        new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
  }

  private static void updateLong(MessageDigest sha, long value) {
    // High half first, so the long is big-endian like the ints.
    updateInt(sha, (int) (value >>> 32));
    updateInt(sha, (int) value);
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is wrapped as an unchecked error.
      throw new IllegalStateException(e);
    }
  }

  byte[] digest() {
    // Cloned so callers cannot change the key's identity.
    return digest.clone();
  }

  String group() {
    return group;
  }

  Set<String> segments() {
    return segments;
  }

  /** The file name: the prefix and the first 16 bytes of the digest in hex. */
  String name(String prefix) {
    // 16 bytes give 32 lowercase hex characters after prefix_.
    return prefix + "_" + HexFormat.of().formatHex(digest, 0, 16);
  }

  boolean matches(byte[] other) {
    // Byte-wise comparison whose time does not depend on where the arrays differ.
    return MessageDigest.isEqual(digest, other);
  }

  @Override
  public boolean equals(Object o) {
    // Identity is the digest alone; group and segments are not compared.
    return o instanceof CchPersistentKey other && Arrays.equals(digest, other.digest);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(digest);
  }

  @Override
  public String toString() {
    // The first 8 digest bytes as 16 hex characters, then the segment IDs in set iteration order.
    return group + "@" + HexFormat.of().formatHex(digest, 0, 8) + new ArrayList<>(segments);
  }
}
