// Stand-in for Material Components' com.google.android.material.bottomsheet.BottomSheetBehavior
// (not served as a jar): the state of a bottom sheet. The BottomSheetDialog stand-in always shows
// its sheet whole (expanded), so there is no collapsed state to skip and no other state to set.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;

    BottomSheetBehavior() {
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
    }

    public void setState(int state) {
    }
}
