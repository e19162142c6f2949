package io.pelralix.compliance;

import java.math.BigInteger;
import java.util.Locale;

/**
 * The checksum checks that {@link ValidatorRegistry} names. Each takes the matched text with its
 * separators (spaces, dashes), strips them, and returns {@code false}, never throws, on bad input.
 */
public final class Validators {

    private Validators() {
    }

    /** Luhn mod-10 over 2 or more digits: payment cards, and the Canadian SIN (9 digits). */
    public static boolean luhn(String value) {
        String digits = strip(value);
        if (digits.length() < 2 || !allDigits(digits)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** US ABA routing number: 9 digits weighted 3, 7, 1. */
    public static boolean aba(String value) {
        String digits = strip(value);
        if (digits.length() != 9 || !allDigits(digits)) {
            return false;
        }
        return weightedSum(digits, new int[] {3, 7, 1, 3, 7, 1, 3, 7, 1}) % 10 == 0;
    }

    /** IBAN: country letters, check digits and account, mod 97 of the rearranged number is 1. */
    public static boolean ibanMod97(String value) {
        String iban = strip(value).toUpperCase(Locale.ROOT);
        if (iban.length() < 15 || iban.length() > 34 || !iban.matches("[A-Z]{2}\\d{2}[A-Z0-9]+")) {
            return false;
        }
        StringBuilder numeric = new StringBuilder();
        for (char c : (iban.substring(4) + iban.substring(0, 4)).toCharArray()) {
            numeric.append(c <= '9' ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
        }
        return new BigInteger(numeric.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    private static final int[][] VERHOEFF_D = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5}, {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
        {3, 4, 0, 1, 2, 8, 9, 5, 6, 7}, {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
        {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3}, {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
        {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static final int[][] VERHOEFF_P = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4}, {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
        {8, 9, 1, 6, 0, 4, 3, 5, 2, 7}, {9, 4, 5, 3, 1, 2, 6, 8, 7, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
        {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    /** Indian Aadhaar: 12 digits, not starting with 0 or 1, Verhoeff check digit. */
    public static boolean aadhaarVerhoeff(String value) {
        String digits = strip(value);
        if (digits.length() != 12 || !allDigits(digits) || digits.charAt(0) < '2') {
            return false;
        }
        int c = 0;
        for (int i = 0; i < digits.length(); i++) {
            c = VERHOEFF_D[c][VERHOEFF_P[i % 8][digits.charAt(digits.length() - 1 - i) - '0']];
        }
        return c == 0;
    }

    /** Australian TFN: 9 digits weighted 1, 4, 3, 7, 5, 8, 6, 9, 10, sum divisible by 11. */
    public static boolean auTfn(String value) {
        String digits = strip(value);
        if (digits.length() != 9 || !allDigits(digits)) {
            return false;
        }
        return weightedSum(digits, new int[] {1, 4, 3, 7, 5, 8, 6, 9, 10}) % 11 == 0;
    }

    /** Australian ABN: 11 digits, first less one, weighted, sum divisible by 89. */
    public static boolean auAbn(String value) {
        String digits = strip(value);
        if (digits.length() != 11 || !allDigits(digits) || digits.charAt(0) == '0') {
            return false;
        }
        int[] weights = {10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19};
        int sum = (digits.charAt(0) - '0' - 1) * weights[0];
        for (int i = 1; i < 11; i++) {
            sum += (digits.charAt(i) - '0') * weights[i];
        }
        return sum % 89 == 0;
    }

    /** UK NHS number: 10 digits, mod-11 check digit over weights 10 down to 2. */
    public static boolean ukNhs(String value) {
        String digits = strip(value);
        if (digits.length() != 10 || !allDigits(digits)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (digits.charAt(i) - '0') * (10 - i);
        }
        int check = 11 - sum % 11;
        if (check == 11) {
            check = 0;
        }
        return check != 10 && check == digits.charAt(9) - '0';
    }

    /** US DEA registration: two letters then seven digits, the last a weighted check digit. */
    public static boolean dea(String value) {
        String dea = strip(value).toUpperCase(Locale.ROOT);
        if (!dea.matches("[A-Z][A-Z9]\\d{7}")) {
            return false;
        }
        int odd = (dea.charAt(2) - '0') + (dea.charAt(4) - '0') + (dea.charAt(6) - '0');
        int even = (dea.charAt(3) - '0') + (dea.charAt(5) - '0') + (dea.charAt(7) - '0');
        return (odd + 2 * even) % 10 == dea.charAt(8) - '0';
    }

    private static final String NIF_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

    /** Spanish DNI (8 digits) or NIE (X, Y or Z and 7 digits) with its mod-23 control letter. */
    public static boolean esNif(String value) {
        String nif = strip(value).toUpperCase(Locale.ROOT);
        if (!nif.matches("(\\d{8}|[XYZ]\\d{7})[A-Z]")) {
            return false;
        }
        String number = nif.substring(0, 8);
        char first = number.charAt(0);
        if (first >= 'X') {
            number = (first - 'X') + number.substring(1);
        }
        return NIF_LETTERS.charAt(Integer.parseInt(number) % 23) == nif.charAt(8);
    }

    private static String strip(String value) {
        return value == null ? "" : value.replaceAll("[\\s-]", "");
    }

    private static boolean allDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static int weightedSum(String digits, int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += (digits.charAt(i) - '0') * weights[i];
        }
        return sum;
    }
}
