package io.pelralix.compliance;

import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * A named policy template for a business type (healthcare, financial services, insurance…): operators pick
 * a preset and get a pattern/redaction policy without authoring regexes.
 *
 * <p>Presets are <b>data, not code</b> — {@link CompliancePresets} holds the built-ins, each exposing its
 * definition as a ready-to-edit policy document.
 */
public record IndustryPreset(String id, String industry, String title, String description,
                             CompliancePolicyDefinition definition) implements ToXContentObject {

    /** The editable, ready-to-POST policy document this preset materialises. */
    public CompliancePolicyDefinition toPolicyDefinition() {
        // Returns the stored definition instance; no copy is made here.
        return definition;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("industry", industry);
        builder.field("title", title);
        builder.field("description", description);
        // The field name is written first, and the definition renders its own object as the value
        // nested under "policy".
        builder.field("policy");
        definition.toXContent(builder, params);
        builder.endObject();
        return builder;
    }
}
