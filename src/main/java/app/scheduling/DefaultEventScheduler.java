/*
 * Accepts events and hands them to the executor, so schedule returns before any work happens. On
 * the executor, scheduleEvent looks up the backend by the event's backend name, lets it decorate
 * the metadata, and queues persistence on the work queue, which records the event and then
 * schedules it in storage. The callback receives null on success, or the exception when the
 * backend is missing or any step throws.
 */
package app.scheduling;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import callback.ResultCallback;

import transport.EventMetadata;
import transport.TransportEvent;
import transport.TransportRuntime;

import backend.BackendRegistry;
import backend.TransportBackend;

import store.EventStore;

import recorder.EventRecorder;

import work.WorkQueue;

public class DefaultEventScheduler implements EventScheduler
{
    /**
     * The logger is named after TransportRuntime, so messages appear under that name.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final BackendRegistry backends;
    private final EventStore storage;
    private final EventRecorder recorder;
    private final WorkQueue workQueue;

    public DefaultEventScheduler(Executor executor, BackendRegistry backends, EventStore storage,
                                 EventRecorder recorder, WorkQueue workQueue) 
    {
        this.executor = executor;
        this.backends = backends;
        this.storage = storage;
        this.recorder = recorder;
        this.workQueue = workQueue;
    }

    @Override
    public void schedule(TransportEvent event, EventMetadata metadata, ResultCallback callback)
    {
        executor.execute(() -> scheduleEvent(event, callback, metadata));
    }

    private void scheduleEvent(TransportEvent event, ResultCallback callback, EventMetadata metadata)
    {
        try
        {
            TransportBackend backend = backends.get(event.getBackendName());
            // An unregistered backend name is reported as an IllegalArgumentException, and nothing
            // is recorded or stored.
            if (backend == null)
            {
                String message = String.format("Transport backend '%s' is not registered", event.getBackendName());
                logger.warning(message);
                callback.onComplete(new IllegalArgumentException(message));
                return;
            }

            EventMetadata newMetadata = backend.decorate(metadata);
            workQueue.run(() -> this.persistEvent(event, newMetadata));
            // Success is reported once workQueue.run returns without throwing. An exception from
            // decorate or run goes to the catch below instead.
            callback.onComplete(null);
        }
        catch (Exception ex)
        {
            logger.warning("Error scheduling event " + ex.getMessage());
            callback.onComplete(ex);
        }
    }

    private Object persistEvent(TransportEvent event, EventMetadata metadata)
    {
        // The event is recorded before it is scheduled in storage; the second argument is passed
        // as given.
        recorder.record(event, metadata);
        storage.schedule(event, 1);
        return null;
    }
}
