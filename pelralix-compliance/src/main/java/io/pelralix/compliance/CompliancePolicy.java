package io.pelralix.compliance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The immutable, compiled redaction policy applied by {@link ComplianceEngine}:
 * the detectors to run and the {@link RedactionMode} to use per
 * {@link SensitiveType}.
 *
 * <p>A policy is built with {@link #forProfile(ComplianceProfile)}, which selects
 * the built-in detectors for the profile's entity types and assigns the profile's
 * default mode to each. A {@link Builder} then overrides modes per type, excludes
 * types, and adds custom detectors.
 *
 * <p>A policy with an empty detector list lets {@link ComplianceEngine}
 * short-circuit before touching the text.
 */
public final class CompliancePolicy {

    private final List<Detector> detectors;
    private final Map<SensitiveType, RedactionMode> modeByType;
    private final String hashSalt;

    private CompliancePolicy(List<Detector> detectors, Map<SensitiveType, RedactionMode> modeByType, String hashSalt) {
        // The detector list is frozen here, and its order is the tie-break priority the engine
        // uses. The mode map is copied, so later builder changes do not reach this policy.
        this.detectors = List.copyOf(detectors);
        this.modeByType = new LinkedHashMap<>(modeByType);
        this.hashSalt = hashSalt;
    }

    /** The detectors to run, in priority order (used for the overlap tie-break). */
    public List<Detector> detectors() {
        return detectors;
    }

    /** The mode to apply to a {@code type}, defaulting to MASK for unconfigured types. */
    public RedactionMode modeFor(SensitiveType type) {
        // Any type without a configured mode is masked. This includes a type added through
        // mode(SensitiveType) alone, which has no detector and so never matches.
        return modeByType.getOrDefault(type, RedactionMode.MASK);
    }

    /** The optional HASH salt (may be empty). */
    public String hashSalt() {
        return hashSalt;
    }

    /**
     * Starts a policy from a compliance {@code profile}, adding the built-in
     * detector for each of its entity types and assigning the profile's default mode.
     */
    public static Builder forProfile(ComplianceProfile profile) {
        Builder b = new Builder();
        for (EntityType t : profile.entities()) {
            Detector d = Detectors.builtin(t);
            if (d != null) { // null when no built-in detector exists for the type
                // Built-ins are registered in the profile's entity order, which sets their
                // relative priority.
                b.detectorsByType.put(SensitiveType.of(t), d);
                b.modeByType.put(SensitiveType.of(t), profile.defaultMode());
            }
        }
        return b;
    }

    /** Builder for a {@link CompliancePolicy}. */
    public static final class Builder {
        private final Map<SensitiveType, Detector> detectorsByType = new LinkedHashMap<>();
        private final Map<SensitiveType, RedactionMode> modeByType = new LinkedHashMap<>();
        private final List<Detector> customDetectors = new ArrayList<>();
        private String hashSalt = "";

        private Builder() {}

        /** Overrides the redaction mode for a built-in entity type. */
        public Builder mode(EntityType type, RedactionMode mode) {
            SensitiveType st = SensitiveType.of(type);
            // Ensure a detector is present even if the profile did not select it.
            if (!detectorsByType.containsKey(st)) {
                Detector d = Detectors.builtin(type);
                if (d != null) {
                    detectorsByType.put(st, d);
                }
            }
            modeByType.put(st, mode);
            return this;
        }

        /** Overrides the redaction mode for any type, including custom ones. */
        public Builder mode(SensitiveType type, RedactionMode mode) {
            // This adds no detector. A mode for a type nobody detects has no effect.
            modeByType.put(type, mode);
            return this;
        }

        /**
         * Applies one {@link RedactionMode} to every <em>in-scope</em> type — the
         * detectors currently in the policy, built-in and custom. Used by the audit
         * dry-run ({@code audit=true} → {@code TAG} everywhere).
         */
        public Builder allMode(RedactionMode mode) {
            // Only types present when this is called are covered. Detectors or modes added
            // afterwards keep their own modes, so call this last.
            for (SensitiveType type : detectorsByType.keySet()) {
                modeByType.put(type, mode);
            }
            for (Detector d : customDetectors) {
                modeByType.put(d.type(), mode);
            }
            return this;
        }

        /** Excludes a built-in entity type from detection entirely. */
        public Builder exclude(EntityType type) {
            return exclude(SensitiveType.of(type));
        }

        /** Excludes a type (built-in or custom) from detection entirely. */
        public Builder exclude(SensitiveType type) {
            // Removes every custom detector of that type, not just the first, and drops its mode.
            detectorsByType.remove(type);
            modeByType.remove(type);
            customDetectors.removeIf(d -> d.type().equals(type));
            return this;
        }

        /** Adds a user-defined detector with the given mode for its type. */
        public Builder addDetector(Detector detector, RedactionMode mode) {
            // Adding a second detector of the same type keeps both, and the last mode given wins.
            customDetectors.add(detector);
            modeByType.put(detector.type(), mode);
            return this;
        }

        /** Sets the salt used by HASH mode. */
        public Builder hashSalt(String salt) {
            this.hashSalt = salt == null ? "" : salt;
            return this;
        }

        /** Builds the immutable policy. Built-ins first, then custom (priority order). */
        public CompliancePolicy build() {
            // Built-ins come first, so at an identical start and length they win over custom
            // detectors.
            List<Detector> ordered = new ArrayList<>(detectorsByType.values());
            ordered.addAll(customDetectors);
            return new CompliancePolicy(ordered, modeByType, hashSalt);
        }
    }
}
