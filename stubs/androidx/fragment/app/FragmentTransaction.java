// Stand-in for AndroidX Fragment's androidx.fragment.app.FragmentTransaction (not served as a jar):
// a list of add / show / hide operations, run in order when committed.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> operations = new ArrayList<>();
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        operations.add(() -> manager.add(containerViewId, fragment, tag));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        operations.add(() -> fragment.setHidden(false));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        operations.add(() -> fragment.setHidden(true));
        return this;
    }

    /** Runs the operations now, so the added fragments' views exist when it returns. */
    public void commitNow() {
        if (committed) throw new IllegalStateException("commit already called");
        committed = true;
        for (Runnable operation : operations) operation.run();
    }
}
