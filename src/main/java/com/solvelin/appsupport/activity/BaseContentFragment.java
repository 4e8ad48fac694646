package com.solvelin.appsupport.activity;

import android.support.v4.app.Fragment;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * The content of a ContentBaseActivity. initialised turns true once onInitFinished ran.
 */
public class BaseContentFragment<A extends BaseActivity<?, ?, ?>, S extends BaseActivityState> extends Fragment {

    public boolean initialised = false;

    public void onInitFinished() {
        initialised = true;
    }

    public void onDrawerItemSelected(int position) {
    }
}
