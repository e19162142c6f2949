/*
 * Builds a fixed registry of compliance frameworks once, during class initialization. Each entry
 * is keyed by a lower-case id and pairs the ComplianceProfile that drives redaction with a list of
 * control descriptions. get lower-cases the requested id before reading the registry, and require,
 * isKnown and all are built on it or on the same map. The registry is a LinkedHashMap filled in
 * call order, so listings and error messages show frameworks in the order they are registered
 * below.
 */
package io.pelralix.compliance;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The registry of built-in OSCAL compliance frameworks. Each framework maps to a
 * {@link ComplianceProfile} (operative detectors + redaction) and OSCAL-style
 * control metadata.
 */
public final class ComplianceFrameworks {

    /**
     * Private so the class is only used through its static lookups; it holds no instance state.
     */
    private ComplianceFrameworks() {}

    /**
     * Filled once by build() during class initialization; every public method reads this map and
     * none writes to it.
     */
    private static final Map<String, OscalFramework> FRAMEWORKS = build();

    /**
     * Registers the frameworks in a fixed order. Every id is lower-case so that get, which
     * lower-cases its argument, can match them, and the ids are distinct so no later add
     * overwrites an earlier one.
     */
    private static Map<String, OscalFramework> build() {
        Map<String, OscalFramework> m = new LinkedHashMap<>();

        // Each add call supplies the id, a display title, the catalog the controls are drawn from,
        // the operative profile, and the controls built with c(id, title, statement).
        add(m, "pii_basic", "Baseline PII protection", "ISO/IEC 29100:2011 Privacy framework",
                ComplianceProfile.PII_BASIC, List.of(
                c("5.11", "Data minimization",
                        "Limit processing of PII to what is necessary; mask identifiers that need not be retained in the clear."),
                c("5.6", "Accuracy and quality",
                        "De-identify PII that is not required for the processing purpose.")));

        add(m, "gdpr", "EU General Data Protection Regulation", "EU GDPR 2016/679",
                ComplianceProfile.GDPR, List.of(
                c("Art. 32", "Security of processing",
                        "Implement pseudonymisation and encryption of personal data as appropriate to the risk."),
                c("Art. 25", "Data protection by design and by default",
                        "Apply pseudonymisation to minimise personal data by design."),
                c("Art. 4(5)", "Pseudonymisation",
                        "Process personal data so it can no longer be attributed to a subject without additional information."),
                c("Recital 26", "Anonymous information",
                        "Data rendered anonymous such that the subject is not identifiable falls outside the Regulation.")));

        add(m, "ccpa", "California Consumer Privacy Act / CPRA", "California Civil Code § 1798.100 et seq.",
                ComplianceProfile.CCPA, List.of(
                c("§ 1798.100", "General duties",
                        "Limit collection and retention of personal information to disclosed purposes."),
                c("§ 1798.140(m)", "Deidentified information",
                        "Information that cannot reasonably identify a consumer is outside the definition of personal information."),
                c("§ 1798.150", "Reasonable security",
                        "Maintain reasonable security procedures to protect personal information.")));

        add(m, "hipaa", "US HIPAA Privacy & Security Rules", "HIPAA 45 CFR Part 164",
                ComplianceProfile.HIPAA, List.of(
                c("§ 164.514(b)", "De-identification (Safe Harbor)",
                        "Remove the enumerated identifiers (names, dates, SSNs, record numbers, ...) so PHI is de-identified."),
                c("§ 164.312(a)(1)", "Access control",
                        "Restrict access to electronic protected health information to authorized persons."),
                c("§ 164.312(e)(1)", "Transmission security",
                        "Guard against unauthorized access to PHI transmitted over a network.")));

        add(m, "pci_dss", "Payment Card Industry Data Security Standard", "PCI DSS v4.0",
                ComplianceProfile.PCI_DSS, List.of(
                c("Req 3.4.1", "Mask PAN when displayed",
                        "Mask the primary account number when displayed; at most the first six/last four digits may be shown."),
                c("Req 3.5.1", "Render PAN unreadable",
                        "Render the PAN unreadable anywhere it is stored (truncation, tokenization, or strong cryptography).")));

        add(m, "soc2", "AICPA SOC 2", "AICPA Trust Services Criteria (2017)",
                ComplianceProfile.SOC2, List.of(
                c("CC6.1", "Logical access controls",
                        "Restrict logical access to protected information assets."),
                c("CC6.7", "Restrict information movement",
                        "Restrict the transmission, movement, and removal of information to authorized users and processes."),
                c("C1.1", "Confidential information",
                        "Identify and maintain confidential information to meet the entity's confidentiality objectives.")));

        add(m, "fedramp", "US FedRAMP (Moderate Baseline)", "FedRAMP Rev 5 Moderate Baseline (NIST SP 800-53)",
                ComplianceProfile.FEDRAMP, List.of(
                c("SC-28", "Protection of information at rest",
                        "Protect the confidentiality of information at rest, including sensitive identifiers."),
                c("AC-4", "Information flow enforcement",
                        "Control information flows to prevent sensitive data from leaving authorized boundaries."),
                c("MP-6", "Media sanitization",
                        "Sanitize or redact sensitive information before release or disposal.")));

        add(m, "iso_27001", "ISO/IEC 27001:2022", "ISO/IEC 27001:2022 Annex A",
                ComplianceProfile.ISO_27001, List.of(
                c("A.8.11", "Data masking",
                        "Use data masking in accordance with access-control and business requirements."),
                c("A.8.12", "Data leakage prevention",
                        "Apply data-leakage-prevention measures to systems handling sensitive information."),
                c("A.5.34", "Privacy and protection of PII",
                        "Identify and meet requirements for the preservation of privacy and protection of PII.")));

        // nist_800_53 is registered with ComplianceProfile.NIST_800_53, which the two entries
        // after it reuse.
        add(m, "nist_800_53", "NIST SP 800-53 Rev 5", "NIST SP 800-53 Rev 5",
                ComplianceProfile.NIST_800_53, List.of(
                c("SI-19", "De-identification",
                        "Remove identifying information so records cannot be attributed to a specific individual."),
                c("SC-28", "Protection of information at rest",
                        "Protect the confidentiality of information at rest."),
                c("AC-4", "Information flow enforcement",
                        "Enforce approved authorizations for controlling the flow of information."),
                c("PT-3", "PII processing purposes",
                        "Process PII only for the authorized purposes; minimize the PII in the clear.")));

        // One control set backs both the NIST SP 800-171 and CMMC Level 2 frameworks below.
        List<OscalControl> nist800171Controls = List.of(
                c("3.1.1", "Limit system access",
                        "Limit system access to authorized users, processes acting on behalf of authorized users, and devices."),
                c("3.1.3", "Control CUI flow",
                        "Control the flow of Controlled Unclassified Information (CUI) in accordance with approved authorizations."),
                c("3.8.3", "Media sanitization",
                        "Sanitize or destroy system media containing CUI before disposal or release for reuse."),
                c("3.13.16", "Protect CUI at rest",
                        "Protect the confidentiality of CUI at rest."),
                c("3.3.1", "Audit records",
                        "Create and retain system audit records to enable the monitoring, analysis, investigation, and reporting of unlawful or unauthorized system activity."));
        // nist_800_171 and cmmc_level2 pass the same nist800171Controls list and the same
        // NIST_800_53 profile, so they differ from each other only in id, title and catalog text.
        add(m, "nist_800_171", "NIST SP 800-171 Rev 2",
                "NIST SP 800-171 Rev 2 (CUI in nonfederal systems)",
                ComplianceProfile.NIST_800_53, nist800171Controls);
        add(m, "cmmc_level2", "CMMC 2.0 Level 2",
                "Cybersecurity Maturity Model Certification 2.0 Level 2 (NIST SP 800-171 Rev 2)",
                ComplianceProfile.NIST_800_53, nist800171Controls);

        // Eleven frameworks are registered by this point, in the order of the add calls above.
        return m;
    }

    /**
     * Wraps the arguments in an OscalFramework stored under its own id; put replaces any entry
     * already under that id, so the map key and the record's id always agree.
     */
    private static void add(Map<String, OscalFramework> m, String id, String title, String catalog,
                            ComplianceProfile profile, List<OscalControl> controls) {
        m.put(id, new OscalFramework(id, title, catalog, profile, controls));
    }

    /**
     * Short factory that keeps the control tables above compact; it only forwards its three
     * strings to the OscalControl constructor.
     */
    private static OscalControl c(String id, String title, String statement) {
        return new OscalControl(id, title, statement);
    }

    /** Looks up a framework by id (case-insensitive), or null if unknown. */
    public static OscalFramework get(String id) {
        // Lower-casing with Locale.ROOT keeps the match independent of the default locale's case
        // rules. For example, "GDPR" and "Gdpr" both become "gdpr" and find the same entry, while
        // a null id returns null without touching the map.
        return id == null ? null : FRAMEWORKS.get(id.toLowerCase(Locale.ROOT));
    }

    /** Looks up a framework by id, throwing if unknown. */
    public static OscalFramework require(String id) {
        // Reuses get, so the same case-insensitive match applies; an unknown or null id falls
        // through to the exception.
        OscalFramework f = get(id);
        if (f == null) {
            // The message lists every registered id in registration order, e.g. [pii_basic, gdpr,
            // ccpa, ...], so the caller sees the valid choices.
            throw new ComplianceException("unknown compliance framework '" + id
                    + "'; known frameworks are " + FRAMEWORKS.keySet());
        }
        return f;
    }

    /** True when {@code id} names a built-in framework. */
    public static boolean isKnown(String id) {
        // Same lookup as get, reduced to a presence check; a null id yields false.
        return get(id) != null;
    }

    /** All built-in frameworks, in registration order. */
    public static Collection<OscalFramework> all() {
        // Returns the map's values view, which iterates in the order the frameworks were added in
        // build().
        return FRAMEWORKS.values();
    }
}
