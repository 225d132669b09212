/*
 * Client for logging telemetry records. A static ApiDescriptor pairs the API name with
 * TelemetryClientBuilder and a client key, so the base class can build a TelemetryService when it
 * connects. logTelemetry wraps each record in a TelemetryCallback, declares the features the call
 * needs and submits it as a task call whose PendingTask is returned to the caller.
 */
package telemetry;

import android.content.Context;

import api.ApiClientBase;
import api.ApiDescriptor;

import com.google.android.gms.common.api.internal.TaskApiCall;

import common.TelemetryLogger;
import common.TelemetryOptions;
import common.TelemetryRecord;

import featuresets.FeatureSets;

import tasks.PendingTask;

public final class TelemetryClient extends ApiClientBase<TelemetryOptions> implements TelemetryLogger {
    public static final int NO_FLAGS = 0;

    /**
     * Key that identifies the TelemetryService built for this API.
     */
    private static final ApiDescriptor.ClientId<TelemetryService> CLIENT_KEY = new ApiDescriptor.ClientId<>();
    private static final ApiDescriptor.ClientFactory<TelemetryService, TelemetryOptions> BUILDER = new TelemetryClientBuilder();
    private static final ApiDescriptor<TelemetryOptions> API = new ApiDescriptor<>("ClientTelemetry.API", BUILDER, CLIENT_KEY);

    public TelemetryClient(Context context, TelemetryOptions data) {
        super(context, API, data, ApiClientBase.Options.DEFAULT);
    }


    @Override
    public final PendingTask<Void> logTelemetry(TelemetryRecord telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();

        builder.setFeatures(FeatureSets.CALL_FEATURES);
        // Missing features are not resolved automatically for this call.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetryData));

        return submitCall(builder.build());
    }

    }
