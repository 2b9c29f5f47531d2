package com.velvidor.android.ui.dashlist;

import android.support.v4.app.Fragment;

/**
 * Notifies the host activity that a dashes {@link Fragment} was resumed.
 */

public interface DashesInterface {
    /**
     * Called by DashesListFragment when the "my dashes" list resumes after a pause.
     */
    public void resumeFragment(Fragment frag);
}
