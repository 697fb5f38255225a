// Stand-in for AndroidX Fragment's androidx.fragment.app.Fragment (not served as a jar): a part of
// a FragmentActivity's screen. When added, its view is inflated into its container; show and hide
// toggle that view's visibility; its lifecycle callbacks follow the activity's; activity-result
// launchers registered before it is added are bound to the activity when it is.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import java.util.ArrayList;
import java.util.List;

public class Fragment {
    FragmentManager manager;
    String tag;
    int containerId;
    private int state = FragmentManager.DESTROYED;
    private boolean hidden;
    private View view;
    private ViewGroup container;
    private final List<Runnable> onAttach = new ArrayList<>();

    public Fragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onHiddenChanged(boolean hidden) {
    }

    public final FragmentActivity getActivity() {
        return manager == null ? null : manager.host;
    }

    public final FragmentActivity requireActivity() {
        FragmentActivity activity = getActivity();
        if (activity == null) throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return activity;
    }

    public Context getContext() {
        return getActivity();
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public View getView() {
        return view;
    }

    public final boolean isAdded() {
        return manager != null && state > FragmentManager.DESTROYED;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        List<ActivityResultLauncher<I>> bound = new ArrayList<>(1);
        Runnable bind = () -> bound.add(requireActivity().registerForActivityResult(contract, callback));
        // A registration made after the fragment is added binds at once in this stub, unlike
        // AndroidX, which throws IllegalStateException when a fragment registers after it has been
        // created.
        if (manager != null) bind.run(); else onAttach.add(bind);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input, ActivityOptionsCompat options) {
                if (bound.isEmpty()) {
                    throw new IllegalStateException("Fragment " + Fragment.this + " is not attached to an activity");
                }
                bound.get(0).launch(input, options);
            }
        };
    }

    void performCreate(FragmentManager manager) {
        this.manager = manager;
        for (Runnable bind : onAttach) bind.run();
        onAttach.clear();
        state = FragmentManager.CREATED;
        // No onAttach or onDetach callback is made in this stub, unlike AndroidX, which calls
        // onAttach before onCreate and onDetach after onDestroy.
        onCreate(null);
        FragmentActivity activity = manager.host;
        container = containerId == 0 ? null : activity.findViewById(containerId);
        if (containerId != 0 && container == null) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(containerId)
                    + " for fragment " + this);
        }
        view = onCreateView(activity.getLayoutInflater(), container, null);
        if (view != null) {
            if (container != null) container.addView(view);
            if (hidden) view.setVisibility(View.GONE);
            onViewCreated(view, null);
        }
    }

    void moveTo(int target) {
        while (state < target) {
            state++;
            if (state == FragmentManager.STARTED) onStart();
            else if (state == FragmentManager.RESUMED) onResume();
        }
        while (state > target) {
            if (state == FragmentManager.RESUMED) onPause();
            else if (state == FragmentManager.STARTED) onStop();
            else if (state == FragmentManager.CREATED) destroy();
            state--;
        }
    }

    private void destroy() {
        if (view != null) {
            onDestroyView();
            if (container != null) container.removeView(view);
            view = null;
        }
        onDestroy();
        manager = null;
    }

    void setHidden(boolean hide) {
        if (hidden == hide) return;
        hidden = hide;
        if (view != null) view.setVisibility(hide ? View.GONE : View.VISIBLE);
        onHiddenChanged(hide);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (tag != null ? " " + tag : "") + "}";
    }
}
