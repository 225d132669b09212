/*
 * Produces an EventStore on each get by pulling a Context, EventRecorder, EventConfig and
 * ConfigSource from its providers and passing them to StorageModule.create. provideStorage turns a
 * null result into a failure through Preconditions.checkNotNull with a fixed message.
 */
package app.scheduling;

import android.content.Context;

import provider.Provider;

import factory.Factory;
import factory.Preconditions;

import store.EventConfig;
import store.EventStore;

import recorder.EventRecorder;

import config.ConfigSource;

public final class StorageFactory implements Factory<EventStore>
{
    private final Provider<Context> contextProvider;
    private final Provider<EventRecorder> recorderProvider;
    private final Provider<EventConfig> configProvider;
    private final Provider<ConfigSource> sourceProvider;

    public StorageFactory(Provider<Context> contextProvider, Provider<EventRecorder> recorderProvider, 
    	Provider<EventConfig> configProvider, Provider<ConfigSource> sourceProvider) 
    {
        this.contextProvider = contextProvider;
        this.recorderProvider = recorderProvider;
        this.configProvider = configProvider;
        this.sourceProvider = sourceProvider;
    }

    public static StorageFactory create(Provider<Context> contextProvider, Provider<EventRecorder> recorderProvider,
                                        Provider<EventConfig> configProvider, Provider<ConfigSource> sourceProvider)
    {
        return new StorageFactory(contextProvider, recorderProvider, configProvider, sourceProvider);
    }

    /**
     * The EventConfig parameter, named preconditions, is passed as the third StorageModule
     * argument.
     */
    public static EventStore provideStorage(Context context, EventRecorder recorder, EventConfig preconditions, ConfigSource configSource)
    {
        return Preconditions.checkNotNull(StorageModule.create(context, recorder, preconditions, configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public EventStore get()
    {
        // Each get resolves all four providers again, in the order context, recorder, config,
        // source.
        return provideStorage(contextProvider.get(), recorderProvider.get(), configProvider.get(), sourceProvider.get());
    }
}
