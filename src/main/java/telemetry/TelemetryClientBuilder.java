/*
 * Factory that the API descriptor uses to create the bound TelemetryService. It passes the looper,
 * client settings and connection listeners through unchanged.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import api.ApiDescriptor;

import calls.ConnectionListener;
import calls.FailureListener;

import common.ClientConfig;
import common.TelemetryOptions;

final class TelemetryClientBuilder extends ApiDescriptor.ClientFactory {
    @Override
    public final ApiDescriptor.BoundClient buildClient(Context context, Looper looper, ClientConfig clientSettings, Object obj, ConnectionListener connectionCallbacks, FailureListener connectionFailedListener) {
        // obj is the options object given to the client; it must be a TelemetryOptions or the cast
        // throws.
        TelemetryOptions options = (TelemetryOptions) obj;
        return new TelemetryService(context, looper, clientSettings, options, connectionCallbacks, connectionFailedListener);

    }
}
