// Stand-in for Glide's com.bumptech.glide.Glide (its AAR needs AndroidX, which is not served):
// the entry point that hands out a RequestManager for a view or an activity.
package com.bumptech.glide;

import android.app.Activity;
import android.view.View;

public final class Glide {
    private Glide() {}

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    public static RequestManager with(Activity activity) {
        return new RequestManager(activity);
    }
}
