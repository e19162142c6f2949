package io.obronor.multitenancy;

import io.pelralix.PelralixSecurityException;
import io.pelralix.core.action.ActionFilter;
import io.pelralix.core.action.ActionFilterChain;
import io.pelralix.core.action.ActionListener;
import io.pelralix.core.tenancy.TenantRewriters;
import io.pelralix.core.threadpool.ThreadContext;

import java.util.function.Supplier;

/**
 * Confines every action of a tenant to the tenant's namespace. The tenant is the
 * {@code _obronor_tenant_id} header if set, else the user attribute the settings name, which is
 * then stamped as that header so tasks created for the request carry it. A request with no tenant,
 * with multitenancy off, or arriving before the control is published passes untouched; a refused
 * one goes to the caller's listener instead of down the chain.
 */
public final class TenantAdmissionFilter implements ActionFilter {

    /** The thread-context header that carries the tenant id. */
    public static final String TENANT_HEADER = "_obronor_tenant_id";

    private final ThreadContext threadContext;
    private final Supplier<TenantAdmissionControl> control;

    public TenantAdmissionFilter(ThreadContext threadContext, Supplier<TenantAdmissionControl> control) {
        this.threadContext = threadContext;
        this.control = control;
    }

    @Override
    public int order() {
        // Before any other filter, so every later one sees the tenant's physical names.
        return Integer.MIN_VALUE;
    }

    @Override
    public <Request, Response> void apply(String action, Request request, ActionListener<Response> listener,
                                          ActionFilterChain<Request, Response> chain) {
        TenantAdmissionControl admission = control.get();
        if (admission == null || !admission.enabled()) {
            chain.proceed(action, request, listener);
            return;
        }
        String tenant = threadContext.getHeader(TENANT_HEADER);
        if (tenant == null) {
            tenant = threadContext.getUserAttribute(admission.tenantAttribute());
            if (tenant != null && !tenant.isBlank()) {
                threadContext.putHeader(TENANT_HEADER, tenant);
            }
        }
        try {
            TenantNamespace namespace = admission.namespaceFor(tenant);
            if (namespace != null) {
                admission.checkBreakGlass(request, namespace,
                        threadContext.getHeader(TenantAdmissionControl.BREAK_GLASS_HEADER));
                TenantRewriters.rewriteRequest(request, namespace);
            }
        } catch (PelralixSecurityException | IllegalArgumentException e) {
            listener.onFailure(e);
            return;
        }
        chain.proceed(action, request, listener);
    }
}
