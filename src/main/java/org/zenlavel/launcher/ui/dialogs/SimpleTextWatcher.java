/*
 * A TextWatcher for callers that only care about the text after each change.
 */
package org.zenlavel.launcher.ui.dialogs;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

public final class SimpleTextWatcher {
    private SimpleTextWatcher() {
    }

    public static TextWatcher after(Consumer<Editable> onChanged) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { onChanged.accept(s); }
        };
    }
}
