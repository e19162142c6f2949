package io.pelralix.compliance;

import java.util.Locale;

/**
 * The compiled regex recognizers Pelralix Memory ships, with their data-privacy category. Each has a
 * stable lowercase {@link #toWire() wire name} used in reason strings, metadata, the event log, and the
 * REST API. Together the recognizers cover the business-type compliance categories: PII/PHI, PCI card
 * data, financial accounts, and machine secrets.
 */
public enum EntityType {

    EMAIL_ADDRESS(DataCategory.PII),

    PHONE_NUMBER(DataCategory.PII),

    US_ITIN(DataCategory.PHI),             // IRS individual taxpayer identification number

    US_SSN(DataCategory.PHI),

    US_PASSPORT(DataCategory.PII),

    IP_ADDRESS(DataCategory.PII),          // IPv4/IPv6 (linkable online identifier)

    DATE_OF_BIRTH(DataCategory.PHI),

    MEDICAL_RECORD_NUMBER(DataCategory.PHI), // MRN / patient-ID

    MEDICAL_LICENSE(DataCategory.PHI),     // US practitioner license

    CREDIT_CARD(DataCategory.PCI),

    IBAN_CODE(DataCategory.FINANCIAL),

    US_BANK_ROUTING(DataCategory.FINANCIAL),

    CRYPTO(DataCategory.FINANCIAL),        // crypto wallet addresses

    // ── Region recognizers ─────────────────────────────────────────────────────────────────────────

    IN_PAN(DataCategory.FINANCIAL),        // Indian PAN

    AU_ABN(DataCategory.FINANCIAL),        // Australian Business Number

    IT_FISCAL_CODE(DataCategory.PII),      // Italian Codice Fiscale

    ES_NIF(DataCategory.PII),              // Spanish DNI/NIE

    UK_NINO(DataCategory.PII),             // UK National Insurance number

    IN_AADHAAR(DataCategory.PII),          // Indian Aadhaar number

    SG_NRIC_FIN(DataCategory.PII),         // Singapore NRIC/FIN

    // ── Machine secrets ────────────────────────────────────────────────────────────────────────────

    AWS_ACCESS_KEY(DataCategory.SECRET),

    API_KEY(DataCategory.SECRET),

    ;

    private final DataCategory category;

    EntityType(DataCategory category) {
        this.category = category;
    }

    public DataCategory category() {
        return category;
    }

    /**
     * The wire name is derived from the constant name, so renaming a constant changes the string
     * stored in metadata, event logs and policy config, and the SensitiveType built-ins follow it.
     */
    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Case-insensitive, so "us_ssn" and "US_SSN" both parse. An unknown name throws
     * IllegalArgumentException from valueOf, and a null name throws NullPointerException.
     */
    public static EntityType fromWire(String s) {
        return EntityType.valueOf(s.toUpperCase(Locale.ROOT));
    }
}
