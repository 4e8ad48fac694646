package com.solvelin.wallpaper;

import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * Content of the launcher step: it shows nothing, as the step opens the settings screen at once.
 */
public class LivePickerFragment extends BaseContentFragment<LivePickerActivity, BaseActivityState> {
}
