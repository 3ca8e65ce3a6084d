// Stands in for the app's backend: VIP, prepay and orders.
package localserver;

public final class PayApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
