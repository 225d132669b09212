/*
 * Provides one shared AnalyticsConnector per process, created lazily around a MeasurementWrapper
 * and handed out by getInstance. getInstance uses double-checked locking on the class. For the
 * default app, it also subscribes to DataCollectionStatus events so that each change switches
 * measurement on or off on the stored instance. registerListener stores one provider per accepted
 * name in a concurrent map. logEvent forwards an event to the wrapper only after three checks
 * pass.
 */
package app.analytics.connector;

import support.Preconditions;

import events.EventBus;

import android.content.Context;
import android.os.Bundle;

import collection.CollectionConfig;

import collection.DataCollectionStatus;

import com.google.android.gms.internal.measurement.y2_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import measurement.MeasurementWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Implementation unit for {@link AnalyticsConnector}, provide interoperation logic between app & sdk of analytics side.
 */
public class AnalyticsConnectorImpl implements AnalyticsConnector {
  /**
   * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
   * published by another thread.
   */
  private static volatile AnalyticsConnector instance;
  /**
   * Maps a listener name to the provider object built in registerListener, and isRegistered reads
   * it to refuse repeat names.
   */
  final Map listeners;
  final MeasurementWrapper measurementApi;

   AnalyticsConnectorImpl( MeasurementWrapper measurementWrapper) {
    Preconditions.checkNotNull(measurementWrapper);
    measurementApi = measurementWrapper;
    listeners = new ConcurrentHashMap();
  }

  public static AnalyticsConnector getInstance( CollectionConfig collectionConfig, Context context, EventBus eventBus) {
    Preconditions.checkNotNull(collectionConfig);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(eventBus);
    Preconditions.checkNotNull(context.getApplicationContext());
    // Double-checked locking: the outer check skips the lock once the instance exists, and the
    // inner check stops two threads that both passed the outer check from each building an
    // instance.
    if (instance == null) {
      synchronized (AnalyticsConnectorImpl.class) {
        if (instance == null) {
          Bundle bundle = new Bundle(1);
          if (collectionConfig.isDefaultApp()) {
            // keep measurement enabled state in sync with data collection changes
            eventBus.subscribe(DataCollectionStatus.class, new Executor() {
              // Runs each command directly on the thread that delivers the event, so the handler
              // runs synchronously with the publish.
              public final void execute( Runnable command) {
                command.run();
              }
            }, event -> {
              boolean enabled = ((DataCollectionStatus) event.getPayload()).enabled;
              // Takes the same class lock as construction and requires the instance to exist when
              // an event arrives.
              synchronized (AnalyticsConnectorImpl.class) {
                ((AnalyticsConnectorImpl) Preconditions.checkNotNull(instance)).measurementApi.setMeasurementEnabled(enabled);
              }
            });
            // Only the default app passes this flag; other apps get an empty bundle.
            bundle.putBoolean("dataCollectionDefaultEnabled", collectionConfig.isDataCollectionDefaultEnabled());
          }
          instance = new AnalyticsConnectorImpl(y2_2.u(context, null, null, null, bundle).r());
        }
      }
    }
    return instance;
  }

  /**
   * True only for a non-empty name whose map entry is non-null, so an empty name is never reported
   * as registered.
   */
  private final boolean isRegistered( String name) {
    boolean registered;
    if (!name.isEmpty() && listeners.containsKey(name) && listeners.get(name) != null) {
        registered = true;
    } else {
        registered = false;
    }
    return registered;
  }

  @Override
  public Registration registerListener(String name, Listener listener) {
    Object provider;
    Preconditions.checkNotNull(listener);
    // Names rejected by this check return null and leave the map untouched.
    if (!com.google.firebase.analytics.connector.internal.b_2.f(name)) {
      return null;
    }
    if (isRegistered(name)) {
      return null;
    }
    MeasurementWrapper measurementWrapper = measurementApi;
    // Only these three names produce a provider; any other accepted name falls through to null
    // with nothing stored.
    if ("fiam".equals(name)) {
      provider = new d_2(measurementWrapper, listener);
    } else if ("crash".equals(name) || "clx".equals(name)) {
      provider = new f_2(measurementWrapper, listener);
    } else {
      provider = null;
    }
    if (provider != null) {
          listeners.put(name, provider);
          // The returned Registration has no members of its own.
          return new Registration() {
          };
    }
      return null;
  }

  @Override
  public void logEvent( String origin, String name, Bundle bundle) {
    // Replaces a null bundle so that the checks and the wrapper always receive a non-null bundle.
    if (bundle == null) {
      bundle = new Bundle();
    }
    // The event is silently dropped unless all three checks pass; b_2.b then runs on the same
    // bundle before the wrapper logs it.
    if (com.google.firebase.analytics.connector.internal.b_2.f(origin)
        && com.google.firebase.analytics.connector.internal.b_2.d(name, bundle)
        && com.google.firebase.analytics.connector.internal.b_2.c(origin, name, bundle)) {
      com.google.firebase.analytics.connector.internal.b_2.b(origin, name, bundle);
      measurementApi.logEvent(origin, name, bundle);
    }
  }
}
