/*
 * Wraps a y2_2 instance and exposes named methods for sessions, events, screens, user properties,
 * consent and listeners. Each instance method passes its arguments to a single call on the held
 * delegate and returns that call's result unchanged. No state is kept besides the delegate, which
 * is fixed at construction.
 */
package measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.y2_2;

import java.util.List;
import java.util.Map;

import listeners.MeasurementEventListener;

/**
 * Forwards every call to the wrapped y2_2 instance.
 */
public class MeasurementWrapper {
    private final y2_2 delegate;

    public MeasurementWrapper(y2_2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds a y2_2 with its static u method from the given ids and bundle, and returns the
     * wrapper that its r method gives, without calling the constructor here.
     */
    public static MeasurementWrapper create(
        Context context, String appInstanceId,
        String appId,  String developmentPlatformProviderId,
        Bundle bundle) {
        y2_2 delegate = y2_2.u(context, appInstanceId,
            appId, developmentPlatformProviderId, bundle);
        return delegate.r();
    }

    public void beginSession(String origin) {
        delegate.G(origin);
    }

    public void logEvent(final String origin, final String name, final Bundle params) {
        delegate.H(origin, name, params);
    }

    public void endSession(String origin) {
        delegate.I(origin);
    }

    public long getSessionId() {
        return delegate.p();
    }

    public String getAppInstanceId() {
        return delegate.w();
    }

    public String getAppIdentifier() {
        return delegate.x();
    }

    public List<Bundle> getConditionalUserProperties(String origin,
        String pattern) {
        return delegate.B(origin, pattern);
    }

    public String getGmpAppId() {
        return delegate.y();
    }

    public String getCurrentScreenClass() {
        return delegate.z();
    }

    public String getCurrentScreenName() {
        return delegate.A();
    }

    public int getMaxUserProperties(String origin) {
        return delegate.o(origin);
    }

    public Map<String, Object> getUserProperties(String origin, String pattern,
        boolean includeInternal) {
        return delegate.C(origin, pattern, includeInternal) ;
    }

    public void setDefaultEventParameters(
        String origin, String name,
        Bundle consentSettings) {
        delegate.K(origin, name, consentSettings);
    }

    public void setDefaults(Bundle defaultSettings) {
        // setDefaults and getFilteredBundle share the delegate's q method and differ only in the
        // boolean flag; setDefaults discards the returned Bundle.
        delegate.q(defaultSettings, false);
    }

    public Bundle getFilteredBundle(Bundle consentSettings) {
        return delegate.q(consentSettings, true);
    }

    /**
     * Listener that can be passed to {@link #registerListener(Listener)}.
     */
    public interface Listener extends MeasurementEventListener {
    }

    public void registerListener(Listener newListener) {
        delegate.b(newListener);
    }

    public void setEventParams(Bundle params) {
        delegate.c(params);
    }

    public void setConsent(Bundle consentSettings) {
        delegate.d(consentSettings);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        delegate.e(activity, screenName, screenClassOverride);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // Always passes true as the fourth argument.
        delegate.g(origin, name, value, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        delegate.f(enabled);
    }
}
