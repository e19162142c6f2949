package io.pelralix.ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Reads N-Triples, and a flat dialect of Turtle.
 *
 * <h2>What is supported, and what is not</h2>
 *
 * <p>Supported: {@code <iri>} terms, {@code prefix:name} terms, {@code a},
 * {@code @prefix} and the SPARQL {@code PREFIX} spelling, literals with
 * language tags or datatypes, {@code #} comments, the {@code ;} and {@code ,}
 * shorthands, and a statement spread over lines until its {@code .}.
 *
 * <p>Not supported: {@code @base}/{@code BASE}, the Turtle collection syntax
 * {@code ( )}, and blank nodes {@code [ ]} or {@code _:name}. Each of these is
 * rejected with an exception. Truncated and malformed input is an exception,
 * never a shorter result.
 */
public final class TripleReader {

    /**
     * One statement. Terms are returned as their content, not their syntax: an
     * IRI without the brackets, a prefixed name expanded, a literal without the
     * quotes and datatype.
     */
    public record Triple(
            String subject,
            String predicate,
            String object,
            boolean objectIsLiteral,
            String language) {}

    private TripleReader() {}

    /**
     * Reads {@code source} to the end, handing each triple to {@code sink} as
     * soon as its statement is complete. Nothing is buffered beyond one statement.
     */
    public static void read(Reader source, Consumer<Triple> sink) throws IOException {
        // Prefixes live for one call, and each must be declared above the first statement that
        // uses it.
        Map<String, String> prefixes = new HashMap<>();
        BufferedReader lines = new BufferedReader(source);

        StringBuilder statement = new StringBuilder();
        String subject = null;
        String predicate = null;
        String line;
        int number = 0;

        while ((line = lines.readLine()) != null) {
            number++;
            // Comments are cut before the line is classified, so a line that is only a comment is
            // skipped as empty.
            String trimmed = strip(line);
            if (trimmed.isEmpty()) continue;

            // Prefix lines are taken whole and never join a statement, so a declaration must sit
            // on one line. PREFIX matches in any case, and only before whitespace, so a name such
            // as prefixed:x or base:y starts a statement; @prefix only in lower case.
            if (trimmed.startsWith("@prefix") || opensWith(trimmed, "PREFIX")) {
                declarePrefix(trimmed, prefixes, number);
                continue;
            }
            if (trimmed.startsWith("@base") || opensWith(trimmed, "BASE")) {
                throw new IllegalArgumentException("line " + number
                        + ": @base is not supported; use absolute IRIs");
            }

            // The trailing space keeps terms on adjacent lines apart.
            statement.append(trimmed).append(' ');
            // The buffer is parsed only once it holds a '.' outside every IRI and literal.
            if (!endsStatement(statement)) continue;

            String whole = statement.toString().trim();
            statement.setLength(0);

            // A statement may hold several triples: ';' keeps the subject for the
            // next predicate, ',' keeps subject and predicate for the next object,
            // and '.' starts over.
            Parser parser = new Parser(whole, prefixes, number);
            // Each statement starts with no subject or predicate carried over.
            subject = null;
            predicate = null;
            while (parser.more()) {
                if (subject == null) {
                    subject = parser.term();
                    predicate = null;
                }
                if (predicate == null) {
                    predicate = parser.term();
                }
                Parser.Term object = parser.objectTerm();
                // Each triple reaches the sink before the separator after it is read.
                sink.accept(new Triple(subject, predicate, object.value(), object.literal(), object.language()));
                // After ',' both subject and predicate are kept.
                char separator = parser.separator();
                if (separator == '.') {
                    subject = null;
                    predicate = null;
                } else if (separator == ';') {
                    predicate = null;
                }
            }
        }

        // Text left in the buffer at end of input never saw its '.', so the file was cut short.
        if (statement.length() > 0) {
            throw new IllegalArgumentException("the file ends in the middle of a statement: ["
                    + statement.toString().trim() + "]");
        }
    }

    /** Whether the line opens with the keyword, in any case, followed by whitespace. */
    private static boolean opensWith(String line, String keyword) {
        return line.length() > keyword.length() && line.regionMatches(true, 0, keyword, 0, keyword.length())
                && Character.isWhitespace(line.charAt(keyword.length()));
    }

    /** Cuts a {@code #} comment, but never one inside an IRI or a literal. */
    private static String strip(String line) {
        boolean inIri = false;
        boolean inLiteral = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside a literal a backslash escapes the next character, so \" never closes it
            // and \\" does.
            if (inLiteral && c == '\\') {
                i++;
            } else if (c == '"') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && c == '<') {
                // Only '<' outside a literal opens an IRI, so a '#' in a quoted "<" is still cut.
                inIri = true;
            } else if (!inLiteral && c == '>') {
                inIri = false;
            } else if (c == '#' && !inIri && !inLiteral) {
                return line.substring(0, i).trim();
            }
        }
        return line.trim();
    }

    /**
     * A statement ends at a '.' that is not inside an IRI or a literal, nor inside a prefixed name
     * such as ex:a.b.
     */
    private static boolean endsStatement(StringBuilder statement) {
        boolean inIri = false;
        boolean inLiteral = false;
        for (int i = 0; i < statement.length(); i++) {
            char c = statement.charAt(i);
            if (inLiteral && c == '\\') {
                i++;
            } else if (c == '"') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && c == '<') {
                inIri = true;
            } else if (!inLiteral && c == '>') {
                inIri = false;
            } else if (c == '.' && !inIri && !inLiteral && isNameEnd(statement, i + 1)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a '.' just before {@code next} ends a name: nothing, or a separator, follows it. */
    private static boolean isNameEnd(CharSequence text, int next) {
        return next >= text.length() || " \t;,.".indexOf(text.charAt(next)) >= 0;
    }

    private static void declarePrefix(String line, Map<String, String> prefixes, int number) {
        int open = line.indexOf('<');
        // The '>' is searched after the '<', and the colon must come before the '<'.
        int close = line.indexOf('>', open + 1);
        int colon = line.indexOf(':');
        if (open < 0 || close < 0 || colon < 0 || colon > open) {
            throw new IllegalArgumentException("line " + number
                    + ": cannot read the prefix declaration [" + line + "]");
        }
        // The keyword ends at the first space or tab.
        String name = line.substring(0, colon).replaceFirst("^\\S*\\s", "").trim();
        // Redeclaring a prefix replaces it for every statement after.
        prefixes.put(name, line.substring(open + 1, close));
    }

    /** A cursor over one statement. */
    private static final class Parser {

        private record Term(String value, boolean literal, String language) {}

        private final String text;
        private final Map<String, String> prefixes;
        private final int line;
        /**
         * The index of the next unread character in text.
         */
        private int at;

        Parser(String text, Map<String, String> prefixes, int line) {
            this.text = text;
            this.prefixes = prefixes;
            this.line = line;
        }

        boolean more() {
            skipSpace();
            return at < text.length();
        }

        String term() {
            return objectTerm().value();
        }

        /** Reads one term, keeping what a literal told us about itself. */
        Term objectTerm() {
            skipSpace();
            if (at >= text.length()) {
                throw new IllegalArgumentException("line " + line
                        + ": the statement ends where a term was expected");
            }
            char c = text.charAt(at);
            // A blank node label starts with '_', and a term is rejected on that first character
            // alone.
            if (c == '_') {
                throw new IllegalArgumentException("line " + line
                        + ": blank nodes are not supported, because importing around one would"
                        + " silently drop what it says");
            }
            if (c == '(' || c == '[') {
                throw new IllegalArgumentException("line " + line
                        + ": collections and anonymous nodes are not supported");
            }
            if (c == '<') {
                // IRI content is taken verbatim, with no escapes decoded.
                int close = text.indexOf('>', at);
                if (close < 0) {
                    throw new IllegalArgumentException("line " + line + ": an IRI is never closed");
                }
                String iri = text.substring(at + 1, close);
                at = close + 1;
                return new Term(iri, false, null);
            }
            if (c == '"') {
                return literal();
            }
            // A prefixed name: everything up to the next separator.
            int start = at;
            // A prefixed name ends at whitespace, ';', ',' or a '.' that ends it; an inner '.', as
            // in ex:a.b, belongs to the name.
            while (at < text.length() && (" \t;,.".indexOf(text.charAt(at)) < 0
                    || text.charAt(at) == '.' && !isNameEnd(text, at + 1))) {
                at++;
            }
            String token = text.substring(start, at);
            // "a" stands for rdf:type wherever a term is read, subject included.
            if (token.equals("a")) {
                return new Term("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", false, null);
            }
            return new Term(expand(token), false, null);
        }

        private Term literal() {
            at++; // opening quote
            StringBuilder value = new StringBuilder();
            while (at < text.length()) {
                char c = text.charAt(at);
                // A backslash as the very last character is kept as an ordinary character.
                if (c == '\\' && at + 1 < text.length()) {
                    value.append(unescape(text.charAt(at + 1)));
                    at += 2;
                } else if (c == '"') {
                    at++;
                    break;
                } else {
                    value.append(c);
                    at++;
                }
            }
            String language = null;
            if (at < text.length() && text.charAt(at) == '@') {
                // The tag runs to the next separator; "en-GB" is kept whole, without the '@'.
                int start = ++at;
                while (at < text.length() && " \t;,.".indexOf(text.charAt(at)) < 0) at++;
                language = text.substring(start, at);
            } else if (at + 1 < text.length() && text.charAt(at) == '^' && text.charAt(at + 1) == '^') {
                // A datatype: read past it and discard it; the literal keeps
                // only its value.
                at += 2;
                // The datatype is read as a term, so a prefixed datatype still needs its prefix
                // declared.
                objectTerm();
            }
            return new Term(value.toString(), true, language);
        }

        private static char unescape(char c) {
            return switch (c) {
                case 'n' -> '\n';
                case 'r' -> '\r';
                case 't' -> '\t';
                // n, r and t become control characters; any other escaped character stands for
                // itself.
                default -> c; // quotes, backslash, and anything stranger
            };
        }

        /**
         * After an object: what follows it. A '.' ends the statement; ';'
         * hands the same subject to the next predicate; ',' the same predicate
         * to the next object.
         */
        char separator() {
            skipSpace();
            if (at >= text.length()) {
                // Running out of text counts as a '.'.
                return '.'; // an unterminated last statement ends where the input does
            }
            char c = text.charAt(at);
            if (c == ';' || c == ',' || c == '.') {
                at++;
                return c;
            }
            // Any other character is left in place and treated as '.', so the next term starts a
            // fresh triple as its subject.
            return '.';
        }

        private String expand(String token) {
            int colon = token.indexOf(':');
            // A bare word with no colon is neither form and is an error.
            if (colon < 0) {
                throw new IllegalArgumentException("line " + line + ": ["
                        + token + "] is neither an IRI nor a prefixed name");
            }
            String prefix = token.substring(0, colon);
            String namespace = prefixes.get(prefix);
            if (namespace == null) {
                throw new IllegalArgumentException("line " + line
                        + ": prefix [" + prefix + "] was never declared");
            }
            return namespace + token.substring(colon + 1);
        }

        private void skipSpace() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }
    }
}
