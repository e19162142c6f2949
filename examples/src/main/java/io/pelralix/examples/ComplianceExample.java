package io.pelralix.examples;

import io.pelralix.compliance.ComplianceEngine;
import io.pelralix.compliance.CompliancePolicyDefinition;
import io.pelralix.compliance.ComplianceResult;
import io.pelralix.compliance.SensitiveType;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.XContentParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Redacts a text file under a declarative policy read from a JSON file, and prints the redacted text
 * and the counts by type.
 *
 * <p>Arguments: {@code <policy JSON file> <text file>}.
 */
public final class ComplianceExample {

    public static void main(String[] args) throws Exception {
        CompliancePolicyDefinition definition;
        try (XContentParser parser = MediaTypeRegistry.JSON.xContent().createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS, Files.readString(Path.of(args[0])))) {
            definition = CompliancePolicyDefinition.fromXContent(parser);
        }
        ComplianceResult result = new ComplianceEngine().scan(Files.readString(Path.of(args[1])), definition.toPolicy());
        System.out.println(result.text());
        System.out.println("counts:");
        for (Map.Entry<SensitiveType, Integer> count : result.counts().entrySet()) {
            System.out.println("  " + count.getKey().toWire() + ": " + count.getValue());
        }
    }
}
