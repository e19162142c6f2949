package io.pelralix.ontology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Spots known concepts in free text, and does it in one pass.
 *
 * <p>Matching the raw text against N concept names is O(text * N) done the
 * obvious way. This is an Aho-Corasick automaton: the labels are compiled once
 * into a trie with failure links, and the text is read a single time against it.
 *
 * <p>Matching is against whole tokens, and the longest span at each position is
 * taken -- "non-Hodgkin lymphoma" is one concept, not "lymphoma" plus a stray
 * "non". Case is folded. Nothing here is fuzzy.
 */
public final class Gazetteer {

    /**
     * One trie state. Depth is the number of characters from the root to it.
     */
    private static final class Node {
        private final Map<Character, Node> next = new HashMap<>();
        private Node fail;
        // length of the matched span and concept id, for each label ending here
        private final List<long[]> matches = new ArrayList<>();
        private int depth;
    }

    private final Node root = new Node();
    private int labels;
    private boolean built;

    /** Compiles every label of the concepts in. */
    public static Gazetteer of(Iterable<Concept> concepts) {
        Gazetteer gazetteer = new Gazetteer();
        for (Concept concept : concepts) gazetteer.add(concept);
        return gazetteer.build();
    }

    /**
     * Adds one concept: its preferred label and every alternate label. All
     * additions must come before {@link #build()}.
     */
    public Gazetteer add(Concept concept) {
        if (concept.preferredLabel() != null) add(concept.preferredLabel(), concept.id());
        for (String alternate : concept.alternateLabels()) add(alternate, concept.id());
        return this;
    }

    /** Adds one label for a concept. */
    public Gazetteer add(String label, long concept) {
        // Failure links are computed once over the trie as it stands, so a label added later would
        // have none.
        if (built) throw new IllegalStateException("the gazetteer is already built;"
                + " add every label before matching");
        // Labels are folded exactly as find folds text, so the two compare character for
        // character.
        String normalized = normalize(label).strip();
        // A blank label is ignored and not counted.
        if (normalized.isEmpty()) return this;

        Node node = root;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            Node child = node.next.get(c);
            if (child == null) {
                child = new Node();
                child.depth = node.depth + 1;
                node.next.put(c, child);
            }
            node = child;
        }
        // The length is that of the stripped label. "non-hodgkin lymphoma" (20 characters) ending
        // at i starts at i - 19.
        node.matches.add(new long[] {normalized.length(), concept});
        // Counts additions, so one label added twice counts twice.
        labels++;
        return this;
    }

    /** Builds the failure links; no labels can be added afterwards. */
    public Gazetteer build() {
        // Breadth-first by index into a growing list, so a node's failure link is set before any
        // of its children's are computed.
        List<Node> queue = new ArrayList<>();
        root.fail = root;
        for (Node child : root.next.values()) {
            child.fail = root;
            queue.add(child);
        }
        for (int i = 0; i < queue.size(); i++) {
            Node node = queue.get(i);
            for (Map.Entry<Character, Node> entry : node.next.entrySet()) {
                Node fallback = node.fail;
                // Follow shorter suffixes until one continues with this character, or the root is
                // reached.
                while (fallback != root && !fallback.next.containsKey(entry.getKey())) {
                    fallback = fallback.fail;
                }
                Node target = fallback.next.get(entry.getKey());
                entry.getValue().fail = target != null && target != entry.getValue()
                        ? target : root;
                queue.add(entry.getValue());
            }
        }
        built = true;
        return this;
    }

    /**
     * Spots the concepts in {@code text}, longest match first, and keeps them
     * only where the span is a whole word or phrase. Builds the automaton first
     * if that has not been done.
     *
     * <p>"lymphoma" is inside "lymphomatous", so both ends of a match have to be
     * token boundaries, not merely characters.
     */
    public List<ConceptMention> find(String text) {
        // A find before any explicit build() closes the gazetteer to further labels.
        if (!built) build();
        List<ConceptMention> mentions = new ArrayList<>();
        // Null or empty text, or no labels, gives an empty list that the caller may modify.
        if (text == null || text.isEmpty() || labels == 0) return mentions;

        // Offsets found in the folded text are cut from the original text, which holds because
        // normalize folds one character at a time and so keeps the length.
        String haystack = normalize(text);
        Map<Integer, List<ConceptMention>> byStart = new HashMap<>();
        Node node = root;
        for (int i = 0; i < haystack.length(); i++) {
            char c = haystack.charAt(i);
            while (node != root && !node.next.containsKey(c)) node = node.fail;
            Node next = node.next.get(c);
            node = next == null ? root : next;
            // Walking the whole failure chain reports every label that ends at i, not only the
            // longest. Shorter ones are dropped below.
            for (Node at = node; at != root; at = at.fail) {
                for (long[] match : at.matches) {
                    int length = (int) match[0];
                    int start = i - length + 1;
                    int end = i + 1;
                    // Only letters and digits count as word characters, so "lymphoma-like" still
                    // yields "lymphoma".
                    if (!isWholeToken(haystack, start, end)) continue;
                    byStart.computeIfAbsent(start, key -> new ArrayList<>())
                            .add(new ConceptMention(match[1], start, end,
                                    text.substring(start, end)));
                }
            }
        }

        // Longest span wins at each position, and a shorter overlapping one is
        // dropped rather than reported beside it.
        List<Integer> starts = new ArrayList<>(byStart.keySet());
        // Null sorts in natural order, so starts are visited left to right.
        starts.sort(null);
        int consumedTo = -1;
        for (int start : starts) {
            // A start inside the previous winner is skipped. With "non-hodgkin lymphoma" taken at
            // 0, a "lymphoma" at 12 is dropped.
            if (start < consumedTo) continue;
            List<ConceptMention> here = byStart.get(start);
            int longest = 0;
            for (ConceptMention mention : here) longest = Math.max(longest, mention.length());
            // Several concepts sharing the longest label at one start are all kept, each once even
            // if it has that label twice.
            Set<Long> added = new LinkedHashSet<>();
            for (ConceptMention mention : here) {
                if (mention.length() == longest && added.add(mention.conceptId())) {
                    mentions.add(mention);
                }
            }
            consumedTo = start + longest;
        }
        return mentions;
    }

    /** Just the concept ids found, deduplicated. */
    public List<Long> conceptsIn(String text) {
        // Ids keep the order of their first mention.
        Set<Long> concepts = new LinkedHashSet<>();
        for (ConceptMention mention : find(text)) concepts.add(mention.conceptId());
        return new ArrayList<>(concepts);
    }

    /** How many labels are compiled in. */
    public int labelCount() {
        return labels;
    }

    private static boolean isWholeToken(String text, int start, int end) {
        if (start > 0 && isWordCharacter(text.charAt(start - 1))) return false;
        // The end of the text counts as a boundary.
        return end >= text.length() || !isWordCharacter(text.charAt(end));
    }

    private static boolean isWordCharacter(char c) {
        return Character.isLetterOrDigit(c);
    }

    private static String normalize(String text) {
        if (text == null) return "";
        // Unlike String.toLowerCase, which turns one "\u0130" into two chars, this keeps offsets.
        StringBuilder folded = new StringBuilder(text.length());
        text.codePoints().forEach(c -> folded.appendCodePoint(Character.toLowerCase(c)));
        return folded.toString();
    }
}
