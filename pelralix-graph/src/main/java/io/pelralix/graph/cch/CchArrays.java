package io.pelralix.graph.cch;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.lucene.store.RandomAccessInput;

/**
 * Read-only views over int and long values, backed either by arrays on the heap or by a
 * {@link RandomAccessInput} slice read on demand.
 */
final class CchArrays {

    private CchArrays() {}

    /** A read-only sequence of ints. */
    interface Ints {
        /** The value at {@code index}; the range is not checked here. */
        int get(int index);

        int length();
    }

    /**
     * Counterpart of Ints for long values; the index range is not checked either.
     */
    interface Longs {
        long get(int index);

        int length();
    }

    /** A view over an array on the heap. */
    static Ints of(int[] array) {
        return new Ints() {
            public int get(int index) {
                return array[index];
            }

            public int length() {
                return array.length;
            }
        };
    }

    static Longs of(long[] array) {
        return new Longs() {
            public long get(int index) {
                return array[index];
            }

            public int length() {
                return array.length;
            }
        };
    }

    /** {@code count} four-byte integers read from {@code slice} on demand. */
    static Ints mapped(RandomAccessInput slice, int count) {
        return new Ints() {
            public int get(int index) {
                try {
                    // The byte offset is computed as a long so large indices do not overflow int.
                    // For example, index 600,000,000 times 4 is 2,400,000,000, which is above
                    // Integer.MAX_VALUE.
                    return slice.readInt(index * 4L);
                } catch (IOException e) {
                    // Ints.get cannot declare IOException, so read failures surface unchecked.
                    throw new UncheckedIOException("failed reading int " + index + " of "
                            + count, e);
                }
            }

            public int length() {
                return count;
            }
        };
    }

    static Longs mappedLongs(RandomAccessInput slice, int count) {
        return new Longs() {
            public long get(int index) {
                try {
                    // Eight bytes per long, with the offset computed as a long as in mapped.
                    return slice.readLong(index * 8L);
                } catch (IOException e) {
                    throw new UncheckedIOException("failed reading long " + index + " of "
                            + count, e);
                }
            }

            public int length() {
                return count;
            }
        };
    }

    /** Four-byte values read as longs; the narrow unset marker is widened to the long one. */
    static Longs widened(RandomAccessInput slice, int count) {
        return new Longs() {
            public long get(int index) {
                try {
                    int narrow = slice.readInt(index * 4L);
                    // Only the marker value is remapped. Every other value, negatives included, is
                    // sign-extended unchanged.
                    return narrow == CchMetric.UNREACHABLE_NARROW ? CchMetric.UNREACHABLE : narrow;
                } catch (IOException e) {
                    throw new UncheckedIOException("failed reading int " + index + " of "
                            + count, e);
                }
            }

            public int length() {
                return count;
            }
        };
    }

    /** Same widening over an int array on the heap. */
    static Longs widened(int[] array) {
        return new Longs() {
            public long get(int index) {
                int narrow = array[index];
                // Must map the same marker as the slice variant so heap and mapped views read
                // alike.
                return narrow == CchMetric.UNREACHABLE_NARROW ? CchMetric.UNREACHABLE : narrow;
            }

            public int length() {
                return array.length;
            }
        };
    }

    /** An empty view for a metric stored without middle nodes; reading from it throws. */
    static Ints empty() {
        return new Ints() {
            public int get(int index) {
                // Every read throws, so a caller expanding shortcuts has to find out beforehand
                // whether middle nodes were stored.
                throw new UnsupportedOperationException("this metric was stored without middle nodes, so a shortcut cannot "
                        + "be expanded into a route");
            }

            public int length() {
                return 0;
            }
        };
    }
}
