/*
 * Builds a DefaultEventScheduler from five providers, asking each for one value on every get. Each
 * call therefore makes a new scheduler from whatever the providers return at that moment.
 * newInstance takes the dependencies directly for callers that already hold them, and create
 * builds the same factory as the constructor.
 */
package app.scheduling;

import java.util.concurrent.Executor;

import provider.Provider;

import factory.Factory;

import backend.BackendRegistry;

import store.EventStore;

import recorder.EventRecorder;

import work.WorkQueue;

public final class DefaultEventSchedulerFactory implements Factory<DefaultEventScheduler>
{
    /**
     * Only the providers are kept; nothing is requested from them until get is called.
     */
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendsProvider;
    private final Provider<EventStore> storageProvider;
    private final Provider<EventRecorder> recorderProvider;
    private final Provider<WorkQueue> workQueueProvider;

    public DefaultEventSchedulerFactory(Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, 
    	Provider<EventStore> storageProvider, Provider<EventRecorder> recorderProvider, Provider<WorkQueue> workQueueProvider) 
    {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.storageProvider = storageProvider;
        this.recorderProvider = recorderProvider;
        this.workQueueProvider = workQueueProvider;
    }

    public static DefaultEventSchedulerFactory create(Provider<Executor> executorProvider, Provider<BackendRegistry>
            backendsProvider, Provider<EventStore> storageProvider, Provider<EventRecorder> recorderProvider,
                                                      Provider<WorkQueue> workQueueProvider)
    {
        return new DefaultEventSchedulerFactory(executorProvider, backendsProvider, storageProvider, recorderProvider, workQueueProvider);
    }

    /**
     * Skips the providers entirely and passes the given objects straight to the scheduler
     * constructor.
     */
    public static DefaultEventScheduler newInstance(Executor executor, BackendRegistry backends, EventStore storage, EventRecorder recorder, WorkQueue workQueue)
    {
        return new DefaultEventScheduler(executor, backends, storage, recorder, workQueue);
    }

    @Override
    public DefaultEventScheduler get()
    {
        // Values are pulled in constructor order: executor, backends, storage, recorder, work
        // queue.
        return newInstance(executorProvider.get(), backendsProvider.get(), storageProvider.get(), recorderProvider.get(), workQueueProvider.get());
    }
}
