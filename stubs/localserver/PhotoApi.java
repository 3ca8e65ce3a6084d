// Stands in for the app's backend: user photos.
package localserver;

public final class PhotoApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
