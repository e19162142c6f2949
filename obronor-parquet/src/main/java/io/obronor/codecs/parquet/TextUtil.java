package io.obronor.codecs.parquet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.store.ChecksumIndexInput;
import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.StringHelper;

/**
 * Line-oriented text files: a newline ends each line, and a newline or backslash inside a value is
 * escaped with a backslash. The last line holds the checksum of everything before it.
 */
final class TextUtil {

    static final byte NEWLINE = 10;
    static final byte ESCAPE = 92;
    static final BytesRef CHECKSUM = new BytesRef("checksum ");

    private TextUtil() {
    }

    static void write(DataOutput out, String s, BytesRefBuilder scratch) throws IOException {
        scratch.copyChars(s);
        write(out, scratch.get());
    }

    static void write(DataOutput out, BytesRef b) throws IOException {
        for (int i = 0; i < b.length; i++) {
            byte bx = b.bytes[b.offset + i];
            if (bx == NEWLINE || bx == ESCAPE) {
                out.writeByte(ESCAPE);
            }
            out.writeByte(bx);
        }
    }

    static void writeNewline(DataOutput out) throws IOException {
        out.writeByte(NEWLINE);
    }

    /** Reads one line, without its newline and with escapes removed, into {@code scratch}. */
    static void readLine(DataInput in, BytesRefBuilder scratch) throws IOException {
        int upto = 0;
        while (true) {
            byte b = in.readByte();
            if (b == NEWLINE) {
                break;
            }
            scratch.grow(upto + 1);
            scratch.setByteAt(upto++, b == ESCAPE ? in.readByte() : b);
        }
        scratch.setLength(upto);
    }

    /** The text of the line in {@code scratch} after its first {@code offset} bytes. */
    static String readString(int offset, BytesRefBuilder scratch) {
        return new String(scratch.bytes(), offset, scratch.length() - offset, StandardCharsets.UTF_8);
    }

    static void writeChecksum(IndexOutput out, BytesRefBuilder scratch) throws IOException {
        // The checksum is taken before the checksum line is written.
        String checksum = String.format(Locale.ROOT, "%020d", out.getChecksum());
        write(out, CHECKSUM);
        write(out, checksum, scratch);
        writeNewline(out);
    }

    /** Checks the checksum line against what was read before it, and that nothing follows it. */
    static void checkFooter(ChecksumIndexInput input) throws IOException {
        BytesRefBuilder scratch = new BytesRefBuilder();
        String expected = String.format(Locale.ROOT, "%020d", input.getChecksum());
        readLine(input, scratch);
        if (!StringHelper.startsWith(scratch.get(), CHECKSUM)) {
            throw new CorruptIndexException("missing checksum line", input);
        }
        String actual = readString(CHECKSUM.length, scratch);
        if (!expected.equals(actual)) {
            throw new CorruptIndexException("checksum mismatch: expected " + expected + " but found " + actual, input);
        }
        if (input.length() != input.getFilePointer()) {
            throw new CorruptIndexException("unexpected bytes after the checksum", input);
        }
    }
}
