package io.pelralix.graph;

import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;

/**
 * The names of the two paired fields an edge occupies: a graph field's name with
 * {@link #SOURCE_SUFFIX} for the edge's source node and {@link #TARGET_SUFFIX} for its
 * target node, both as numeric doc values on the same document.
 */
public final class GraphEdgeField {

  /** Suffix of the field holding an edge's source node id. */
  public static final String SOURCE_SUFFIX = ".src";

  /** Suffix of the field holding an edge's target node id. */
  public static final String TARGET_SUFFIX = ".tgt";

  private GraphEdgeField() {}

  /** The field holding the source node ids of a graph field's edges. */
  public static String sourceField(String graphField) {
    // Example: a graph field "links" keeps its edges in "links.src" and "links.tgt".
    return graphField + SOURCE_SUFFIX;
  }

  /** The field holding the target node ids of a graph field's edges. */
  public static String targetField(String graphField) {
    return graphField + TARGET_SUFFIX;
  }

  /** The type names accepted as integer node identifiers. */
  public static final Set<String> INTEGRAL_TYPES = Set.of("long", "integer", "short", "byte");

  /** Whether a field type name is one of {@link #INTEGRAL_TYPES}. */
  public static boolean isIntegral(String typeName) {
    // The match is exact and case-sensitive. A null name throws, because the set comes from
    // Set.of.
    return INTEGRAL_TYPES.contains(typeName);
  }

  /**
   * The two fields an edge is, given the graph field it belongs to.
   *
   * @return the source field and the target field, in that order
   */
  public static List<Field> newEdge(
      String graphField, long sourceNodeId, long targetNodeId) {
    // Both values go on one document. Numeric doc values hold one value per field per document, so
    // each edge needs a document of its own.
    return List.of(
        new NumericDocValuesField(sourceField(graphField), sourceNodeId),
        new NumericDocValuesField(targetField(graphField), targetNodeId));
  }
}
