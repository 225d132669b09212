/*
 * Carries one telemetry record into a service call. When run with a connected TelemetryService, it
 * sends the record through the service's proxy interface and completes the task with a null
 * result. The casts require service to be a TelemetryService and resultSource to be a TaskSource.
 */
package telemetry;

import calls.ClientRequest;

import common.ServiceClientBase;
import common.TelemetryRecord;

import tasks.TaskSource;

public final class TelemetryCallback implements ClientRequest {
    public final TelemetryRecord telemetryRequest;

    public TelemetryCallback(TelemetryRecord telemetryRequest) {
        this.telemetryRequest = telemetryRequest;
    }

    @Override
    public final void request(Object service, Object resultSource) {
        TelemetryRecord telemetryData = this.telemetryRequest;
        ServiceClientBase telemetryService = (TelemetryService) service;
        TaskSource taskSource = (TaskSource) resultSource;

        ((TelemetryServiceProxy) telemetryService.getServiceInterface()).sendTelemetry(telemetryData);

        // The task completes with null once sendTelemetry returns without throwing.
        taskSource.setResult(null);
    }
}
