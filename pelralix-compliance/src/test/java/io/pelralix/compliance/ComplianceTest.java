package io.pelralix.compliance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelralix.core.common.io.stream.StreamInput;
import io.pelralix.core.common.io.stream.StreamOutput;
import io.pelralix.core.xcontent.DeprecationHandler;
import io.pelralix.core.xcontent.MediaTypeRegistry;
import io.pelralix.core.xcontent.NamedXContentRegistry;
import io.pelralix.core.xcontent.ToXContent;
import io.pelralix.core.xcontent.XContentBuilder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ComplianceTest {

    private static final String TEXT = "Mail jane.doe@example.com, card 4111 1111 1111 1111, not 4111 1111 1111 1112,"
            + " SSN 123-45-6789, ticket TCK-12345.";

    private final ComplianceEngine engine = new ComplianceEngine();

    private static DetectorSpec ticket(String mode) {
        return DetectorSpec.fromMap(Map.of("name", "ticket", "pattern", "TCK-\\d{5}", "mode", mode));
    }

    @Test
    void scanRedactsUnderEachMode() {
        CompliancePolicy policy = CompliancePolicy.forProfile(ComplianceProfile.HIPAA)
                .mode(EntityType.CREDIT_CARD, RedactionMode.PARTIAL)
                .mode(EntityType.US_SSN, RedactionMode.HASH)
                .addDetector(ticket("tokenize").compile(), RedactionMode.TOKENIZE)
                .hashSalt("pepper")
                .build();
        ComplianceResult result = engine.scan(TEXT, policy);
        String ssnHash = Redactor.hash(SensitiveType.of(EntityType.US_SSN), "123-45-6789", "pepper");
        assertEquals("Mail <EMAIL_ADDRESS>, card <CREDIT_CARD:****1111>, not 4111 1111 1111 1112,"
                + " SSN " + ssnHash + ", ticket <TICKET_1>.", result.text());
        assertEquals(4, result.total());
        assertEquals(1, result.counts().get(SensitiveType.of(EntityType.CREDIT_CARD)));

        CompliancePolicy audit = CompliancePolicy.forProfile(ComplianceProfile.HIPAA)
                .mode(EntityType.CREDIT_CARD, RedactionMode.MASK).allMode(RedactionMode.TAG).build();
        ComplianceResult tagged = engine.scan(TEXT, audit);
        assertEquals(TEXT, tagged.text());
        assertEquals(3, tagged.total());

        CompliancePolicy removed = CompliancePolicy.forProfile(ComplianceProfile.NONE)
                .mode(EntityType.EMAIL_ADDRESS, RedactionMode.REMOVE).build();
        assertEquals("a  b", engine.scan("a x@y.org b", removed).text());
    }

    @Test
    void excludedTypesAndRunawayPatterns() {
        CompliancePolicy excluded = CompliancePolicy.forProfile(ComplianceProfile.HIPAA)
                .exclude(EntityType.EMAIL_ADDRESS).build();
        assertTrue(engine.scan(TEXT, excluded).text().contains("jane.doe@example.com"));

        Detector runaway = DetectorSpec.fromMap(Map.of("name", "runaway", "pattern", "((a+)+)+b")).compile();
        CompliancePolicy policy = CompliancePolicy.forProfile(ComplianceProfile.NONE)
                .addDetector(runaway, RedactionMode.MASK).build();
        assertThrows(ComplianceException.class, () -> engine.scan("a".repeat(40) + "!", policy));
    }

    @Test
    void builtinDetectorsFindTheirTypesAndValidate() {
        Map<EntityType, String> samples = new LinkedHashMap<>();
        samples.put(EntityType.DATE_OF_BIRTH, "DOB: 04/12/1980");
        samples.put(EntityType.MEDICAL_RECORD_NUMBER, "MRN 00123456");
        samples.put(EntityType.MEDICAL_LICENSE, "DEA AB1234563");
        samples.put(EntityType.IBAN_CODE, "IBAN GB82 WEST 1234 5698 7654 32");
        samples.put(EntityType.US_BANK_ROUTING, "routing 011000015");
        samples.put(EntityType.ES_NIF, "NIF 12345678Z");
        samples.put(EntityType.IN_AADHAAR, "Aadhaar 2345 6789 0124");
        samples.put(EntityType.AU_ABN, "ABN 51 824 753 556");
        samples.put(EntityType.CRYPTO, "wallet 0x52908400098527886E0F7030069857D2E4169EE7");
        samples.put(EntityType.IP_ADDRESS, "host 192.168.1.20");
        samples.put(EntityType.PHONE_NUMBER, "call (555) 123-4567");
        samples.put(EntityType.AWS_ACCESS_KEY, "key AKIAIOSFODNN7EXAMPLE");
        for (EntityType type : EntityType.values()) {
            assertNotNull(Detectors.builtin(type), type.toWire());
        }
        for (Map.Entry<EntityType, String> sample : samples.entrySet()) {
            List<Detection> found = Detectors.builtin(sample.getKey()).detect(sample.getValue());
            assertEquals(1, found.size(), sample.getKey().toWire());
        }
        assertEquals("04/12/1980", Detectors.builtin(EntityType.DATE_OF_BIRTH).detect("DOB: 04/12/1980").get(0).value());
        assertTrue(Detectors.builtin(EntityType.DATE_OF_BIRTH).detect("on 04/12/1980").isEmpty(), "needs a context word");
        assertTrue(Detectors.builtin(EntityType.MEDICAL_LICENSE).detect("AB1234564").isEmpty());
        assertTrue(Detectors.builtin(EntityType.IN_AADHAAR).detect("2345 6789 0125").isEmpty());

        Detector mrn = Detectors.builtin(EntityType.MEDICAL_RECORD_NUMBER);
        assertTrue(mrn.detect("Patient ID unknown").isEmpty(), "a value holds a digit");
        assertTrue(mrn.detect("Patient identifier on file").isEmpty(), "a context word ends at a word boundary");
        assertEquals("00A-12345", mrn.detect("MRN: 00A-12345").get(0).value());
        assertEquals("4711-22", mrn.detect("patient id 4711-22").get(0).value());
        assertEquals("01/02/1990", Detectors.builtin(EntityType.DATE_OF_BIRTH).detect("D.O.B.: 01/02/1990").get(0).value());
        String card = "card 4539 1488 0343 6467";
        assertEquals(card, engine.scan(card, CompliancePolicy.forProfile(ComplianceProfile.GDPR).build()).text(),
                "digits of a longer group are no Aadhaar");
    }

    @Test
    void validatorsStripSeparatorsAndRejectBadInput() {
        assertTrue(Validators.luhn("4111-1111-1111-1111"));
        assertTrue(Validators.luhn("046 454 286"), "a Canadian SIN");
        assertFalse(Validators.luhn("4111 1111 1111 1112"));
        assertTrue(Validators.aba("011000015"));
        assertFalse(Validators.aba("011000016"));
        assertTrue(Validators.ibanMod97("GB82 WEST 1234 5698 7654 32"));
        assertFalse(Validators.ibanMod97("GB83 WEST 1234 5698 7654 32"));
        assertTrue(Validators.aadhaarVerhoeff("2345-6789-0124"));
        assertTrue(Validators.auTfn("123 456 782"));
        assertFalse(Validators.auTfn("123 456 789"));
        assertTrue(Validators.auAbn("51 824 753 556"));
        assertTrue(Validators.ukNhs("943 476 5919"));
        assertFalse(Validators.ukNhs("943 476 5918"));
        assertTrue(Validators.dea("AB1234563"));
        assertTrue(Validators.esNif("12345678-Z"));
        assertTrue(Validators.esNif("X1234567L"));
        assertFalse(Validators.esNif("12345678A"));
        for (String bad : new String[] {null, "", "abc", "٤١١١١١١١١١١١١١١١"}) {
            assertFalse(Validators.luhn(bad) || Validators.aba(bad) || Validators.ibanMod97(bad)
                    || Validators.aadhaarVerhoeff(bad) || Validators.auTfn(bad) || Validators.auAbn(bad)
                    || Validators.ukNhs(bad) || Validators.dea(bad) || Validators.esNif(bad), String.valueOf(bad));
        }
    }

    private static CompliancePolicyDefinition parse(String json) throws IOException {
        return CompliancePolicyDefinition.fromXContent(MediaTypeRegistry.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.IGNORE_DEPRECATIONS, json));
    }

    private static String json(ToXContent content) throws IOException {
        try (XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder()) {
            content.toXContent(builder, ToXContent.EMPTY_PARAMS);
            return builder.toString();
        }
    }

    @Test
    void declarativePolicyReadsWritesAndStreams() throws IOException {
        CompliancePolicyDefinition definition = parse("""
                {"profile":"pii_basic","hash_salt":"s","exclude":["phone_number"],
                 "overrides":{"credit_card":"partial"},
                 "detectors":[{"name":"ticket","pattern":"TCK-\\\\d{5}","mode":"tag","max_matches":5}]}""");
        assertEquals(definition, parse(json(definition)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        definition.writeTo(new StreamOutput(bytes));
        assertEquals(definition, new CompliancePolicyDefinition(new StreamInput(new ByteArrayInputStream(bytes.toByteArray()))));

        ComplianceResult result = engine.scan("x@y.org 4111 1111 1111 1111 TCK-12345 555-123-4567",
                definition.toPolicy());
        assertEquals("<EMAIL_ADDRESS> <CREDIT_CARD:****1111> TCK-12345 555-123-4567", result.text());

        assertEquals("hipaa", parse("{\"framework\":\"hipaa\"}").profile());
        assertThrows(ComplianceException.class, () -> parse("{\"framework\":\"hipaa\",\"audit\":true}"));
        assertThrows(ComplianceException.class, () -> parse("{\"exclude\":[\"shoe_size\"]}").toPolicy());
        assertThrows(ComplianceException.class, () -> parse("{\"overrides\":{\"us_ssn\":\"shred\"}}").toPolicy());
    }

    @Test
    void cataloguesTurnIntoPoliciesAndWriteJson() throws IOException {
        for (IndustryPreset preset : CompliancePresets.all()) {
            assertNotNull(preset.toPolicyDefinition().toPolicy(), preset.id());
            assertTrue(json(preset).contains("\"policy\":{"), preset.id());
        }
        for (OscalFramework framework : ComplianceFrameworks.all()) {
            assertNotNull(framework.toPolicyDefinition().toPolicy(), framework.id());
            String written = json(framework);
            OscalControl first = framework.controls().get(0);
            assertTrue(written.contains("{\"id\":\"" + first.id() + "\",\"title\":"), written);
        }
        for (GovernanceTemplate template : GovernanceTemplates.all()) {
            assertNotNull(template.toRedactionPolicy().toPolicy(), template.id());
            assertTrue(json(template).startsWith("{\"id\":\"" + template.id() + "\""));
        }
        assertThrows(ComplianceException.class, () -> CompliancePresets.require("nope"));
        assertThrows(ComplianceException.class, () -> ComplianceFrameworks.require("nope"));
    }

    @Test
    void presidioImportCompilesRulesAndListsSkipped() {
        Map<String, Object> doc = Map.of("recognizers", List.of(
                Map.of("name", "zip", "supported_entity", "ZIP_CODE",
                        "patterns", List.of(Map.of("name", "zip5", "regex", "\\b\\d{5}\\b", "score", 0.4))),
                Map.of("name", "cards", "supported_entity", "CREDIT_CARD",
                        "patterns", List.of(Map.of("regex", "\\b(?:\\d[ -]?){12,18}\\d\\b"))),
                Map.of("name", "empty", "supported_entity", "NOTHING")));
        PresidioImport.ImportResult imported = PresidioImport.importRecognizers(doc, RedactionMode.MASK);
        assertEquals(List.of("empty"), imported.skipped());
        assertEquals(2, imported.rules().size());
        assertEquals("luhn", imported.rules().get(1).get("validator"));
        CompliancePolicy.Builder builder = CompliancePolicy.forProfile(ComplianceProfile.NONE);
        for (Map<String, Object> rule : imported.rules()) {
            DetectorSpec spec = DetectorSpec.fromMap(rule);
            builder.addDetector(spec.compile(), spec.mode());
        }
        assertEquals("<ZIP_CODE>, card <CREDIT_CARD> or 4111 1111 1111 1112",
                engine.scan("90210, card 4111 1111 1111 1111 or 4111 1111 1111 1112", builder.build()).text());
        assertThrows(ComplianceException.class, () -> PresidioImport.importRecognizers("x", RedactionMode.MASK));
    }

    @Test
    void taxonomyAndMaskingRoles() {
        assertEquals(new EntityTaxonomy.Descriptor("us_bank_routing", DataCategory.FINANCIAL, "aba"),
                EntityTaxonomy.descriptorFor(" us_aba_routing "));
        assertEquals(new EntityTaxonomy.Descriptor("employee_id_", DataCategory.PII, "none"),
                EntityTaxonomy.descriptorFor("Employee ID#"));
        assertEquals(List.of("ssn::.(?=.{4,})::*", "email"), MaskingRoleBuilder.maskedFields(
                new LinkedHashMap<>(Map.of("ssn", RedactionMode.PARTIAL)) {{
                    put("email", RedactionMode.HASH);
                    put("notes", RedactionMode.TAG);
                }}));
    }
}
