/*
 * Bound service client for telemetry. It names the start action and interface descriptor used to
 * bind, sends its options as request extras, and wraps the returned binder in the
 * TelemetryServiceProxy that TelemetryCallback calls. It also declares its feature set and a
 * minimum required version.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import calls.ConnectionListener;
import calls.FailureListener;

import common.ClientConfig;
import common.ServiceClient;
import common.TelemetryOptions;

import features.ApiFeature;

import featuresets.FeatureSets;

public final class TelemetryService extends ServiceClient {
    /**
     * Options passed to the service as request extras.
     */
    private final TelemetryOptions data;

    public TelemetryService(Context context, Looper looper, ClientConfig clientSettings, TelemetryOptions data, ConnectionListener connectionCallbacks, FailureListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.data = data;
    }

    @Override
    protected final Bundle getRequestExtras() {
        // Each call builds the extras from the options with toBundle.
        return data.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createInterface(IBinder iBinder) {
        // A null binder yields null.
        if (iBinder == null) {
            return null;
        } else {
            // Uses the same descriptor as getServiceDescriptor. If the binder is local and returns
            // a TelemetryServiceProxy, that proxy is used directly; otherwise a new proxy wraps
            // the binder.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            return queryLocalInterface instanceof TelemetryServiceProxy ? (TelemetryServiceProxy) queryLocalInterface : new TelemetryServiceProxy(iBinder);
        }
    }

    @Override
    public final ApiFeature[] getFeatures() {
        return FeatureSets.API_FEATURES;
    }

}
