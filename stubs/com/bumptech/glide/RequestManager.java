// Stand-in for Glide's com.bumptech.glide.RequestManager (its AAR needs AndroidX, which is not
// served): starts image loads and cancels the load into a view.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class RequestManager {
    final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    /** A load of an image from a URL, a content / file / android.resource URI or a file path. */
    public RequestBuilder<Drawable> load(String string) {
        return new RequestBuilder<>(context, string);
    }

    /** Cancels the load into the view and clears the image it set. */
    public void clear(View view) {
        if (RequestBuilder.cancel(view) && view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }
}
