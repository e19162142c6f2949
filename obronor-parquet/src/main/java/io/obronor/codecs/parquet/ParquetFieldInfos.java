/*
 * Reads and writes a segment's field metadata as a line-oriented text file, with one
 * label-prefixed value per line and a checksum footer at the end. On write, it opens the Parquet
 * file at the configured path and emits one field for each Parquet column, choosing doc values
 * from the column's primitive type. It then emits one field for each entry of the supplied
 * FieldInfos and numbers all fields consecutively from zero. Each field is written as the same
 * eighteen lines in a fixed order, and read parses exactly that order back into FieldInfo objects.
 * Most properties, such as term vectors, points, vectors and attributes, are written as fixed
 * defaults rather than taken from the input.
 */
package io.obronor.codecs.parquet;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.codecs.FieldInfosFormat;
import org.apache.lucene.index.DocValuesSkipIndexType;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.FieldInfos;
import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.SegmentInfo;
import org.apache.lucene.index.VectorEncoding;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.StringHelper;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.schema.PrimitiveType;

/**
 * FieldInfosFormat whose writer takes its leading fields from a Parquet file's columns, so the
 * stored field set is the Parquet columns followed by the fields passed to write.
 */
public class ParquetFieldInfos extends FieldInfosFormat {

    /**
     * Extension of field infos
     */
    static final String FIELD_INFOS_EXTENSION = "inf";

    /**
     * Line labels: each stored line is one of these labels followed by its value, and the reader
     * skips a label's byte length to reach the value. Changing a label's text, including its
     * leading or trailing spaces, changes the file format and breaks reading of files already
     * written.
     */
    static final BytesRef NUMFIELDS = new BytesRef("number of fields ");
    static final BytesRef NAME = new BytesRef("  name ");
    static final BytesRef NUMBER = new BytesRef("  number ");
    static final BytesRef STORETV = new BytesRef("  term vectors ");
    static final BytesRef STORETVPOS = new BytesRef("  term vector positions ");
    static final BytesRef STORETVOFF = new BytesRef("  term vector offsets ");
    static final BytesRef PAYLOADS = new BytesRef("  payloads ");
    static final BytesRef NORMS = new BytesRef("  norms ");
    static final BytesRef DOCVALUES = new BytesRef("  doc values ");
    static final BytesRef DOCVALUES_GEN = new BytesRef("  doc values gen ");
    static final BytesRef SKIP_INDEX = new BytesRef("  skip index ");
    static final BytesRef INDEXOPTIONS = new BytesRef("  index options ");
    static final BytesRef NUM_ATTS = new BytesRef("  attributes ");
    static final BytesRef ATT_KEY = new BytesRef("    key ");
    static final BytesRef ATT_VALUE = new BytesRef("    value ");
    static final BytesRef DATA_DIM_COUNT = new BytesRef("  data dimensional count ");
    static final BytesRef INDEX_DIM_COUNT = new BytesRef("  index dimensional count ");
    static final BytesRef DIM_NUM_BYTES = new BytesRef("  dimensional num bytes ");
    static final BytesRef VECTOR_NUM_DIMS = new BytesRef("  vector number of dimensions ");
    static final BytesRef VECTOR_ENCODING = new BytesRef("  vector encoding ");
    static final BytesRef VECTOR_SIMILARITY = new BytesRef("  vector similarity ");
    static final BytesRef SOFT_DELETES = new BytesRef("  soft-deletes ");
    static final BytesRef PARENT = new BytesRef("  parent ");

    /**
     * Path of the Parquet file whose schema supplies the leading fields; only write opens it,
     * while read relies solely on the text file.
     */
    private final String parquetPath;
    public ParquetFieldInfos(String parquetPath) {
        this.parquetPath = parquetPath;
    }

    /**
     * Parses the file produced by write: a field-count line, then for each field the eighteen
     * lines in the order writeField emits them. Any failure, such as a malformed number, an
     * unknown enum name or a failed footer check, is caught and rethrown as an IOException
     * wrapping the cause. The prefix asserts run only with assertions enabled; without them,
     * labels are not checked and values are taken by offset alone.
     */
    @Override
    public FieldInfos read(Directory directory, SegmentInfo segmentInfo, String segmentSuffix, IOContext context) throws IOException {
        final String fileName = IndexFileNames.segmentFileName(segmentInfo.name, segmentSuffix, FIELD_INFOS_EXTENSION);

        BytesRefBuilder scratch = new BytesRefBuilder();
        boolean success = false;
        ChecksumIndexInput input = directory.openChecksumInput(fileName);
        try {
            TextUtil.readLine(input, scratch);
            assert StringHelper.startsWith(scratch.get(), NUMFIELDS);
            // The value starts right after the label, so a line "number of fields 5" yields 5,
            // which sizes the array and the loop.
            int size = Integer.parseInt(TextUtil.readString(NUMFIELDS.length, scratch));
            FieldInfo[] infos = new FieldInfo[size];

            // Each iteration consumes exactly eighteen lines. A field written with more or fewer
            // lines shifts every later field, so the asserts or parses that follow fail.
            for (int i = 0; i < size; i++) {
                TextUtil.readLine(input, scratch);
                // #1 name
                assert StringHelper.startsWith(scratch.get(), NAME);
                String name = TextUtil.readString(NAME.length, scratch);

                TextUtil.readLine(input, scratch);
                // #2 number
                assert StringHelper.startsWith(scratch.get(), NUMBER);
                int fieldNumber = Integer.parseInt(TextUtil.readString(NUMBER.length, scratch));

                // #3 index options
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), INDEXOPTIONS);
                // valueOf expects the enum constant name that writeField wrote through toString,
                // for example "DOCS".
                IndexOptions indexOptions = IndexOptions.valueOf(TextUtil.readString(INDEXOPTIONS.length, scratch));

                // #4 store term vectors
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), STORETV);
                boolean storeTermVectors = Boolean.parseBoolean(TextUtil.readString(STORETV.length, scratch));

                // #5 store payloads
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), PAYLOADS);
                boolean storePayloads = Boolean.parseBoolean(TextUtil.readString(PAYLOADS.length, scratch));

                // #6 omit norms
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), NORMS);
                boolean omitNorms = Boolean.parseBoolean(TextUtil.readString(NORMS.length, scratch));

                // #7 doc values
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), DOCVALUES);
                DocValuesType docValuesType = DocValuesType.valueOf(TextUtil.readString(DOCVALUES.length, scratch));

                // #8 doc values skip index
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), SKIP_INDEX);
                DocValuesSkipIndexType docValuesSkipIndex = DocValuesSkipIndexType.valueOf(TextUtil.readString(SKIP_INDEX.length, scratch));

                // #9 doc values generation
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), DOCVALUES_GEN);
                // writeField always stores -1 here.
                long dvGen = Long.parseLong(TextUtil.readString(DOCVALUES_GEN.length, scratch));

                // #10 attribute count (parsed but attributes are not read)
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), NUM_ATTS);
                // The count is parsed only to consume its line. writeField always writes 0 with no
                // key or value lines after it, so each field gets a new empty attribute map.
                Integer.parseInt(TextUtil.readString(NUM_ATTS.length, scratch));
                Map<String, String> atts = new HashMap<>();
                // #11
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), DATA_DIM_COUNT);
                int dataDimensionalCount = Integer.parseInt(TextUtil.readString(DATA_DIM_COUNT.length, scratch));

                // #12
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), INDEX_DIM_COUNT);
                int indexDimensionalCount = Integer.parseInt(TextUtil.readString(INDEX_DIM_COUNT.length, scratch));

                // #13
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), DIM_NUM_BYTES);
                int dimensionalNumBytes = Integer.parseInt(TextUtil.readString(DIM_NUM_BYTES.length, scratch));

                // #14
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), VECTOR_NUM_DIMS);
                int vectorNumDims = Integer.parseInt(TextUtil.readString(VECTOR_NUM_DIMS.length, scratch));

                // #15
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), VECTOR_ENCODING);
                String encoding = TextUtil.readString(VECTOR_ENCODING.length, scratch);
                // writeField always stores BYTE here and EUCLIDEAN for the similarity line below.
                VectorEncoding vectorEncoding = VectorEncoding.valueOf(encoding);

                // #16
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), VECTOR_SIMILARITY);
                String similarity = TextUtil.readString(VECTOR_SIMILARITY.length, scratch);
                VectorSimilarityFunction vectorSimilarity = VectorSimilarityFunction.valueOf(similarity);

                // #17
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), SOFT_DELETES);
                boolean softDeletes = Boolean.parseBoolean(TextUtil.readString(SOFT_DELETES.length, scratch));

                // #18
                TextUtil.readLine(input, scratch);
                assert StringHelper.startsWith(scratch.get(), PARENT);
                String parent = TextUtil.readString(PARENT.length, scratch);
                boolean isParentField = Boolean.parseBoolean(parent);

                // The constructor's argument order differs from the file order: omitNorms comes
                // before storePayloads here, although payloads are read before norms.
                infos[i] = new FieldInfo(
                        name,
                        fieldNumber,
                        storeTermVectors,
                        omitNorms,
                        storePayloads,
                        indexOptions,
                        docValuesType,
                        docValuesSkipIndex,
                        dvGen,
                        atts,
                        dataDimensionalCount,
                        indexDimensionalCount,
                        dimensionalNumBytes,
                        vectorNumDims,
                        vectorEncoding,
                        vectorSimilarity,
                        softDeletes,
                        isParentField
                );
            }

            // Verifies the checksum footer written as write's final step, once all field lines
            // have been consumed.
            TextUtil.checkFooter(input);
            success = true;
            return new FieldInfos(infos);
        } catch (Throwable t) {
            throw new IOException("failed to read FieldInfos", t);
        } finally {
            // The input is closed whether parsing succeeded or threw.
            if (success) {
                input.close();
            } else {
                input.close();
            }
        }
    }

    /**
     * Writes one field as eighteen label-value lines in the exact order read consumes them. Only
     * the name, number, doc values type and skip index type vary. Index options are always DOCS,
     * norms are omitted, and the doc values generation is -1. Term vectors, payloads, attributes,
     * point dimensions, vector dimensions, soft deletes and the parent flag are all off or zero.
     */
    private void writeField(IndexOutput output, int idx, BytesRefBuilder scratch, String name, DocValuesType type, DocValuesSkipIndexType skipIndexType) throws IOException {
        TextUtil.write(output, NAME);
        TextUtil.write(output, name, scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, NUMBER);
        TextUtil.write(output, Integer.toString(idx), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, INDEXOPTIONS);
        TextUtil.write(output, IndexOptions.DOCS.toString(), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, STORETV);
        TextUtil.write(output, Boolean.toString(false), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, PAYLOADS);
        TextUtil.write(output, Boolean.toString(false), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, NORMS);
        // true here means norms are omitted, because read passes this value as omitNorms.
        TextUtil.write(output, Boolean.toString(true), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, DOCVALUES);
        TextUtil.write(output, type.toString(), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, SKIP_INDEX);
        TextUtil.write(output, skipIndexType.toString(), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, DOCVALUES_GEN);
        TextUtil.write(output, Long.toString(-1), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, NUM_ATTS);
        // Zero attributes means no key or value lines follow, which read depends on because it
        // never reads any.
        TextUtil.write(output, Integer.toString(0), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, DATA_DIM_COUNT);
        TextUtil.write(output, Integer.toString(0), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, INDEX_DIM_COUNT);
        TextUtil.write(output, Integer.toString(0), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, DIM_NUM_BYTES);
        TextUtil.write(output, Integer.toString(0), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, VECTOR_NUM_DIMS);
        TextUtil.write(output, Integer.toString(0), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, VECTOR_ENCODING);
        TextUtil.write(output, String.valueOf(VectorEncoding.BYTE), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, VECTOR_SIMILARITY);
        TextUtil.write(output, String.valueOf(VectorSimilarityFunction.EUCLIDEAN), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, SOFT_DELETES);
        TextUtil.write(output, Boolean.toString(false), scratch);
        TextUtil.writeNewline(output);

        TextUtil.write(output, PARENT);
        TextUtil.write(output, Boolean.toString(false), scratch);
        TextUtil.writeNewline(output);
    }

    /**
     * Writes one field for each Parquet column, numbering from idx and adding one per column. idx
     * is a local copy, so the caller must compute the next free number itself, as write does with
     * columns.size().
     */
    private void writeParquetFields(IndexOutput output, BytesRefBuilder scratch, int idx, List<ColumnDescriptor> columns) throws IOException {
        for (ColumnDescriptor column : columns) {
            PrimitiveType type = column.getPrimitiveType();
            // Joins the column's path segments with dots, so the nested path ["address","city"]
            // becomes "address.city", while a single-segment path stays as its one segment.
            String name = Arrays.stream(column.getPath())
                    .reduce((a, b) -> a + "." + b)
                    .orElse(column.getPath()[0]);

            PrimitiveType.PrimitiveTypeName typeName = type.asPrimitiveType().getPrimitiveTypeName();
            // Mapping Parquet type to Lucene DocValuesType
            switch (typeName) {
                case BINARY, INT96:
                    writeField(output, idx, scratch, name, DocValuesType.BINARY, DocValuesSkipIndexType.NONE);
                    break;
                case INT32, INT64, FLOAT, DOUBLE:
                    writeField(output, idx, scratch, name, DocValuesType.NUMERIC, DocValuesSkipIndexType.RANGE);
                    break;
                default:
                    writeField(output, idx, scratch, name, DocValuesType.NONE, DocValuesSkipIndexType.NONE);
            }

            idx++;
        }
    }

    /**
     * Appends the supplied fields after the Parquet columns. Each field keeps its name and doc
     * values type, but it is renumbered from idx upward and never gets a skip index, so its
     * original number and other settings are not kept. For example, with three Parquet columns the
     * first supplied field gets number 3, whatever its own number was.
     */
    private void writeMetadataFields(IndexOutput output, BytesRefBuilder scratch, int idx, FieldInfos infos) throws IOException {
        for (FieldInfo info : infos) {
            writeField(output, idx, scratch, info.name, info.getDocValuesType(), DocValuesSkipIndexType.NONE);
            idx++;
        }
    }

    /**
     * Writes the header count, then the Parquet column fields, then the supplied fields, and
     * finally the checksum. The Parquet reader is closed before the checksum is written, and the
     * output is closed by try-with-resources even when writing fails.
     */
    @Override
    public void write(Directory directory, SegmentInfo segmentInfo, String segmentSuffix, FieldInfos infos, IOContext context) throws IOException {
        final String fileName = IndexFileNames.segmentFileName(segmentInfo.name, segmentSuffix, FIELD_INFOS_EXTENSION);
        BytesRefBuilder scratch = new BytesRefBuilder();

        try (IndexOutput output = directory.createOutput(fileName, context)) {
            try(ParquetUtil parquet = new ParquetUtil(parquetPath)) {
                List<String> columnNames = parquet.getColumnNames();

                TextUtil.write(output, NUMFIELDS);
                // The count is the number of Parquet column names plus the number of supplied
                // fields, so 4 columns and 2 fields give "number of fields 6". read allocates
                // exactly this many entries and expects that many eighteen-line blocks.
                TextUtil.write(output, Integer.toString(columnNames.size() + infos.size()), scratch);
                TextUtil.writeNewline(output);

                List<ColumnDescriptor> columns = parquet.getColumns();

                writeParquetFields(output, scratch, 0, columns);
                // Passing columns.size() as the start number continues the numbering right after
                // the last Parquet column, for example 0 to 2 for three columns and then 3 onward.
                writeMetadataFields(output, scratch, columns.size(), infos);
            }

            // Written last, so read can verify it only after parsing every field line.
            TextUtil.writeChecksum(output, scratch);
        }
    }
}
