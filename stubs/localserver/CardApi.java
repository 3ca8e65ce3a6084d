// Stands in for the app's backend: voice cards, albums, achievements, posters.
package localserver;

public final class CardApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
