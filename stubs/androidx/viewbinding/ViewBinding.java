// Stand-in for AndroidX ViewBinding's androidx.viewbinding.ViewBinding (not served as a jar).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
