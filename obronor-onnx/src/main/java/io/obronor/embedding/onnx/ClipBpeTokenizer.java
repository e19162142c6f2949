package io.obronor.embedding.onnx;

import io.pelralix.core.embeddings.EmbeddingException;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The byte-level BPE tokenizer of CLIP text towers. A text is lower-cased and split into words;
 * each word's UTF-8 bytes become printable symbols, its last symbol marked with {@code </w>}, and
 * adjacent symbols are merged by the ranks of {@code merges.txt} until no ranked pair is left. The
 * ids come from {@code vocab.json}, wrapped in {@code <|startoftext|>} and {@code <|endoftext|>},
 * cut to the context length keeping the end token, and padded with 0.
 */
public final class ClipBpeTokenizer implements TextTokenizer {

    static final String START = "<|startoftext|>";
    static final String END = "<|endoftext|>";
    static final String WORD_END = "</w>";

    private static final Pattern WORDS =
            Pattern.compile("'s|'t|'re|'ve|'m|'ll|'d|\\p{L}+|\\p{N}|[^\\s\\p{L}\\p{N}]+");
    private static final String[] BYTE_SYMBOLS = byteSymbols();

    private final Map<String, Integer> vocab;
    private final Map<String, Integer> mergeRanks;
    private final int contextLength;
    private final int startId;
    private final int endId;

    private ClipBpeTokenizer(Map<String, Integer> vocab, Map<String, Integer> mergeRanks, int contextLength) {
        this.vocab = vocab;
        this.mergeRanks = mergeRanks;
        this.contextLength = contextLength;
        this.startId = vocab.get(START);
        this.endId = vocab.get(END);
    }

    /**
     * Reads the vocabulary (token to id) and the merges (one pair a line after a version line).
     * Files without the start and end tokens are refused: they are not a CLIP checkpoint's.
     */
    public static ClipBpeTokenizer open(String vocabPath, String mergesPath, int contextLength) throws EmbeddingException {
        Map<String, Integer> vocab = new HashMap<>();
        Map<String, Integer> mergeRanks = new HashMap<>();
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS, Files.readString(Path.of(vocabPath)))) {
            for (Map.Entry<String, Object> entry : parser.map().entrySet()) {
                vocab.put(entry.getKey(), ((Number) entry.getValue()).intValue());
            }
            for (String line : Files.readAllLines(Path.of(mergesPath), StandardCharsets.UTF_8)) {
                if (line.startsWith("#version") || line.isBlank()) {
                    continue;
                }
                mergeRanks.putIfAbsent(line.strip(), mergeRanks.size());
            }
        } catch (IOException | RuntimeException e) {
            throw new EmbeddingException("could not read the tokenizer files [" + vocabPath + "] and [" + mergesPath
                    + "]: " + e.getMessage(), e);
        }
        if (!vocab.containsKey(START) || !vocab.containsKey(END)) {
            throw new EmbeddingException("[" + vocabPath + "] has no " + START + " or " + END + " token, so it is not "
                    + "a CLIP vocabulary; a text tower needs its own checkpoint's vocabulary");
        }
        if (contextLength < 2) {
            throw new EmbeddingException("the context length must hold the start and end tokens, was " + contextLength);
        }
        return new ClipBpeTokenizer(vocab, mergeRanks, contextLength);
    }

    @Override
    public Encoding encode(String text) throws EmbeddingException {
        List<Integer> tokens = new ArrayList<>();
        tokens.add(startId);
        Matcher words = WORDS.matcher(text.strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT));
        while (words.find()) {
            for (String symbol : bpe(words.group())) {
                Integer id = vocab.get(symbol);
                if (id == null) {
                    throw new EmbeddingException("[" + symbol + "] is not in the tokenizer's vocabulary");
                }
                tokens.add(id);
            }
        }
        // Cut to the context length, keeping the end token last.
        int length = Math.min(tokens.size() + 1, contextLength);
        long[] ids = new long[contextLength];
        long[] mask = new long[contextLength];
        for (int at = 0; at < length - 1; at++) {
            ids[at] = tokens.get(at);
            mask[at] = 1;
        }
        ids[length - 1] = endId;
        mask[length - 1] = 1;
        return new Encoding(ids, mask);
    }

    /** The symbols of one word after every ranked merge. */
    private List<String> bpe(String word) {
        List<String> symbols = new ArrayList<>();
        for (byte b : word.getBytes(StandardCharsets.UTF_8)) {
            symbols.add(BYTE_SYMBOLS[b & 0xff]);
        }
        symbols.set(symbols.size() - 1, symbols.get(symbols.size() - 1) + WORD_END);
        while (symbols.size() > 1) {
            int bestRank = Integer.MAX_VALUE;
            String bestPair = null;
            for (int at = 0; at + 1 < symbols.size(); at++) {
                String pair = symbols.get(at) + " " + symbols.get(at + 1);
                Integer rank = mergeRanks.get(pair);
                if (rank != null && rank < bestRank) {
                    bestRank = rank;
                    bestPair = pair;
                }
            }
            if (bestPair == null) {
                break;
            }
            // Every occurrence of the best pair merges, left to right.
            List<String> merged = new ArrayList<>(symbols.size());
            for (int at = 0; at < symbols.size(); at++) {
                if (at + 1 < symbols.size() && bestPair.equals(symbols.get(at) + " " + symbols.get(at + 1))) {
                    merged.add(symbols.get(at) + symbols.get(at + 1));
                    at++;
                } else {
                    merged.add(symbols.get(at));
                }
            }
            symbols = merged;
        }
        return symbols;
    }

    /**
     * One printable symbol per byte: the printable Latin-1 bytes stand for themselves, and every
     * other byte for a character from 256 upward, in byte order.
     */
    private static String[] byteSymbols() {
        String[] symbols = new String[256];
        int next = 256;
        for (int b = 0; b < 256; b++) {
            boolean printable = (b >= '!' && b <= '~') || (b >= 0xa1 && b <= 0xac) || (b >= 0xae && b <= 0xff);
            symbols[b] = String.valueOf((char) (printable ? b : next++));
        }
        return symbols;
    }
}
