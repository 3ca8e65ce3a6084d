/*
 * Finds what is on screen by reading the window list of the hidden WindowManagerGlobal through
 * reflection. rootViews gives one root per window, in the order the windows were added. The text
 * helpers walk each root depth-first, skipping any subtree whose root isn't VISIBLE. findById
 * searches the windows from the last one back, while findText searches them from the first.
 */
package testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The windows on screen (activities, popups, dialogs) and the texts they show. */
public class Screens {

    @SuppressWarnings("unchecked")
    public static List<View> rootViews() {
        try {
            // WindowManagerGlobal isn't public API, so its instance and its mViews list are
            // reached by reflection.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // Copied, so windows added or removed later don't change the list a caller is
            // iterating.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, which fails the test instead of
            // returning an empty screen.
            throw new AssertionError(e);
        }
    }

    /** The texts of the visible TextViews (buttons included) under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** Every visible text of every window. */
    public static List<String> allTexts() {
        List<String> out = new ArrayList<>();
        for (View root : rootViews()) {
            collect(root, out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Both GONE and INVISIBLE views end the walk there, so none of their children are read
        // either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed, and blank ones such as "  " are dropped.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** A view with this id in any window (the topmost first), or null. */
    public static View findById(int id) {
        List<View> roots = rootViews();
        // Counting down from the last root checks the window added last, the topmost, first.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A visible view with this text in any window, or null. */
    public static View findText(String text) {
        for (View root : rootViews()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A substring match: findText("OK") also finds a button showing "OKAY"; the first match in
        // child order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
