// Stands in for the app's backend: courses, lessons, sentences, recordings, teachers.
package localserver;

public final class CourseApi implements Api {
    @Override
    public void register(LocalServer s) {
        // course_id -> the seed course (CourseDetails fields); code 1 when there is none
        s.handle("course", (r, st) -> {
            Object course = HomeApi.course(st, r.p("course_id", ""));
            return course == null ? Reply.fail(1, "课程不存在") : Reply.ok(course);
        });
    }
}
