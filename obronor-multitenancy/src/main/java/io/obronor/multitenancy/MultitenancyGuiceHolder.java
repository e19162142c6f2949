package io.obronor.multitenancy;

import io.pelralix.common.lifecycle.LifecycleComponent;

/**
 * Created by the server's injector with the node's {@link TenantAdmissionControl}; publishes it
 * while started, for the {@link TenantAdmissionFilter} that the plug-in built before injection.
 */
public final class MultitenancyGuiceHolder implements LifecycleComponent {

    private static volatile TenantAdmissionControl tenantAdmissionControl;

    private final TenantAdmissionControl control;

    public MultitenancyGuiceHolder(TenantAdmissionControl control) {
        this.control = control;
    }

    /** The published control, or null before the holder has started. */
    public static TenantAdmissionControl getTenantAdmissionControl() {
        return tenantAdmissionControl;
    }

    @Override
    public void start() {
        tenantAdmissionControl = control;
    }

    @Override
    public void stop() {
        tenantAdmissionControl = null;
    }

    @Override
    public void close() {
        stop();
    }
}
