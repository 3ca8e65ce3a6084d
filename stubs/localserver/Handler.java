// Stands in for the app's backend: one endpoint's code, given the parsed request and the shared state.
package localserver;

public interface Handler {
    Reply handle(Req req, State state) throws Exception;
}
