// Stand-in for Play Billing's BillingClientStateListener under the name the code imports (joined to the stand-in's interface).
package billing;

import com.android.billingclient.api.BillingClientStateListener;

public interface BillingSetupListener extends BillingClientStateListener {
}
