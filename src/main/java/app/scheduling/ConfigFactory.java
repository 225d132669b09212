/*
 * Produces an EventConfig on each get by pulling a ConfigSource from its provider and passing it
 * to ConfigModule.create. provideConfig turns a null result into a failure through
 * Preconditions.checkNotNull with a fixed message. The static create builds the same factory as
 * the constructor.
 */
package app.scheduling;

import provider.Provider;

import factory.Factory;
import factory.Preconditions;

import store.EventConfig;

import config.ConfigSource;

public final class ConfigFactory implements Factory<EventConfig>
{
    private final Provider<ConfigSource> configSourceProvider;

    public ConfigFactory(Provider<ConfigSource> configSourceProvider)
    {
        this.configSourceProvider = configSourceProvider;
    }

    public static EventConfig provideConfig(ConfigSource configSource)
    {
        return Preconditions.checkNotNull(ConfigModule.create(configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ConfigFactory create(Provider<ConfigSource> configSourceProvider)
    {
        return new ConfigFactory(configSourceProvider);
    }

    @Override
    public EventConfig get()
    {
        return provideConfig(configSourceProvider.get());
    }
}
