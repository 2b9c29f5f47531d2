// Stand-in for the Aviary SDK's SwipeView, which cannot be had: only its listener type, which the
// contacts list declares.
package com.aviary.android.feather.widget;

public class SwipeView {

    public interface OnSwipeListener {
        void onSwipe(boolean fromLeftToRight);
    }
}
