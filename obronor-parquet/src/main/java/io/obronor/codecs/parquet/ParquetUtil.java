/*
 * Wraps one open Parquet file reader and answers schema, statistics and row queries against it,
 * along with static checks of whether an index's codec setting names the Parquet codec. Both
 * public constructors turn their argument into an InputFile, then open the reader and record the
 * file length in privileged blocks, and callers close the instance to release the reader. Row data
 * is decoded into example Group records one row group at a time. This happens either by full scans
 * of a group or through a cached forward cursor that getRowAtIndex keeps between calls. The
 * statistics methods read only footer metadata from getRowGroups and never decode pages.
 */
package io.obronor.codecs.parquet;

import io.pelralix.core.index.IndexSettings;
import io.pelralix.core.index.engine.EngineConfig;
import io.pelralix.core.settings.Settings;

import java.io.IOException;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.util.SuppressForbidden;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.GroupValueSource;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.opensearch.index.IndexModule;

/**
 * Each instance owns the ParquetFileReader opened at construction and the cursor fields below,
 * which make getRowAtIndex stateful across calls; close releases the reader.
 */
@SuppressForbidden(reason = "forbidden signatures upstream are incorrect")
public class ParquetUtil implements AutoCloseable {

    /**
     * Opened once in the constructor and shared by the instance's read methods; closed only by
     * close().
     */
    private final ParquetFileReader reader;
    /**
     * Snapshot taken at construction from the same InputFile the reader was opened on, so
     * getFileLength never touches the file again.
     */
    private final long fileLength;

    public ParquetUtil(String filepath) throws IOException {
        this(openInput(filepath));
    }

    /**
     * The Hadoop path is resolved with a Configuration built under this module's classloader, as
     * hadoopInput does for non-file schemes.
     */
    public ParquetUtil(Path path) throws IOException {
        this(hadoopInput(path));
    }

    /**
     * Both steps run in privileged blocks, and an IOException from opening or from getLength is
     * rethrown wrapped in a RuntimeException, so failures surface unchecked.
     */
    private ParquetUtil(InputFile input) {
        reader = AccessController.doPrivileged(
                (PrivilegedAction<ParquetFileReader>) () -> {
                    try {
                        return ParquetFileReader.open(input);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
        fileLength = AccessController.doPrivileged(
                (PrivilegedAction<Long>) () -> {
                    try {
                        return input.getLength();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
    }

    /**
     * @return the length (in bytes) of the underlying parquet file, resolved via
     * {@code InputFile.getLength()} when the reader was opened.
     */
    public long getFileLength() {
        return fileLength;
    }

    private static InputFile openInput(String filepath) {
        if (!filepath.contains("://")) {
            return new NioInputFile(java.nio.file.Path.of(filepath));
        } else if (filepath.startsWith("file://")) {
            return new NioInputFile(java.nio.file.Path.of(URI.create(filepath)));
        }
        return hadoopInput(new org.apache.hadoop.fs.Path(filepath));
    }

    // The context classloader is swapped to this module's classloader while the
    // Hadoop input is resolved, and restored afterwards.
    private static InputFile hadoopInput(org.apache.hadoop.fs.Path path) {
        return AccessController.doPrivileged(
                (PrivilegedAction<InputFile>) () -> {
                    ClassLoader moduleLoader = ParquetUtil.class.getClassLoader();
                    Thread thread = Thread.currentThread();
                    ClassLoader callerLoader = thread.getContextClassLoader();
                    // Hadoop's Configuration captures the thread context classloader when
                    // constructed, so the loader is switched before new Configuration(), and
                    // setClassLoader pins it on the instance as well.
                    thread.setContextClassLoader(moduleLoader);
                    try {
                        Configuration conf = new Configuration();
                        conf.setClassLoader(moduleLoader);
                        return HadoopInputFile.fromPath(path, conf);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } finally {
                        // Restored in finally so the calling thread gets its own loader back even
                        // when fromPath throws.
                        thread.setContextClassLoader(callerLoader);
                    }
                });
    }

    @Override
    public void close() throws IOException {
        // Closing runs privileged, and an IOException from the reader leaves doPrivileged wrapped
        // in a RuntimeException, so callers see an unchecked exception rather than the declared
        // IOException.
        var e = AccessController.doPrivileged(
                (PrivilegedAction<RuntimeException>) () -> {
                    try {
                        reader.close();
                        return null;
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                });
        if (e != null) throw e;
    }

    /**
     * A null codec setting counts as not Parquet; otherwise the name must equal the PARQUET mode's
     * codec string exactly, case included.
     */
    private static boolean isParquetIndex(String codecName) {
        if (codecName == null) {
            return false;
        }
        return codecName.equals(ParquetCodec.Mode.PARQUET.getCodec());
    }

    /**
     * Reads the typed codec setting through IndexSettings and applies the same string comparison.
     */
    public static boolean isParquetIndex(IndexSettings indexSettings) {
        String codecName = indexSettings.getValue(EngineConfig.INDEX_CODEC_SETTING);
        return isParquetIndex(codecName);
    }

    /**
     * Reads the raw codec string from the module's Settings by the setting's key, so a key with no
     * value gives null and therefore false.
     */
    public static boolean isParquetIndex(IndexModule indexModule) {
        Settings s = indexModule.getSettings();
        var key = EngineConfig.INDEX_CODEC_SETTING.getKey();
        var codecName = s.get(key);
        return isParquetIndex(codecName);
    }

    /**
     * Prints each value of each top-level primitive field as "name value" on standard output;
     * nested group fields are skipped, and a repeated field prints one line per repetition.
     */
    public void printGroup(final GroupValueSource g) {
        int fieldCount = g.getType().getFieldCount();
        for (int field = 0; field < fieldCount; field++) {
            int valueCount = g.getFieldRepetitionCount(field);

            Type fieldType = g.getType().getType(field);
            String fieldName = fieldType.getName();

            for (int index = 0; index < valueCount; index++) {
                if (fieldType.isPrimitive()) {
                    System.out.println(fieldName + " " + g.getValueToString(field, index));
                }
            }
        }
    }

    /**
     * Same walk as printGroup, but only values of the primitive field whose name equals key are
     * printed.
     */
    public void printKey(final GroupValueSource g, String key) {
        int fieldCount = g.getType().getFieldCount();
        for (int field = 0; field < fieldCount; field++) {
            int valueCount = g.getFieldRepetitionCount(field);
            Type fieldType = g.getType().getType(field);
            String fieldName = fieldType.getName();
            for (int index = 0; index < valueCount; index++) {
                if (fieldType.isPrimitive()) {
                    if (fieldName.equals(key)) {
                        System.out.println(fieldName + " " + g.getValueToString(field, index));
                    }
                }
            }
        }
    }

    /**
     * Opens its own reader on input instead of the shared one and walks groups with
     * readNextRowGroup. A row qualifies when the first value of its first field contains key as a
     * substring, and then printKey prints that row's key field; the local reader is closed after
     * the last group.
     */
    @SuppressWarnings("unused")
    private void printAllRowsByKey(InputFile input, String key) throws IOException {
        ParquetFileReader r = ParquetFileReader.open(input);
        PageReadStore pages;

        ParquetMetadata readFooter = r.getFooter();
        MessageType schema = readFooter.getFileMetaData().getSchema();

        while (null != (pages = r.readNextRowGroup())) {
            final long rows = pages.getRowCount();
            MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
            final RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));

            for (int i = 0; i < rows; i++) {
                final GroupValueSource g = recordReader.read();

                if (g.getFieldRepetitionCount(0) > 0 && g.getValueToString(0, 0).contains(key)) {
                    printKey(g, key);
                }
            }
        }
        r.close();
    }

    /**
     * Stream every row of a column in one pass: for each row, call
     * {@code consumer.accept(value, globalRowIndex)} with that row's first
     * value (rows that have no value for the column are skipped). Row groups
     * are read sequentially starting from the first one, so
     * {@code globalRowIndex} is the row's position in the file.
     */
    public void forEachRowValue(String column, ObjIntConsumer<String> consumer) throws IOException {
        ParquetMetadata readFooter = reader.getFooter();
        MessageType schema = readFooter.getFileMetaData().getSchema();
        int fieldIdx = schema.getFieldIndex(column);
        // Global row position; it advances for every row, including rows skipped for lacking a
        // value, so it matches the indices getRowAtIndex accepts. Example: with groups of 3 and 2
        // rows, the first row of the second group is reported as 3.
        int row = 0;

        // Walk the row groups actually present in the file so the row counter
        // advances once per stored row.
        int rowGroupCount = reader.getRowGroups().size();
        for (int i = 0; i < rowGroupCount; i++) {
            // Counted read path, so one full pass adds the file's row-group count to
            // getRowGroupReadCount.
            PageReadStore pages = readRowGroupCounted(i);
            long rows = pages.getRowCount();
            // A new record reader is built per group because each one decodes only that group's
            // pages.
            MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
            RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));
            for (long j = 0; j < rows; j++) {
                Group g = recordReader.read();
                // Only the first value of a repeated field is passed to the consumer.
                if (g.getFieldRepetitionCount(fieldIdx) > 0) {
                    consumer.accept(g.getValueToString(fieldIdx, 0), row);
                }
                row++;
            }
        }
    }

    public Set<String> getAllValuesForKey(String key) throws IOException {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();

        final Set<String> values = new HashSet<>();
        PageReadStore pages = null;

        // Here rows holds the number of row groups, not a row count.
        int rows = reader.getRowGroups().size();
        for (int i = 0; i < rows; i++) {
            try {
                // Uncounted read path, so this scan leaves getRowGroupReadCount unchanged; an
                // IOException is rethrown unchecked.
                pages = privilegedReadRowGroup(i);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            final long rowCount = pages.getRowCount();

            final MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
            final RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));
            for (int j = 0; j < rowCount; j++) {
                final Group g = recordReader.read();
                // The index is looked up on each record's own type, and -1 leaves the row out.
                int idx = g.getType().getFieldIndex(key);
                // Only the first value of the field in each row is collected, and a row without one
                // is skipped. Duplicates collapse in the set.
                if (idx != -1 && g.getFieldRepetitionCount(idx) > 0) values.add(g.getValueToString(idx, 0));
            }
        }
        return values;
    }

    // Cached sequential cursor over the most recently read row group. Reads at
    // ascending positions within one row group reuse the same record reader; a
    // read in another group or at an earlier position rebuilds the cache.
    private int cachedGroupOrdinal = -1;
    /**
     * Stays null until the first readLocalRow; the initial ordinal of -1 matches no real group, so
     * that first call always builds the reader.
     */
    private RecordReader<Group> cachedRecordReader;
    /**
     * Local index of the row the cursor returns on its next read; reset to 0 whenever the reader
     * is rebuilt.
     */
    private long cachedNextLocalRow;

    // Number of row groups read through readRowGroupCounted.
    private long rowGroupReads = 0;

    /** Package-visible: total row groups read through the counted read path. */
    long getRowGroupReadCount() {
        return rowGroupReads;
    }

    // Reads a row group and increments the read counter.
    private PageReadStore readRowGroupCounted(int groupOrdinal) throws IOException {
        // Incremented before the read, so a read that throws is still counted.
        rowGroupReads++;
        return privilegedReadRowGroup(groupOrdinal);
    }

    /**
     * The checked cause is unwrapped from PrivilegedActionException and rethrown; the cast holds
     * because readRowGroup's only checked exception is IOException, while unchecked ones pass
     * through doPrivileged directly.
     */
    private PageReadStore privilegedReadRowGroup(int groupOrdinal) throws IOException {
        try {
            return AccessController.doPrivileged(
                    (PrivilegedExceptionAction<PageReadStore>) () -> reader.readRowGroup(groupOrdinal));
        } catch (PrivilegedActionException e) {
            throw (IOException) e.getException();
        }
    }

    /**
     * Row counts come from footer metadata in file order, so index i is the same groupOrdinal the
     * other methods take.
     */
    public long[] getRowGroupRowCounts() {
        final List<BlockMetaData> groups = reader.getRowGroups();
        final long[] counts = new long[groups.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = groups.get(i).getRowCount();
        }
        return counts;
    }

    /**
     * Raw row-group column min/max from the column-chunk statistics, without
     * coercing the stored numeric type (unlike {@link #getMinMaxStatistics(String)},
     * which converts to {@code double}). Returns null when the row group has no
     * usable statistics for the column, when the bounds are not numeric, or when
     * either bound is {@code NaN}.
     *
     * @return {@code [min, max]} as stored stats values, or null
     */
    public Number[] getRowGroupMinMax(int groupOrdinal, String column) {
        // groupOrdinal indexes the footer's group list, so an ordinal outside [0, group count)
        // throws IndexOutOfBoundsException from get.
        for (ColumnChunkMetaData chunk : reader.getRowGroups().get(groupOrdinal).getColumns()) {
            // Columns are matched by their dot-joined path, so a nested leaf is named like a.b;
            // when no chunk matches, the loop ends and null is returned.
            if (!chunk.getPath().toDotString().equals(column)) continue;
            Statistics<?> stats = chunk.getStatistics();
            // An all-null chunk has no min or max, which is why hasNonNullValue must hold too.
            if (stats == null || stats.isEmpty() || !stats.hasNonNullValue()) return null;
            Comparable<?> min = stats.genericGetMin();
            Comparable<?> max = stats.genericGetMax();
            // Boolean and binary statistics don't yield Number values, so boolean and string
            // columns always give null here.
            if (!(min instanceof Number minNumber) || !(max instanceof Number maxNumber)) return null;
            // NaN bounds can't be safely ordered.
            if (Double.isNaN(minNumber.doubleValue()) || Double.isNaN(maxNumber.doubleValue())) return null;
            // The bounds keep their boxed stored type, for example Integer for INT32 and Long for
            // INT64.
            return new Number[] { minNumber, maxNumber };
        }
        return null;
    }

    /**
     * Null-value count for a column within a row group, from its column-chunk
     * statistics (no page scan). Returns -1 when the column chunk or its
     * statistics aren't available.
     */
    public long getRowGroupNullCount(int groupOrdinal, String column) {
        for (ColumnChunkMetaData chunk : reader.getRowGroups().get(groupOrdinal).getColumns()) {
            if (!chunk.getPath().toDotString().equals(column)) continue;
            Statistics<?> stats = chunk.getStatistics();
            // Unlike the min/max path, a chunk whose values are all null still reports its null
            // count here.
            if (stats == null || stats.isEmpty()) return -1;
            return stats.getNumNulls();
        }
        return -1;
    }

    /**
     * Total null-value count for a column across all row groups, from column-chunk
     * statistics. Returns -1 if any row group lacks usable null-count statistics.
     */
    public long getNullCount(String column) throws IOException {
        long total = 0;
        int groups = reader.getRowGroups().size();
        for (int g = 0; g < groups; g++) {
            long nc = getRowGroupNullCount(g, column);
            // One group without usable statistics makes the total unknown rather than an
            // undercount. Example: groups reporting 2, 0 and 5 give 7, while 2, -1 and 5 give -1.
            if (nc < 0) return -1;
            total += nc;
        }
        return total;
    }

    public Optional<Group> getRowAtIndex(int idx) {
        // Negative indices return empty before any metadata is read.
        if (idx < 0) return Optional.empty();
        // Resolve the global row to its owning row group from the per-group row
        // counts, then read only that group's local row through the cached
        // sequential cursor; other row groups are not read.
        final List<BlockMetaData> groups = reader.getRowGroups();
        long rowsBefore = 0;
        for (int i = 0; i < groups.size(); i++) {
            long groupRows = groups.get(i).getRowCount();
            // Example: group counts [3, 2] and idx 4. Group 0 covers rows 0 to 2, so rowsBefore
            // becomes 3. Then 4 < 3 + 2 selects group 1 with local row 1.
            if (idx < rowsBefore + groupRows) {
                return Optional.ofNullable(readLocalRow(i, idx - rowsBefore));
            }
            rowsBefore += groupRows;
        }
        // Reached only when idx is at or past the total row count.
        return Optional.empty();
    }

    // Advance the cached per-row-group cursor to localRow and return that row.
    private Group readLocalRow(int groupOrdinal, long localRow) {
        try {
            // The record reader only moves forward, so a change of group or a row behind the
            // cursor forces a rebuild. Example: after local row 5 the cursor is at 6. A request
            // for row 5 rereads the group from row 0, while a request for row 9 reads rows 6 to 9
            // on the existing reader.
            if (groupOrdinal != cachedGroupOrdinal || localRow < cachedNextLocalRow) {
                final ParquetMetadata readFooter = reader.getFooter();
                final MessageType schema = readFooter.getFileMetaData().getSchema();
                // Counted read, so getRowGroupReadCount reflects how often random access had to
                // reload a group.
                final PageReadStore pages = readRowGroupCounted(groupOrdinal);
                final MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
                cachedRecordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));
                cachedGroupOrdinal = groupOrdinal;
                cachedNextLocalRow = 0;
            }
            Group g = null;
            // Rows between the cursor and localRow are read and discarded; g ends as the row at
            // localRow, and the cursor is left one past it.
            while (cachedNextLocalRow <= localRow) {
                g = cachedRecordReader.read();
                cachedNextLocalRow++;
            }
            return g;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty when the row doesn't exist, and also empty when the row lacks the field, because map
     * turns the null result into an empty Optional; otherwise the field's first value is returned
     * as a string.
     */
    public Optional<String> getValueAtRowIndex(int idx, String field) {
        return getRowAtIndex(idx).map(g -> {
            int pos = g.getType().getFieldIndex(field);
            if (pos != -1 && g.getFieldRepetitionCount(pos) > 0) {
                return g.getValueToString(pos, 0);
            }
            return null;
        });
    }

    /**
     * Compares against getRowCount's footer total, so no pages are read.
     */
    public boolean hasRowAtIndex(int idx) {
        if (idx < 0) return false;
        try {
            return idx < getRowCount();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Math.toIntExact throws ArithmeticException for an index beyond int range instead of
     * truncating it to a different int.
     */
    public boolean hasRowAtIndex(long idx) {
        return hasRowAtIndex(Math.toIntExact(idx));
    }

    /**
     * Picks the typed getter from the column's physical type in the file schema, not from g's own
     * type, and reads the first value. BINARY is read as a string, and any other type outside the
     * listed cases throws IllegalStateException. A missing column or a nested one throws
     * IllegalArgumentException.
     */
    public Object getByKey(Group g, String key) {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();
        final int fieldIdx = schema.getFieldIndex(key);

        if (fieldIdx == -1) {
            throw new IllegalArgumentException("Column not found");
        }

        final Type fieldType = schema.getType(fieldIdx);
        final PrimitiveType.PrimitiveTypeName name = requirePrimitive(fieldType, key).getPrimitiveTypeName();
        final Object value;
        switch (name) {
            case BOOLEAN -> value = g.getBoolean(key, 0);
            case BINARY -> value = g.getString(key, 0);
            case INT32 -> value = g.getInteger(key, 0);
            case INT64 -> value = g.getLong(key, 0);
            case FLOAT -> value = g.getFloat(key, 0);
            case DOUBLE -> value = g.getDouble(key, 0);
            default -> throw new IllegalStateException("Unexpected value: " + name);
        }
        return value;
    }

    /**
     * Gives the physical type only, without logical annotations; getPrimitiveTypeByKey keeps
     * those.
     */
    public PrimitiveType.PrimitiveTypeName getTypeByKey(String key) {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();
        final int fieldIdx = schema.getFieldIndex(key);

        if (fieldIdx == -1) {
            throw new IllegalArgumentException("Column not found");
        }

        final Type fieldType = schema.getType(fieldIdx);
        return requirePrimitive(fieldType, key).getPrimitiveTypeName();
    }

    /**
     * Return the full {@link PrimitiveType}, including any logical type
     * annotation, for a given column.
     */
    public PrimitiveType getPrimitiveTypeByKey(String key) {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();
        final int fieldIdx = schema.getFieldIndex(key);
        if (fieldIdx == -1) {
            throw new IllegalArgumentException("Column not found");
        }
        return requirePrimitive(schema.getType(fieldIdx), key);
    }

    // Guard for the single-value accessors above: calling asPrimitiveType() on a
    // group/nested column throws an opaque ClassCastException, so surface an
    // actionable message instead.
    private static PrimitiveType requirePrimitive(Type fieldType, String key) {
        if (!fieldType.isPrimitive()) {
            throw new IllegalArgumentException(
                    "Column [" + key + "] is a group/nested column, not a primitive");
        }
        return fieldType.asPrimitiveType();
    }

    /**
     * The cast unboxes getByKey's Object, so only a DOUBLE column fits. An INT32 column, for
     * example, yields an Integer and throws ClassCastException here.
     */
    public double getByKeyAsDouble(Group g, String key) {
        return (double) getByKey(g, key);
    }

    /**
     * Only INT64 columns fit, since INT32 values come back as Integer and fail the cast.
     */
    public long getByKeyAsLong(Group g, String key) {
        return (long) getByKey(g, key);
    }

    /**
     * Only BINARY columns, which getByKey reads as strings, fit this cast.
     */
    public String getByKeyAsString(Group g, String key) {
        return (String) getByKey(g, key);
    }

    /**
     * Only BOOLEAN columns fit this cast.
     */
    public boolean getByKeyAsBoolean(Group g, String key) {
        return (boolean) getByKey(g, key);
    }

    /**
     * Only INT32 columns fit; INT64 values come back as Long and fail the cast.
     */
    public int getByKeyAsInt(Group g, String key) {
        return (int) getByKey(g, key);
    }

    /**
     * Only FLOAT columns fit; DOUBLE values come back as Double and fail the cast.
     */
    public float getByKeyAsFloat(Group g, String key) {
        return (float) getByKey(g, key);
    }

    /**
     * Checks the file schema only. g is never consulted, so true does not mean g holds a value for
     * key.
     */
    public boolean hasKey(Group g, String key) {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();
        final int fieldIdx = schema.getFieldIndex(key);
        return fieldIdx != -1;
    }

    /**
     * Each leaf column is named by its path joined with dots, so path [a, b] becomes a.b, and the
     * names are sorted by string order. The orElse branch applies only to an empty path.
     */
    public List<String> getColumnNames() throws IOException {
        return reader.getFooter().getFileMetaData().getSchema().getColumns().stream()
                .map(c -> Arrays.stream(c.getPath()).reduce((a, b) -> a + "." + b).orElse(c.getPath()[0]))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Collects the distinct compression codec names across every column chunk of every group; a
     * file with no row groups gives an empty set.
     */
    public Set<String> getCodecNames() throws IOException {
        Set<String> codecs = new HashSet<>();
        for (BlockMetaData block : reader.getRowGroups()) {
            for (ColumnChunkMetaData column : block.getColumns()) {
                codecs.add(column.getCodec().name());
            }
        }
        return codecs;
    }

    /**
     * Descriptions are returned in schema order, unlike getColumns, which sorts.
     */
    public List<String> getColumnDescriptions() throws IOException {
        return reader.getFooter().getFileMetaData().getSchema().getColumns().stream()
                .map(ColumnDescriptor::toString)
                .collect(Collectors.toList());
    }

    /**
     * Sorted by ColumnDescriptor's natural ordering rather than schema order.
     */
    public List<ColumnDescriptor> getColumns() throws IOException {
        final ParquetMetadata readFooter = reader.getFooter();
        return readFooter.getFileMetaData().getSchema().getColumns().stream()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Sums the footer row counts, so a file with no row groups gives 0. Math.toIntExact throws
     * ArithmeticException once the total exceeds Integer.MAX_VALUE.
     */
    public int getRowCount() throws IOException {
        return Math.toIntExact(reader.getRowGroups().stream()
                .map(BlockMetaData::getRowCount)
                .reduce(Long::sum)
                .orElse(0L));
    }

    /**
     * containsField checks top-level field names, so a dotted leaf name from getColumnNames such
     * as a.b is not found here.
     */
    public boolean hasColumn(String column) throws IOException {
        return reader.getFooter().getFileMetaData().getSchema().containsField(column);
    }

    /**
     * Scans every row of the group and stops at the first value inside [min, max], bounds
     * inclusive. Values are read as doubles by their stored type, and rows without one are
     * skipped. The read bypasses the counter.
     */
    public boolean withinRowGroupMinMaxValue(int rowGroupIndex, String column, double min, double max) throws IOException {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();

        // A fresh reader is built over the group's pages and the shared cursor fields are not
        // touched, so getRowAtIndex's cached position is unaffected.
        final PageReadStore pages = privilegedReadRowGroup(rowGroupIndex);
        final MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
        final RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));

        for (int i = 0; i < pages.getRowCount(); i++) {
            final Group g = recordReader.read();
            int idx = g.getType().getFieldIndex(column);
            if (idx != -1 && g.getFieldRepetitionCount(idx) > 0) {
                // INT32, INT64 and FLOAT use their own getters and widen to double; every other
                // physical type goes through getDouble. Example: with bounds 10 and 20, an INT64
                // value of 15 returns true at that row.
                double value = switch (g.getType().getType(idx).asPrimitiveType().getPrimitiveTypeName()) {
                    case INT32 -> g.getInteger(idx, 0);
                    case INT64 -> g.getLong(idx, 0);
                    case FLOAT -> g.getFloat(idx, 0);
                    default -> g.getDouble(idx, 0);
                };
                if (value >= min && value <= max) return true;
            }
        }
        return false;
    }

    /**
     * Merges per-group chunk statistics for a top-level numeric column into one range, converting
     * each bound to double. Groups without usable statistics are skipped, and if none have any the
     * result is [+Infinity, -Infinity]. Example: group ranges [3, 9] and [-1, 4] give [-1, 9].
     */
    public double[] getMinMaxStatistics(String column) {
        final ParquetMetadata readFooter = reader.getFooter();
        final MessageType schema = readFooter.getFileMetaData().getSchema();
        final int fieldIdx = schema.getFieldIndex(column);

        if (fieldIdx == -1) {
            throw new IllegalArgumentException("Column not found");
        }

        Type fieldType = schema.getType(fieldIdx);
        PrimitiveType.PrimitiveTypeName type = requirePrimitive(fieldType, column).getPrimitiveTypeName();
        // Only INT32, INT64, FLOAT and DOUBLE pass; any other physical type throws before any
        // statistics are read.
        switch (type) {
            case INT32, INT64, FLOAT, DOUBLE -> {
            }
            default -> throw new IllegalArgumentException("Column [" + column + "] is not numeric");
        }

        // Accumulate min/max across all row groups.
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        for (BlockMetaData block : reader.getRowGroups()) {
            for (ColumnChunkMetaData chunk : block.getColumns()) {
                // Matched by dot-joined path, as in getRowGroupMinMax.
                if (!chunk.getPath().toDotString().equals(column)) continue;

                Statistics<?> stats = chunk.getStatistics();
                if (stats != null && !stats.isEmpty() && stats.hasNonNullValue()) {
                    min = Math.min(min, ((Number) stats.genericGetMin()).doubleValue());
                    max = Math.max(max, ((Number) stats.genericGetMax()).doubleValue());
                }
            }
        }

        return new double[]{min, max};
    }
}
