// Stand-in for the maker's Amazon Appstore module (amazon.AmazonStore), which is absent: a store provider that sells nothing.
package amazon;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

public class AmazonStore implements KDNativeStore.Provider {
    private final KDNativeStore.Context m_Context;

    public AmazonStore(KDNativeStore.Context context) {
        m_Context = context;
    }

    @Override
    public void AskReview() {
        throw new KDNativeError(31);
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
        Request request = new Request(product.GetID(), 1, m_Context.getString("service_unavailable"));
        m_Context.onRequestStateChanged(request);
        return request;
    }

    @Override
    public void Close() {
    }

    @Override
    public void FinishPurchaseAsync(KDNativeStore.Request request, boolean consume, Consumer<Integer> callback) {
        // No request here has a receipt to finish
        callback.accept(17);
    }

    @Override
    public String GetAppLink() {
        return "https://www.amazon.com/gp/mas/dl/android?p=" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public void GetProductsAsync(String[] ids, Consumer<KDNativeStore.Product[]> callback) {
        callback.accept(new KDNativeStore.Product[ids.length]);
    }

    @Override
    public String GetTitle() {
        return "Amazon Appstore";
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        Request request = new Request(null, 2, null);
        m_Context.onRequestStateChanged(request);
        return request;
    }

    static class Request extends KDNativeStore.Request {
        private final String productId;
        private final int state;
        private final String error;

        Request(String productId, int state, String error) {
            this.productId = productId;
            this.state = state;
            this.error = error;
        }

        @Override
        public String GetLocalizedError() {
            return error;
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        @Override
        public int GetState() {
            return state;
        }
    }
}
