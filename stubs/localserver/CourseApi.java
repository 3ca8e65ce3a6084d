// Stands in for the app's backend: courses, lessons, sentences, recordings, teachers.
package localserver;

public final class CourseApi implements Api {
    @Override
    public void register(LocalServer s) {
    }
}
