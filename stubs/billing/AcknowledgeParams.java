// Stand-in for Play Billing's AcknowledgePurchaseParams under the name the code imports, with the library's builder.
package billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;

public class AcknowledgeParams extends AcknowledgePurchaseParams {

    private AcknowledgeParams(String purchaseToken) {
        super(purchaseToken);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts a null token; the library's build throws IllegalArgumentException instead.
         */
        public AcknowledgeParams build() {
            return new AcknowledgeParams(purchaseToken);
        }
    }
}
