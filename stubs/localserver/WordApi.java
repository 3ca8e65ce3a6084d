// Stands in for the app's backend: words, dictionary, grammar notes.
package localserver;

public final class WordApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
