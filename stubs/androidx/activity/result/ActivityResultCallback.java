// Stand-in for AndroidX Activity's androidx.activity.result.ActivityResultCallback (not served as
// a jar): receives the parsed result of a launched activity.
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
