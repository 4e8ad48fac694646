package com.solvelin.appsupport.activity;

import android.support.v4.app.Fragment;

/**
 * The navigation drawer's content of an activity whose hasDrawer() is true.
 */
public class BaseDrawerFragment<A extends BaseActivity<?, ?, ?>> extends Fragment {
}
