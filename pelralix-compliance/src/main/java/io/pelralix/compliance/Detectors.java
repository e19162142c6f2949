package io.pelralix.compliance;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The built-in detector of every {@link EntityType}: one cached, immutable {@link RegexDetector} per
 * type. Built-ins are not guarded, so every pattern runs in linear time (bounded or possessive
 * quantifiers only). Validators follow {@link EntityTaxonomy}; types that need a context word match
 * it and capture the value in group 1.
 */
public final class Detectors {

    private static final Map<EntityType, Detector> BUILTIN = new EnumMap<>(EntityType.class);

    static {
        for (EntityType type : EntityType.values()) {
            BUILTIN.put(type, create(type));
        }
    }

    private Detectors() {
    }

    /** The built-in detector for {@code type}. */
    public static Detector builtin(EntityType type) {
        return BUILTIN.get(type);
    }

    private static Detector create(EntityType type) {
        return switch (type) {
            case EMAIL_ADDRESS -> regex(type, "(?<![\\w.%+-])[\\w.%+-]{1,64}+@[A-Za-z0-9-]{1,63}+(?:\\.[A-Za-z0-9-]{1,63}+){1,8}+");
            case PHONE_NUMBER -> regex(type,
                    "(?<![\\w+])(?:\\+\\d{1,3}[ .-]?)?(?:\\(\\d{3}\\)|\\d{3})[ .-]?\\d{3}[ .-]\\d{4}(?!\\w)");
            case US_ITIN -> regex(type, "\\b9\\d{2}[- ]?(?:5\\d|6[0-5]|7\\d|8[0-8]|9[0-24-9])[- ]?\\d{4}\\b");
            case US_SSN -> regex(type, "\\b(?!000|666|9\\d\\d)\\d{3}([- ])(?!00)\\d{2}\\1(?!0000)\\d{4}\\b");
            case US_PASSPORT -> regex(type, "\\b[A-Z]\\d{8}\\b");
            case IP_ADDRESS -> regex(type, "\\b(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b"
                    + "|\\b(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}\\b");
            case DATE_OF_BIRTH -> context(type, "(?i)\\b(?:dob|d\\.o\\.b\\.|date of birth|birth ?date|born(?: on)?)(?!\\w)[:\\s]{0,3}"
                    + "(\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}|\\d{4}-\\d{2}-\\d{2})\\b");
            case MEDICAL_RECORD_NUMBER -> context(type, "(?i)\\b(?:mrn|medical record(?: number| no\\.?)?|patient id)(?!\\w)"
                    + "[:#\\s]{0,3}((?=[A-Z-]{0,15}\\d)[A-Z0-9][A-Z0-9-]{4,14}[A-Z0-9])\\b");
            case MEDICAL_LICENSE -> regex(type, "\\b[A-Z][A-Z9]\\d{7}\\b", "dea");
            case CREDIT_CARD -> regex(type, "\\b(?:\\d[ -]?){12,18}\\d\\b", "luhn");
            case IBAN_CODE -> regex(type, "\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,3})?\\b", "iban_mod97");
            case US_BANK_ROUTING -> regex(type, "\\b[0-3]\\d{8}\\b", "aba");
            case CRYPTO -> regex(type, "\\b(?:bc1[a-z0-9]{25,39}|[13][a-km-zA-HJ-NP-Z1-9]{25,34}|0x[a-fA-F0-9]{40})\\b");
            case IN_PAN -> regex(type, "\\b[A-Z]{5}\\d{4}[A-Z]\\b");
            case AU_ABN -> regex(type, "\\b\\d{2} ?\\d{3} ?\\d{3} ?\\d{3}\\b", "au_abn");
            case IT_FISCAL_CODE -> regex(type, "\\b[A-Z]{6}\\d{2}[ABCDEHLMPRST]\\d{2}[A-Z]\\d{3}[A-Z]\\b");
            case ES_NIF -> regex(type, "\\b(?:\\d{8}|[XYZ]\\d{7})-?[A-Z]\\b", "es_nif");
            case UK_NINO -> regex(type, "\\b(?!BG|GB|NK|KN|TN|NT|ZZ)[A-CEGHJ-PR-TW-Z][A-CEGHJ-NPR-TW-Z]"
                    + " ?\\d{2} ?\\d{2} ?\\d{2} ?[A-D]\\b");
            case IN_AADHAAR -> regex(type, "(?<!\\d[ -]?)\\b[2-9]\\d{3}[ -]?\\d{4}[ -]?\\d{4}\\b(?![ -]?\\d)", "aadhaar_verhoeff");
            case SG_NRIC_FIN -> regex(type, "\\b[STFGM]\\d{7}[A-Z]\\b");
            case AWS_ACCESS_KEY -> regex(type, "\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b");
            case API_KEY -> regex(type, "\\b(?:(?:sk|pk|rk)_(?:live|test)_[0-9A-Za-z]{16,99}+|sk-[A-Za-z0-9_-]{20,199}+"
                    + "|gh[pousr]_[A-Za-z0-9]{36}|xox[abprs]-[A-Za-z0-9-]{10,99}+)");
        };
    }

    private static Detector regex(EntityType type, String pattern) {
        return new RegexDetector(type, Pattern.compile(pattern));
    }

    private static Detector regex(EntityType type, String pattern, String validator) {
        return new RegexDetector(type, Pattern.compile(pattern), 0, ValidatorRegistry.get(validator));
    }

    private static Detector context(EntityType type, String pattern) {
        return new RegexDetector(type, Pattern.compile(pattern), 1, null);
    }
}
