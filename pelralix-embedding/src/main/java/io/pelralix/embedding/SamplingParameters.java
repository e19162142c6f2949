/*
 * Decides, for each model id, whether a temperature value is forwarded. Claude ids are parsed for
 * a major and minor version; versions up to 4.6 keep the configured value, and later ones get null
 * so the field is omitted. temperatureFor is the entry point, and isClaude and
 * claudeAcceptsTemperature are its two tests.
 */
package io.pelralix.embedding;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the sampling parameters a model will actually accept, so the providers do
 * not send a {@code temperature} the model rejects.
 *
 * <p>Claude models at version 4.7 and later are treated as not accepting
 * {@code temperature}, so the field is omitted for them and a user's
 * {@code temperature} is ignored.
 *
 * <p>The decision is purely the model id, so it is safe to apply in
 * {@link io.pelralix.core.completion.CompletionProvider} implementations, which receive
 * only the id.
 */
public final class SamplingParameters {

    /** {@code claude-<family>-<major>[-<minor>]} — family name first, e.g. {@code claude-sonnet-4-6}. */
    private static final Pattern FAMILY_FIRST =
        Pattern.compile("claude-(?:opus|sonnet|haiku|fable|mythos)-(\\d+)(?:-(\\d)(?!\\d))?");

    /** {@code claude-<major>[-<minor>]-<family>} — version first, e.g. {@code claude-4-5-sonnet-…}. */
    private static final Pattern VERSION_FIRST =
        Pattern.compile("claude-(\\d+)(?:-(\\d))?-(?:opus|sonnet|haiku)");

    private SamplingParameters() {
    }

    /** True when {@code modelId} contains {@code claude} (case-insensitive). */
    public static boolean isClaude(String modelId) {
        return modelId != null && modelId.toLowerCase(Locale.ROOT).contains("claude");
    }

    /**
     * True when a Claude model still accepts a user {@code temperature}: versions below
     * 4.7 accept it, 4.7 and later reject it. A non-Claude or unrecognised model reports
     * {@code false} here — callers that must treat unknown models as accepting check
     * {@link #isClaude} first.
     */
    public static boolean claudeAcceptsTemperature(String modelId) {
        if (modelId == null) {
            return false;
        }
        String id = modelId.toLowerCase(Locale.ROOT);
        // The family-first pattern is tried before the version-first one. find searches anywhere
        // in the lowercased id, so text before or after the match is allowed.
        Matcher m = FAMILY_FIRST.matcher(id);
        if (!m.find()) {
            m = VERSION_FIRST.matcher(id);
            if (!m.find()) {
                return false;
            }
        }
        int major = Integer.parseInt(m.group(1));
        // The minor group is a single digit not followed by another digit, so a longer run of
        // digits after the major is not read as a minor, and the minor defaults to 0. Examples:
        // claude-sonnet-4-6 gives 4.6 and accepts, claude-opus-4-7 gives 4.7 and rejects, and
        // claude-3-5-sonnet gives 3.5 and accepts.
        int minor = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        return major < 4 || (major == 4 && minor <= 6);
    }

    /**
     * The temperature to actually send: {@code configured} for an accepting model, or
     * {@code null} (omit the field) for a Claude model that rejects it. Non-Claude models
     * always get {@code configured}.
     */
    public static Double temperatureFor(String modelId, Double configured) {
        if (configured == null) {
            return null;
        }
        // A Claude id that matches neither pattern counts as not accepting, so its temperature is
        // dropped as well.
        return isClaude(modelId) && !claudeAcceptsTemperature(modelId) ? null : configured;
    }
}
