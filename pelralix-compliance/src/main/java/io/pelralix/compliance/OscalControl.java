package io.pelralix.compliance;

import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.ToXContentObject;
import io.pelralix.core.xcontent.XContentBuilder;

import java.io.IOException;

/**
 * One control of an {@link OscalFramework}: its OSCAL id, title and statement.
 */
public record OscalControl(String id, String title, String statement) implements ToXContentObject {

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("id", id);
        builder.field("title", title);
        builder.field("statement", statement);
        builder.endObject();
        return builder;
    }
}
