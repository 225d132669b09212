// Stand-in for Play Billing's AcknowledgePurchaseResponseListener under the name the code imports; the code writes its method as
// onAcknowledged, so the library's call is handed on to it.
package billing;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener extends AcknowledgePurchaseResponseListener {
    void onAcknowledged(BillingResult billingResult);

    @Override
    default void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        onAcknowledged(billingResult);
    }
}
