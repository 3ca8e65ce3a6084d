// Stands in for the app's backend: a group of endpoints that LocalServer registers at start.
package localserver;

/** One group of endpoints; its register method calls {@code s.handle("endpoint", handler)} for each. */
public interface Api {
    void register(LocalServer s);
}
