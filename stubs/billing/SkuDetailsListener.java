// Stand-in for Play Billing's SkuDetailsResponseListener under the name the code imports (joined to the stand-in's interface).
package billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

public interface SkuDetailsListener extends SkuDetailsResponseListener {
}
