// Stands in for the app's backend: home screens: config, notifications, word book, update prompt.
package localserver;

public final class HomeApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
