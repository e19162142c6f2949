/*
 * Provides the skip-writer API without behavior: the constructor keeps nothing, and writeSkip,
 * bufferSkip and resetSkip do nothing, so no skip data is buffered or written.
 */
package io.obronor.codecs.parquet;

import org.apache.lucene.codecs.CompetitiveImpactAccumulator;
import org.apache.lucene.index.SegmentWriteState;
import org.apache.lucene.store.IndexOutput;

public class TextSkipWriter {

  public static final int BLOCK_SIZE = 1;

  public TextSkipWriter(SegmentWriteState writeState) {}

  public void writeSkip(IndexOutput out) {}

  public void bufferSkip(
      int doc,
      long lastDocFilePointer,
      int docCount,
      CompetitiveImpactAccumulator competitiveImpactAccumulator) {}

  public void resetSkip() {}
}
