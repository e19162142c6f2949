/*
 * Rewrites ISM requests in place so that policy ids, and the index patterns a policy's templates
 * target, sit under the tenant's prefix, and policy listings return only that prefix. The public
 * entry rewrite is called by TenantIndexRewriter before its own checks. It relies on a presence
 * flag computed once when the class loads, then dispatches on request type with plain instanceof
 * checks. Listing queries go through scopeListingQuery. That method escapes the prefix for
 * query-string syntax, prefixes each operand and appends a single AND guard, stripping and
 * reapplying an existing guard so that scoping an already scoped query does not nest.
 */
package io.obronor.multitenancy;

import io.obronor.indexmanagement.common.model.rest.SearchParams;
import io.obronor.indexmanagement.indexstatemanagement.model.ChangePolicy;
import io.obronor.indexmanagement.indexstatemanagement.model.ISMTemplate;
import io.obronor.indexmanagement.indexstatemanagement.model.Policy;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.addpolicy.AddPolicyRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.changepolicy.ChangePolicyRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.deletepolicy.DeletePolicyRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy.GetPoliciesRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.getpolicy.GetPolicyRequest;
import io.obronor.indexmanagement.indexstatemanagement.transport.action.indexpolicy.IndexPolicyRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * ISM (Index State Management) tenant rewriter. ISM policies are shared across
 * the cluster, so policy ids, the index patterns a policy's ISM templates govern,
 * and the policy listing query are confined to the tenant's namespace.
 *
 * <p>ISM is optional: when its transport classes are absent, every entry point
 * returns {@code false} without touching the request.
 */
public final class TenantIsmRewriter {

    /**
     * Computed once during class initialisation. rewriteIsm, which names the ISM types directly,
     * is reached only when this flag is true.
     */
    private static final boolean ISM_PRESENT = ismPresent();

    private static boolean ismPresent() {
        try {
            // The false argument loads the class without initialising it. LinkageError is caught
            // as well, so ISM classes that are present but fail to link also count as absent.
            Class.forName(
                "io.obronor.indexmanagement.indexstatemanagement.transport.action.addpolicy.AddPolicyRequest",
                false, TenantIsmRewriter.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private TenantIsmRewriter() {}

    /** Namespace the ISM-template index patterns of a policy, so a tenant's policy
     *  only governs its own indices. */
    private static void namespaceTemplates(Policy policy, TenantNamespace ns) {
        // A policy whose template list is null, or whose templates are null or carry no patterns,
        // is left unchanged.
        List<ISMTemplate> templates = policy.getISMTemplate();
        if (templates == null) {
            return;
        }
        for (ISMTemplate template : templates) {
            if (template == null || template.getIndexPatterns() == null) continue;
            // The pattern list is replaced by a new list of the same size and order. Each pattern
            // is mapped with toPhysicalIgnoringShared rather than the toPhysical used for policy
            // ids.
            List<String> physical = new ArrayList<>(template.getIndexPatterns().size());
            for (String pattern : template.getIndexPatterns()) {
                physical.add(ns.toPhysicalIgnoringShared(pattern));
            }
            template.setIndexPatterns(physical);
        }
    }

    // Lucene query-string reserved characters, escaped in the tenant prefix before
    // it goes into the policy listing query.
    private static final String QUERY_STRING_RESERVED = "+-&|!(){}[]^\"~*?:\\/";

    /**
     * Each reserved character gets its own backslash: "t1-" becomes "t1\-", and "a/b" becomes
     * "a\/b".
     */
    private static String escapeForQueryString(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (QUERY_STRING_RESERVED.indexOf(c) >= 0) {
                out.append('\\');
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Rewrite an ISM request's policy id or listing query in place. Returns true iff
     * it rewrote something.
     */
    public static boolean rewrite(Object request, TenantNamespace ns) {
        // Returns false without mutating anything when ISM is absent or either input is null.
        if (!ISM_PRESENT || request == null || ns == null) {
            return false;
        }
        return rewriteIsm(request, ns);
    }

    private static boolean rewriteIsm(Object request, TenantNamespace ns) {
        if (request instanceof IndexPolicyRequest policyRequest) {
            // Both the request's policy id and the id inside the policy body are mapped.
            policyRequest.setPolicyID(ns.toPhysical(policyRequest.getPolicyID()));
            Policy policy = policyRequest.getPolicy();
            if (policy != null) {
                policy.setId(ns.toPhysical(policy.getId()));
                // The policy also names the index patterns it governs; re-key them
                // onto the tenant's namespace.
                namespaceTemplates(policy, ns);
            }
            // Returns true even when the policy body is null, because the request's own id was
            // still mapped.
            return true;
        }
        if (request instanceof GetPolicyRequest policyRequest) {
            policyRequest.setPolicyID(ns.toPhysical(policyRequest.getPolicyID()));
            return true;
        }
        if (request instanceof DeletePolicyRequest policyRequest) {
            policyRequest.setPolicyID(ns.toPhysical(policyRequest.getPolicyID()));
            return true;
        }
        if (request instanceof AddPolicyRequest policyRequest) {
            policyRequest.setPolicyID(ns.toPhysical(policyRequest.getPolicyID()));
            return true;
        }
        if (request instanceof ChangePolicyRequest changeRequest) {
            // Here and in the listing branch, a matched request type reports false when its nested
            // object is null, because nothing was rewritten.
            ChangePolicy changePolicy = changeRequest.getChangePolicy();
            if (changePolicy != null) {
                changePolicy.setPolicyID(ns.toPhysical(changePolicy.getPolicyID()));
                return true;
            }
            return false;
        }
        // Listing policies: confine the listing query to the tenant's escaped
        // namespace prefix followed by a single `*`.
        if (request instanceof GetPoliciesRequest listing) {
            SearchParams params = listing.getSearchParams();
            if (params != null) {
                // The prefix is escaped because it is spliced into a query string, where
                // characters such as - or : are syntax.
                String escapedPrefix = escapeForQueryString(ns.prefix());
                params.setQueryString(
                    scopeListingQuery(params.getQueryString(), escapedPrefix));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Scope the policy listing query to this tenant:
     * <ul>
     *   <li>{@code null} / blank &rarr; {@code <prefix>*}.</li>
     *   <li>a query that is exactly {@code <prefix>*} is returned as-is.</li>
     *   <li>a query already ending in the {@code AND (<prefix>*)} guard around a
     *       parenthesized clause has that guard stripped and re-applied, so it does not
     *       nest.</li>
     *   <li>otherwise {@code (<user>) AND (<prefix>*)}.</li>
     * </ul>
     * In the last two cases each operand not already starting with the prefix gets it.
     */
    static String scopeListingQuery(String queryString, String escapedPrefix) {
        // With escaped prefix t1\-, a null or blank query gives t1\-*. The query mdr-* gives
        // (t1\-mdr-*) AND (t1\-*).
        String guardTail = " AND (" + escapedPrefix + "*)";
        String scope = escapedPrefix + "*";
        if (queryString == null || queryString.isBlank()) {
            return scope;
        }
        if (queryString.equals(scope)) {
            // Already scoped; never stack another guard on it.
            return queryString;
        }
        // Feeding (t1\-mdr-*) AND (t1\-*) back in, the guard is stripped and the outer parens
        // removed, leaving t1\-mdr-*. That operand already starts with the prefix, so the same
        // string comes back.
        if (queryString.endsWith(guardTail)) {
            String inner = queryString.substring(
                0, queryString.length() - guardTail.length());
            // If the text before the guard is not wrapped in parentheses, the guard is not
            // stripped, and the whole query is wrapped and given a new guard.
            if (inner.startsWith("(") && inner.endsWith(")")) {
                return "(" + prefixOperands(inner.substring(1, inner.length() - 1),
                    escapedPrefix) + ")" + guardTail;
            }
        }
        return "(" + prefixOperands(queryString, escapedPrefix) + ")" + guardTail;
    }

    /** Prefix every whitespace-separated operand, leaving the caller's
     * {@code AND}/{@code OR}/{@code NOT} operators as they wrote them. */
    private static String prefixOperands(String query, String escapedPrefix) {
        // Runs of whitespace collapse to single spaces. A blank query splits into one empty token,
        // which is skipped.
        StringBuilder out = new StringBuilder(query.length() + 32);
        for (String token : query.trim().split("\\s+")) {
            if (token.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(prefixOperand(token, escapedPrefix));
        }
        return out.toString();
    }

    /** Prefix one operand, inserting the prefix after any leading parens and a leading
     * {@code -}/{@code +}/{@code !} modifier and its parens, so {@code (-mdr-*)} becomes
     * {@code (-<prefix>mdr-*)} and {@code -(mdr-*} becomes {@code -(<prefix>mdr-*}. A boolean
     * operator, an operand already starting with the prefix, and an empty core are emitted
     * untouched. */
    private static String prefixOperand(String token, String escapedPrefix) {
        // Example: ((NOT keeps both parens in open, leaves core as NOT, and comes back unchanged.
        // The token (x becomes (t1\-x for prefix t1\-.
        int start = 0, end = token.length();
        StringBuilder open = new StringBuilder(4);
        StringBuilder close = new StringBuilder(4);
        while (start < end && token.charAt(start) == '(') { open.append('('); start++; }
        // end > start stops a token made only of parens, such as ((, from counting any of them as
        // closing. Such a token ends with an empty core and is returned unchanged.
        while (end > start && token.charAt(end - 1) == ')') { close.insert(0, ')'); end--; }
        String core = token.substring(start, end);
        char mod = core.isEmpty() ? ' ' : core.charAt(0);
        String modifier = "";
        // The length test means a lone -, + or ! is kept as the operand itself rather than
        // stripped to an empty core, so "-" becomes "t1\--".
        if (core.length() > 1 && (mod == '-' || mod == '+' || mod == '!')) {
            modifier = core.substring(0, 1);
            core = core.substring(1);
        }
        // Parens after the modifier, as in -(mdr-*, stay in front of the prefix too.
        while (!modifier.isEmpty() && core.startsWith("(")) {
            modifier += "(";
            core = core.substring(1);
        }
        // The prefix test compares against the escaped form, which is the same form this code
        // inserts, so an operand scoped on an earlier pass is not prefixed twice.
        if (isBooleanOperator(core) || core.isEmpty() || core.startsWith(escapedPrefix)) {
            return open + modifier + core + close;
        }
        return open + modifier + escapedPrefix + core + close;
    }

    /**
     * Case-insensitive, so and, Or and NOT all pass through unprefixed.
     */
    private static boolean isBooleanOperator(String s) {
        return s.equalsIgnoreCase("AND") || s.equalsIgnoreCase("OR") || s.equalsIgnoreCase("NOT");
    }
}
