/*
 * Holds a compliance policy as plain strings, lists and maps so it can travel over the stream
 * protocol and as JSON, and compiles it on demand into a runtime CompliancePolicy. A definition
 * comes either from fromXContent, which checks field types and expands framework or preset
 * shorthands, or from the stream constructor, which reads fields in the exact order writeTo writes
 * them. Profile, entity and mode names are only resolved in toPolicy. A definition with an unknown
 * name can therefore be built and serialized but fails when compiled.
 */
package io.pelralix.compliance;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.common.io.stream.Writeable;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;
import io.pelralix.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The declarative, serializable form of a compliance policy. It round-trips the
 * wire ({@link Writeable}) and XContent (JSON).
 *
 * <p>It compiles to an immutable runtime {@link CompliancePolicy} via
 * {@link #toPolicy()}: the base profile's detectors, minus {@code exclude}d types,
 * plus custom {@code detectors}, with per-type {@code overrides} applied after.
 *
 * <p>{@code overrides} is written as a string map, {@code detectors} as a list of
 * generic maps.
 */
public final class CompliancePolicyDefinition implements Writeable, ToXContentObject {

    private final String profile;
    private final String hashSalt;
    private final boolean audit;
    private final List<String> excludes;
    /**
     * Keys are entity wire names and values are mode wire names; both are parsed only in toPolicy.
     */
    private final Map<String, String> overrides;
    private final List<Map<String, Object>> detectors;

    public CompliancePolicyDefinition(
            String profile,
            String hashSalt,
            boolean audit,
            List<String> excludes,
            Map<String, String> overrides,
            List<Map<String, Object>> detectors) {
        // A null profile falls back to the NONE profile's wire name and a null salt to the empty
        // string, so writeTo and equals never see null for these two fields.
        this.profile = profile == null ? ComplianceProfile.NONE.toWire() : profile;
        this.hashSalt = hashSalt == null ? "" : hashSalt;
        this.audit = audit;
        // List.copyOf and Map.copyOf make immutable copies and throw NullPointerException for a
        // null collection or a null element, key or value; fromXContent always passes non-null
        // collections.
        this.excludes = List.copyOf(excludes);
        this.overrides = Map.copyOf(overrides);
        this.detectors = List.copyOf(detectors);
    }

    public CompliancePolicyDefinition(StreamInput in) throws IOException {
        // Field order must match writeTo exactly: profile, salt, audit flag, excludes, overrides,
        // then the detector count and that many generic values.
        this.profile = in.readString();
        this.hashSalt = in.readString();
        this.audit = in.readBoolean();
        this.excludes = in.readStringList();
        this.overrides = in.readMap(StreamInput::readString, StreamInput::readString);
        int n = in.readVInt();
        List<Map<String, Object>> ds = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // readGenericValue returns an Object; the cast relies on the writer having sent a map,
            // as writeTo does for each detector.
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) in.readGenericValue();
            ds.add(m);
        }
        this.detectors = List.copyOf(ds);
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(profile);
        out.writeString(hashSalt);
        out.writeBoolean(audit);
        out.writeStringCollection(excludes);
        out.writeMap(overrides, StreamOutput::writeString, StreamOutput::writeString);
        // The count goes before the entries so the reading constructor knows how many generic
        // values to consume.
        out.writeVInt(detectors.size());
        for (Map<String, Object> d : detectors) {
            out.writeGenericValue(d);
        }
    }

    public String profile() {
        return profile;
    }

    /**
     * Compiles this definition to a runtime {@link CompliancePolicy}. Throws
     * {@link ComplianceException} for an unknown profile/mode/entity, a duplicate
     * custom detector name, or a custom detector that fails to compile.
     */
    public CompliancePolicy toPolicy() {
        // Step order matters. Excludes run before custom detectors are added, so an exclude never
        // drops a detector added here. Overrides run after both, and audit runs last.
        ComplianceProfile p = parseProfile();
        CompliancePolicy.Builder builder = CompliancePolicy.forProfile(p).hashSalt(hashSalt);

        for (String e : excludes) {
            builder.exclude(parseEntity(e));
        }

        Set<String> names = new HashSet<>();
        for (Map<String, Object> rule : detectors) {
            DetectorSpec spec = DetectorSpec.fromMap(rule);
            // Set.add returns false for a repeat, so a second detector named, say, "badge" throws
            // before it is compiled.
            if (!names.add(spec.type().name())) {
                throw new ComplianceException("duplicate custom detector name '" + spec.type().name() + "'");
            }
            builder.addDetector(spec.compile(), spec.mode());
        }

        for (Map.Entry<String, String> o : overrides.entrySet()) {
            // Builder.mode for an EntityType re-adds the built-in detector when one exists and is
            // missing, so overriding a type excluded above brings its detector back with the given
            // mode.
            builder.mode(parseEntity(o.getKey()), parseMode(o.getValue()));
        }

        // Running after overrides, TAG replaces every mode set so far, override modes included,
        // for each in-scope built-in and custom type.
        if (audit) {
            // Dry-run: TAG every in-scope type so matches are recorded, never rewritten.
            builder.allMode(RedactionMode.TAG);
        }
        return builder.build();
    }

    /**
     * Each parse helper turns the IllegalArgumentException from fromWire into a
     * ComplianceException that names the rejected string.
     */
    private ComplianceProfile parseProfile() {
        try {
            return ComplianceProfile.fromWire(profile);
        } catch (IllegalArgumentException e) {
            throw new ComplianceException("unknown compliance profile '" + profile + "'");
        }
    }

    private static EntityType parseEntity(String wire) {
        try {
            return EntityType.fromWire(wire);
        } catch (IllegalArgumentException e) {
            throw new ComplianceException("unknown entity type '" + wire + "'");
        }
    }

    private static RedactionMode parseMode(String wire) {
        try {
            return RedactionMode.fromWire(wire);
        } catch (IllegalArgumentException e) {
            throw new ComplianceException("unknown redaction mode '" + wire + "'");
        }
    }

    // ----- XContent parsing -----

    /**
     * Parses a definition from its XContent object. Three shapes are accepted:
     * <ul>
     *   <li><b>policy</b> — fields {@code profile}, {@code hash_salt}, {@code audit},
     *   {@code exclude}, {@code overrides}, {@code detectors};</li>
     *   <li><b>preset</b> — a string shorthand {@code {"preset":"<name>"}};</li>
     *   <li><b>framework</b> — a string shorthand {@code {"framework":"gdpr"}}
     *   that resolves to the framework's policy definition.</li>
     * </ul>
     * The string shorthands must stand alone and resolve to a full definition up front.
     */
    public static CompliancePolicyDefinition fromXContent(XContentParser parser) throws IOException {
        Map<String, Object> map = parser.map();

        Object framework = map.get("framework");
        Object preset = map.get("preset");
        // A framework or preset key switches to shorthand mode, and it must be the map's only key;
        // for example {"framework":"gdpr","audit":true} is rejected.
        if (framework != null || preset != null) {
            if (map.size() > 1) {
                throw new ComplianceException("'framework'/'preset' cannot be combined with other policy fields");
            }
            if (framework != null) {
                // require throws for an unknown name, so the shorthand either yields a full
                // definition or fails before returning.
                return ComplianceFrameworks.require(asString(framework, "framework")).toPolicyDefinition();
            }
            return CompliancePresets.require(asString(preset, "preset")).toPolicyDefinition();
        }

        // Missing fields get the same defaults that toXContent relies on when it omits them, so a
        // document without hash_salt or list fields parses back to an equal definition.
        String profile = asString(map.getOrDefault("profile", ComplianceProfile.NONE.toWire()), "profile");
        String hashSalt = asString(map.getOrDefault("hash_salt", ""), "hash_salt");
        // Only a JSON boolean true enables audit; a missing field, false, or any other value such
        // as the string "true" leaves it off.
        boolean audit = Boolean.TRUE.equals(map.getOrDefault("audit", Boolean.FALSE));

        List<String> excludes = new ArrayList<>();
        Object exc = map.get("exclude");
        // A non-list exclude value is ignored rather than rejected, but each element of a list
        // must be a string.
        if (exc instanceof List<?> excludeList) {
            for (Object o : excludeList) {
                excludes.add(asString(o, "exclude"));
            }
        }

        Map<String, String> overrides = new LinkedHashMap<>();
        Object ov = map.get("overrides");
        if (ov instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) {
                overrides.put(String.valueOf(e.getKey()), asString(e.getValue(), "overrides"));
            }
        }

        List<Map<String, Object>> detectors = new ArrayList<>();
        Object det = map.get("detectors");
        if (det instanceof List<?> list) {
            for (Object o : list) {
                // Only the element's type is checked here; its fields are validated when toPolicy
                // passes it to DetectorSpec.fromMap.
                if (!(o instanceof Map)) {
                    throw new ComplianceException("each detector must be an object");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> d = (Map<String, Object>) o;
                detectors.add(d);
            }
        }

        return new CompliancePolicyDefinition(profile, hashSalt, audit, excludes, overrides, detectors);
    }

    /**
     * Rejects null and every non-string value; for example a number 5 for profile gives "'profile'
     * must be a string".
     */
    private static String asString(Object v, String field) {
        if (v instanceof String s) {
            return s;
        }
        throw new ComplianceException("'" + field + "' must be a string");
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("profile", profile);
        // An empty salt and empty collections are omitted; fromXContent restores them as the same
        // defaults, so a round trip loses nothing.
        if (!hashSalt.isEmpty()) {
            builder.field("hash_salt", hashSalt);
        }
        builder.field("audit", audit);
        if (!excludes.isEmpty()) {
            builder.field("exclude", excludes);
        }
        if (!overrides.isEmpty()) {
            builder.field("overrides", (Object) overrides);
        }
        if (!detectors.isEmpty()) {
            builder.startArray("detectors");
            for (Map<String, Object> d : detectors) {
                builder.map(d);
            }
            builder.endArray();
        }
        builder.endObject();
        return builder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CompliancePolicyDefinition other)) return false;
        // Compares all six fields. overrides compare as maps, so entry order does not matter, and
        // detectors compare element by element.
        return audit == other.audit
                && profile.equals(other.profile)
                && hashSalt.equals(other.hashSalt)
                && excludes.equals(other.excludes)
                && overrides.equals(other.overrides)
                && detectors.equals(other.detectors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(profile, hashSalt, audit, excludes, overrides, detectors);
    }
}
