package io.obronor.codecs.parquet;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.lucene.util.NumericUtils;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;

/**
 * Unwraps parquet numeric logical types so date / timestamp / decimal / unsigned-int
 * columns coerce to the long docvalue their field mapping expects. One place so the
 * field plan (sort-field number type) and the value read (docvalue) can't disagree.
 */
public final class ParquetNumericTypes {

    /**
     * 24 * 60 * 60 * 1000.
     */
    static final long MILLIS_PER_DAY = 86_400_000L;

    private ParquetNumericTypes() {}

    /** ES sort/agg type for this column, or null when not a unwrapped numeric type.
     *  Every returned type is one {@link #docValueLong} can coerce to. */
    public static String esType(PrimitiveType pt) {
        LogicalTypeAnnotation la = pt.getLogicalTypeAnnotation();
        // Only INT32/INT64-backed decimals are unwrapped. Binary or fixed-length decimals return
        // null here.
        if (la instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation && isIntBacked(pt)) {
            // The value is still stored as a long, carrying doubleToSortableLong bits.
            return "double";
        }
        if (la instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation
            || la instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation) {
            return "long";
        }
        if (isUnsignedInt(la)) {
            return "long";
        }
        return null;
    }

    /** Unsigned parquet ints wider than 32 bits are not supported. */
    public static boolean isUnsupportedLogical(PrimitiveType pt) {
        // Unsigned values above 32 bits can exceed Long.MAX_VALUE and have no long encoding.
        return pt.getLogicalTypeAnnotation() instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation il
            && !il.isSigned()
            && il.getBitWidth() > 32;
    }

    /** The value to store in the long docvalue. Only called for columns with an {@link #esType}. */
    public static long docValueLong(Group g, String key, PrimitiveType pt) {
        LogicalTypeAnnotation la = pt.getLogicalTypeAnnotation();
        if (la instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation dec && isIntBacked(pt)) {
            return NumericUtils.doubleToSortableLong(decodeDecimal(unscaled(g, key, pt, 0), dec.getScale()));
        }
        if (la instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
            // INT32 days since epoch -> millis
            return g.getInteger(key, 0) * MILLIS_PER_DAY;
        }
        if (la instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation ts) {
            return toMillis(g.getLong(key, 0), ts.getUnit());
        }
        if (isUnsignedInt(la)) {
            // The INT32 bits are read as unsigned, so -1 becomes 4294967295.
            return Integer.toUnsignedLong(g.getInteger(key, 0));
        }
        switch (pt.getPrimitiveTypeName()) {
            case INT32:
                return g.getInteger(key, 0);
            case INT64:
                return g.getLong(key, 0);
            case FLOAT:
                // The sortable int is widened to long, which keeps float ordering.
                return NumericUtils.floatToSortableInt(g.getFloat(key, 0));
            case DOUBLE:
                return NumericUtils.doubleToSortableLong(g.getDouble(key, 0));
            case BOOLEAN:
                return g.getBoolean(key, 0) ? 1 : 0;
            default:
                throw new IllegalStateException("not a numeric parquet type: " + pt.getPrimitiveTypeName());
        }
    }

    /**
     * Coerces a parquet footer statistic (min/max) into the same sortable long
     * encoding the docvalue uses. Mirrors {@link #docValueLong}'s per-type coercion.
     */
    public static long statLong(Number stat, PrimitiveType pt) {
        LogicalTypeAnnotation la = pt.getLogicalTypeAnnotation();
        if (la instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation dec && isIntBacked(pt)) {
            // For int-backed decimals the statistic is the unscaled value. For example, 12345 at
            // scale 2 gives 123.45.
            return NumericUtils.doubleToSortableLong(decodeDecimal(stat.longValue(), dec.getScale()));
        }
        if (la instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
            return stat.longValue() * MILLIS_PER_DAY;
        }
        if (la instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation ts) {
            return toMillis(stat.longValue(), ts.getUnit());
        }
        if (isUnsignedInt(la)) {
            // The statistic holds the raw signed INT32 bits, reinterpreted here the same way as in
            // docValueLong.
            return Integer.toUnsignedLong(stat.intValue());
        }
        switch (pt.getPrimitiveTypeName()) {
            case INT32:
            case INT64:
                return stat.longValue();
            case FLOAT:
                return NumericUtils.floatToSortableInt(stat.floatValue());
            case DOUBLE:
                return NumericUtils.doubleToSortableLong(stat.doubleValue());
            default:
                throw new IllegalStateException("not a numeric parquet type: " + pt.getPrimitiveTypeName());
        }
    }

    /**
     * The value to archive as sourceData, when the raw row can't be used as-is.
     * Mirrors {@link #docValueLong}'s coercions (e.g. days → millis).
     * Returns null for ordinary columns, which fall through to the generic raw-value
     * conversion. {@code index} picks one value of a repeated column.
     */
    public static Object sourceValue(Group g, String key, PrimitiveType pt, int index) {
        LogicalTypeAnnotation la = pt.getLogicalTypeAnnotation();
        if (la instanceof LogicalTypeAnnotation.DecimalLogicalTypeAnnotation dec && isIntBacked(pt)) {
            // Returns a Double for decimals; the date, timestamp and unsigned branches return a
            // Long.
            return decodeDecimal(unscaled(g, key, pt, index), dec.getScale());
        }
        if (la instanceof LogicalTypeAnnotation.DateLogicalTypeAnnotation) {
            return g.getInteger(key, index) * MILLIS_PER_DAY;
        }
        if (la instanceof LogicalTypeAnnotation.TimestampLogicalTypeAnnotation ts) {
            return toMillis(g.getLong(key, index), ts.getUnit());
        }
        if (isUnsignedInt(la)) {
            return Integer.toUnsignedLong(g.getInteger(key, index));
        }
        return null;
    }

    private static long unscaled(Group g, String key, PrimitiveType pt, int index) {
        return pt.getPrimitiveTypeName() == PrimitiveTypeName.INT32
            ? g.getInteger(key, index)
            : g.getLong(key, index);
    }

    private static boolean isIntBacked(PrimitiveType pt) {
        PrimitiveTypeName n = pt.getPrimitiveTypeName();
        return n == PrimitiveTypeName.INT32 || n == PrimitiveTypeName.INT64;
    }

    private static boolean isUnsignedInt(LogicalTypeAnnotation la) {
        return la instanceof LogicalTypeAnnotation.IntLogicalTypeAnnotation il
            && !il.isSigned()
            && il.getBitWidth() <= 32;
    }

    /** decimal = unscaled * 10^-scale, as a double. */
    private static double decodeDecimal(long unscaled, int scale) {
        // The BigDecimal is exact, but doubleValue rounds unscaled values beyond 2^53.
        return new BigDecimal(BigInteger.valueOf(unscaled), scale).doubleValue();
    }

    private static long toMillis(long value, LogicalTypeAnnotation.TimeUnit unit) {
        switch (unit) {
            case MICROS:
                // Java division truncates toward zero, so -1500 micros becomes -1 ms, not -2.
                return value / 1_000;
            case NANOS:
                return value / 1_000_000;
            default:
                // MILLIS passes through unchanged.
                return value;
        }
    }
}
