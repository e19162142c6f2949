package io.pelralix.compliance;

import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A deployable governance blueprint for one industry/compliance program: the redaction posture
 * (industry {@link CompliancePreset}), the audit trail posture, org isolation, and the RBAC role names to
 * assign — bundled so an operator adopts a full stance in one step instead of hand-assembling
 * redaction + memory-settings + roles.
 *
 * <p>A blueprint materializes two ways:
 * <ul>
 *   <li>{@link #toRedactionPolicy()} — the tenant pattern/redaction policy.
 *   <li>{@link #memorySettings()} — cluster-setting overrides for the audit + org-isolation posture.
 * </ul>
 * Role names are advisory.
 */
public record GovernanceTemplate(
        String id,
        String industry,
        String title,
        String description,
        String preset,
        String auditRedactProfile,
        boolean requireOrg,
        boolean recordReads,
        String readRole,
        String readWriteRole) implements ToXContentObject {

    /**
     * Resolves the preset by name on every call. A record built with an unknown preset therefore
     * fails here and in toXContent, not at construction.
     */
    public CompliancePolicyDefinition toRedactionPolicy() {
        return CompliancePresets.require(preset).toPolicyDefinition();
    }

    /**
     * The cluster-setting overrides this blueprint prescribes (audit posture + org isolation). Source-URL
     * allowlists are not part of them — see {@link #SOURCE_NOTE}.
     */
    public Map<String, Object> memorySettings() {
        // Insertion order is kept, so the rendered memory_settings object lists its keys in this
        // order. Audit is always on; only read logging, the redaction profile and org isolation
        // vary per blueprint.
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("plugins.memory.audit.enabled", true);
        s.put("plugins.memory.audit.record_reads", recordReads);
        s.put("plugins.memory.audit.redact_profile", auditRedactProfile);
        // Same profile for tenant conversations.
        s.put("plugins.memory.conversation.redact_profile", auditRedactProfile);
        s.put("plugins.memory.tenancy.require_org", requireOrg);
        return s;
    }

    /** The content-source knobs this blueprint implies — see {@link #SOURCE_NOTE} for how they are wired. */
    public Map<String, Object> sourceSettings() {
        // Fixed for every blueprint: enforcement on and deny-by-default, matching the constant
        // deny_by_default field rendered by toXContent.
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("plugins.ingest_content.source.enforce", true);
        s.put("plugins.ingest_content.source.deny_by_default", true);
        return s;
    }

    /**
     * Guidance on content-source allowlists, which the blueprint does not set: operators allowlist their
     * sources explicitly via the settings named here.
     */
    static final String SOURCE_NOTE =
            "content-source enforcement is deny-by-default; before ingesting by reference, allowlist your "
                    + "permitted sources via plugins.ingest_content.source.org.<org>.allow (per tenant) or "
                    + "plugins.ingest_content.source.allow (cluster-wide)";

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("industry", industry);
        builder.field("title", title);
        builder.field("description", description);
        // Always true, mirroring sourceSettings; it comes from no record component.
        builder.field("deny_by_default", true);
        builder.startObject("redaction");
        builder.field("preset", preset);
        // The materialized policy is embedded after its preset name, so a reader sees the resolved
        // rules and not just the reference.
        builder.field("policy");
        toRedactionPolicy().toXContent(builder, params);
        builder.endObject();
        builder.field("memory_settings", memorySettings());
        builder.field("source_settings", sourceSettings());
        builder.field("source_note", SOURCE_NOTE);
        builder.startObject("recommended_roles");
        builder.field("read", readRole);
        builder.field("read_write", readWriteRole);
        builder.endObject();
        builder.endObject();
        return builder;
    }
}
