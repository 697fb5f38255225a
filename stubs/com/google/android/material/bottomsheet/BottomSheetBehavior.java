// Stand-in for Material Components' com.google.android.material.bottomsheet.BottomSheetBehavior
// (not served as a jar): the state of a bottom sheet. The BottomSheetDialog stand-in shows its
// sheet whole (expanded) and dismisses itself when the state is set to hidden.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private final Runnable onHidden;
    private int state = STATE_COLLAPSED;
    private boolean skipCollapsed;

    BottomSheetBehavior(Runnable onHidden) {
        this.onHidden = onHidden;
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public void setState(int state) {
        this.state = state;
        if (state == STATE_HIDDEN) onHidden.run();
    }

    public int getState() {
        return state;
    }
}
