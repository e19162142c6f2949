package io.pelralix.compliance;

import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One OSCAL control framework: a named catalog whose controls map to a {@link ComplianceProfile} plus the
 * {@link DataCategory detection categories} behind that profile.
 */
public final class OscalFramework implements ToXContentObject {

    private final String id;
    private final String title;
    private final String catalog;
    private final ComplianceProfile profile;
    private final List<OscalControl> controls;

    public OscalFramework(String id, String title, String catalog, ComplianceProfile profile,
                          List<OscalControl> controls) {
        this.id = id;
        this.title = title;
        this.catalog = catalog;
        this.profile = profile;
        // List.copyOf takes an unmodifiable snapshot and rejects null elements, so later changes
        // to the caller's list are not seen here.
        this.controls = List.copyOf(controls);
    }

    public String id() {
        return id;
    }

    public ComplianceProfile profile() {
        return profile;
    }

    public List<OscalControl> controls() {
        return controls;
    }

    /** Detection categories behind this framework's profile. */
    public Set<DataCategory> categories() {
        // Delegates to the profile, so the categories are never stored separately and cannot drift
        // from it.
        return profile.categories();
    }

    /**
     * A ready-to-install tenant pattern/redaction policy for this framework: the profile by wire name, the floor
     * disabled, and no detector rules, field modes or further entries.
     */
    public CompliancePolicyDefinition toPolicyDefinition() {
        return new CompliancePolicyDefinition(
                profile.toWire(), "", false, List.of(), Map.of(), List.of());
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("title", title);
        builder.field("catalog", catalog);
        // Profile, default mode and categories are rendered by wire name, the same strings policy
        // config uses.
        builder.field("profile", profile.toWire());
        builder.field("default_mode", profile.defaultMode().toWire());
        builder.startArray("categories");
        for (DataCategory c : profile.categories()) {
            builder.value(c.toWire());
        }
        builder.endArray();
        builder.startArray("controls");
        // Controls render in the order given to the constructor.
        for (OscalControl control : controls) {
            control.toXContent(builder, params);
        }
        builder.endArray();
        builder.endObject();
        return builder;
    }
}
