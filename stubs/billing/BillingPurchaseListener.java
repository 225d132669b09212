// Stand-in for Play Billing's PurchasesUpdatedListener under the name the code imports (joined to the stand-in's interface).
package billing;

import com.android.billingclient.api.PurchasesUpdatedListener;

public interface BillingPurchaseListener extends PurchasesUpdatedListener {
}
