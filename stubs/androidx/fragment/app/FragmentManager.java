// Stand-in for AndroidX Fragment's androidx.fragment.app.FragmentManager (not served as a jar):
// the fragments added to a FragmentActivity, found by tag, moved through the activity's lifecycle.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps added fragments in order under one lifecycle state that add and moveTo push them to;
 * DESTROYED empties the list, and unlike AndroidX there is no back stack.
 */
public class FragmentManager {
    static final int DESTROYED = -1, CREATED = 0, STARTED = 1, RESUMED = 2;

    final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();
    private int state = CREATED;

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) {
            Fragment fragment = added.get(i);
            if (tag != null && tag.equals(fragment.tag)) return fragment;
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return Collections.unmodifiableList(new ArrayList<>(added));
    }

    void add(int containerId, Fragment fragment, String tag) {
        if (fragment.manager != null) throw new IllegalStateException("Fragment already added: " + fragment);
        fragment.tag = tag;
        fragment.containerId = containerId;
        added.add(fragment);
        fragment.performCreate(this);
        fragment.moveTo(state);
    }

    void moveTo(int newState) {
        state = newState;
        for (Fragment fragment : new ArrayList<>(added)) fragment.moveTo(newState);
        if (newState == DESTROYED) added.clear();
    }
}
