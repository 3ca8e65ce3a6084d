// Stands in for the app's backend: chat, voice wall, interaction, union.
package localserver;

public final class SocialApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
