package io.pelralix.ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Loads a relation file: one row per edge, {@code source target [value ...]},
 * no labels anywhere.
 *
 * <p>Columns after the first two become attributes of the edge, named by the
 * header when there is one and {@code field_<index>} otherwise.
 *
 * <p>Identity is the file's, not the importer's. {@code 180} as a number and
 * {@code "180"} hashed as text would give one node two identities, so an import
 * is numeric or it is not, and the reader refuses to mix the two.
 */
public final class EdgeListReader implements OntologyReader {

    private final String predicate;
    private final ConceptIds ids;
    private final Character delimiter;

    public EdgeListReader(String predicate, ConceptIds ids) {
        this(predicate, ids, null);
    }

    /**
     * @param delimiter forced separator, or {@code null} to tell one from the
     *                  first data line
     */
    public EdgeListReader(String predicate, ConceptIds ids, Character delimiter) {
        this.predicate = predicate;
        this.ids = ids;
        this.delimiter = delimiter;
    }

    @Override
    public void read(Reader source, OntologySink sink) throws IOException {
        BufferedReader lines = new BufferedReader(source);

        // Per call, so each concept is emitted once per read, right after the first edge that
        // names it.
        Set<Long> seen = new LinkedHashSet<>();
        int number = 0;
        // Zero means no separator has been chosen yet. The first line that is not blank or a
        // comment picks one, header included, and every later line keeps it.
        char separator = delimiter == null ? 0 : delimiter;
        String[] columns = null;
        // Null until the first row decides whether this import is numeric; every later row must
        // agree.
        Boolean numericIds = null;

        String line;
        while ((line = lines.readLine()) != null) {
            number++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//")) continue;

            if (separator == 0) separator = separatorOf(trimmed, number);
            String[] fields = split(trimmed, separator);

            if (fields.length < 2) {
                throw new IllegalArgumentException("line " + number
                        + ": an edge needs two identifiers, found [" + trimmed + "]");
            }

            // A header names the columns but is never a row. Only the first line that is not
            // blank or a comment *could* be one, and only when its first two fields are not ids.
            if (columns == null && numericIds == null && looksLikeHeader(fields)) {
                columns = fields;
                continue;
            }

            // Negative ids such as -7 count as numeric; a lone "-" does not.
            boolean numeric = isNumeric(fields[0]) && isNumeric(fields[1]);
            if (numericIds == null) {
                numericIds = numeric;
            } else if (numericIds != numeric) {
                throw new IllegalArgumentException("line " + number
                        + ": identifiers are numeric in some rows and not in others."
                        + " Importing both would give one node two identities --"
                        + " its own number, and the hash of that number written as text.");
            }

            // Numeric ids are taken as they stand and never pass through ConceptIds, so they are
            // not recorded there. A number beyond the long range fails here with
            // NumberFormatException.
            long from = identity(fields[0], numeric);
            long to = identity(fields[1], numeric);

            Map<String, Object> attributes = new LinkedHashMap<>();
            for (int i = 2; i < fields.length; i++) {
                // Header names apply by position. Columns past the header are named by their
                // zero-based index, so the third column is field_2.
                String name = columns != null && i < columns.length ? columns[i] : "field_" + i;
                attributes.put(name, value(fields[i]));
            }
            // The edge goes out before its endpoints' concepts, so a sink sees a relation before
            // the concepts it joins.
            sink.relation(new Relation(from, predicate, to, attributes));

            // The concept's identifier is the raw field text, and it has no labels.
            if (seen.add(from)) sink.concept(new Concept(from, fields[0], null, List.of()));
            if (seen.add(to)) sink.concept(new Concept(to, fields[1], null, List.of()));
        }
    }

    private long identity(String value, boolean numeric) {
        return numeric ? Long.parseLong(value) : ids.of(value);
    }

    private static boolean isNumeric(String value) {
        if (value.isEmpty()) return false;
        for (int i = value.charAt(0) == '-' ? 1 : 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) return false;
        }
        return value.charAt(0) != '-' || value.length() > 1;
    }

    /** A header has no ids in its first two fields and names the source column first. */
    private static boolean looksLikeHeader(String[] fields) {
        return !isNumeric(fields[0]) && !isNumeric(fields[1])
                && (fields[0].equalsIgnoreCase("source") || fields[0].equalsIgnoreCase("from")
                    || fields[0].equalsIgnoreCase("node1"));
    }

    private static char separatorOf(String line, int number) {
        // The order is the preference: a line holding both a tab and spaces is split on tabs.
        for (char candidate : new char[] {'\t', ',', ' '}) {
            if (line.indexOf(candidate) >= 0) return candidate;
        }
        throw new IllegalArgumentException("line " + number
                + ": cannot tell what separates the columns of [" + line + "]");
    }

    private static String[] split(String line, char separator) {
        // Runs of separators count as one separator.
        String[] raw = line.split(Pattern.quote(String.valueOf(separator)) + "+");
        String[] fields = new String[raw.length];
        for (int i = 0; i < raw.length; i++) fields[i] = raw[i].trim();
        return fields;
    }

    /**
     * "3" becomes 3L, "0.5" and "1e3" become Doubles, and anything else stays text.
     */
    private static Object value(String raw) {
        try {
            return Long.valueOf(raw);
        } catch (NumberFormatException notLong) {
            try {
                return Double.valueOf(raw);
            } catch (NumberFormatException notDouble) {
                return raw;
            }
        }
    }
}
