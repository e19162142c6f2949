/*
 * Maps one tenant's logical index names to physical names under the prefix "org-<id>-", and maps
 * them back. forTenant checks the id and builds an instance that does not change afterwards.
 * toPhysical turns blank, "*" and "_all" into every index of the tenant. It also handles
 * exclusions that start with '-', date-math names in angle brackets and names that already carry
 * the prefix. Names that match a glob in the shared list pass through without the prefix.
 * toLogical strips the prefix, and owns tests for it.
 */
package io.obronor.multitenancy;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class TenantNamespace {

    private final String tenantId;
    private final String prefix;
    private final List<String> sharedIndices;

    private TenantNamespace(String tenantId, List<String> sharedIndices) {
        this.tenantId = tenantId;
        // The trailing dash keeps tenants apart: "org-ab-x" does not start with "org-a-", so
        // tenant "a" does not own it.
        this.prefix = "org-" + tenantId + "-";
        // The list is copied, so later changes to the caller's list do not change matching; a null
        // element makes List.copyOf throw.
        this.sharedIndices = sharedIndices == null ? List.of() : List.copyOf(sharedIndices);
    }

    public boolean isShared(String name) {
        if (name == null || sharedIndices.isEmpty()) return false;
        for (String pattern : sharedIndices) {
            if (globMatches(pattern, name)) return true;
        }
        return false;
    }

    /**
     * Each '*' becomes ".*" and each literal run is quoted, so other regex characters match
     * literally; String.matches must match the whole name, so "logs-*" matches "logs-2" but not
     * "xlogs-2".
     */
    private static boolean globMatches(String pattern, String name) {
        StringBuilder re = new StringBuilder(pattern.length() + 16);
        int i = 0;
        int star;
        while ((star = pattern.indexOf('*', i)) >= 0) {
            if (star > i) {
                re.append(Pattern.quote(pattern.substring(i, star)));
            }
            re.append(".*");
            i = star + 1;
        }
        // The literal run after the last '*' may be empty, as in "logs-*".
        re.append(Pattern.quote(pattern.substring(i)));
        return name.matches(re.toString());
    }

    public static TenantNamespace forTenant(String tenantId) {
        return forTenant(tenantId, List.of());
    }

    public static TenantNamespace forTenant(String tenantId, List<String> sharedIndices) {
        Objects.requireNonNull(tenantId, "tenantId");
        if (tenantId.isBlank()) {
            throw new IllegalArgumentException("tenantId must not be blank");
        }
        // Lowercase alphanumeric only: a dash or wildcard in the id would
        // change which index names the prefix matches.
        if (!tenantId.equals(tenantId.toLowerCase(java.util.Locale.ROOT)) || !tenantId.matches("[a-z0-9]+")) {
            throw new IllegalArgumentException(
                "tenantId must be lowercase alphanumeric, was: " + tenantId
                    + " -- a '-' or '*' here changes what the namespace matches");
        }
        return new TenantNamespace(tenantId, sharedIndices);
    }

    public String prefix() {
        return prefix;
    }

    public String everything() {
        return prefix + "*";
    }

    /**
     * Translate a logical index name to its physical form like
     * {@link #toPhysical(String)}, except that names matching the shared
     * list are prefixed as well.
     */
    public String toPhysicalIgnoringShared(String logical) {
        if (logical == null || logical.isBlank() || "_all".equals(logical) || "*".equals(logical)) {
            return everything();
        }
        // A shared name gets the prefix here, while toPhysical would return it unchanged.
        if (isShared(logical)) return prefix + logical;
        // An exclusion's tail is translated the same way, so "-audit" excludes the tenant's copy.
        if (logical.startsWith("-")) return "-" + toPhysicalIgnoringShared(logical.substring(1));
        return toPhysical(logical);
    }

    public String toPhysical(String logical) {
        if (logical == null || logical.isBlank() || "_all".equals(logical) || "*".equals(logical)) {
            return everything();
        }
        // The shared check runs before exclusion handling, so a shared glob that matches a name
        // starting with '-' returns that name as it is.
        if (isShared(logical)) {
            return logical;
        }
        if (logical.startsWith("-")) {
            String tail = logical.substring(1);
            // With tenant "acme", "-*" becomes "-org-acme-*".
            if (tail.isBlank() || "*".equals(tail) || "_all".equals(tail)) {
                return "-" + everything();
            }
            return "-" + toPhysical(tail);
        }
        // Date-math name in angle brackets: prefix the inner name and keep
        // the brackets.
        if (logical.startsWith("<") && logical.endsWith(">")) {
            String inner = logical.substring(1, logical.length() - 1);
            // With tenant "acme", "<logs-{now/d}>" becomes "<org-acme-logs-{now/d}>", and a second
            // call leaves it unchanged.
            if (inner.startsWith(prefix)) return logical;
            return "<" + prefix + inner + ">";
        }
        if (logical.startsWith(prefix)) {
            return logical;
        }
        return prefix + logical;
    }

    public String[] toPhysical(String[] logicals) {
        // A null or empty array selects every index of the tenant.
        if (logicals == null || logicals.length == 0) {
            return new String[] { everything() };
        }
        String[] out = new String[logicals.length];
        for (int i = 0; i < logicals.length; i++) {
            out[i] = toPhysical(logicals[i]);
        }
        return out;
    }

    public String toLogical(String physical) {
        if (physical == null) return null;
        // Names without the prefix, such as shared indices, come back unchanged.
        if (physical.startsWith(prefix)) {
            return physical.substring(prefix.length());
        }
        return physical;
    }

    public boolean owns(String physical) {
        return physical != null && physical.startsWith(prefix);
    }

    public String tenantId() {
        return tenantId;
    }

    @Override
    public String toString() {
        return "TenantNamespace[" + prefix + "]";
    }
}
