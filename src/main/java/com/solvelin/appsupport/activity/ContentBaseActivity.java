/*
 * Hosts a single content fragment of the generic type F inside a layout that depends on whether a
 * drawer is present. When the content layout is initialised, it reuses a fragment already tagged
 * "frag" or creates one by reflection and adds it to the container. Drawer selections are
 * forwarded to it, and onPostCreate finishes its setup if that has not happened yet.
 */
package com.solvelin.appsupport.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.BaseActivityState;
import com.javax.genericclasses.GenericClasses;

@Deprecated
public abstract class ContentBaseActivity
<APP extends BaseApplication<?>,
        F extends BaseContentFragment<?, ?>,
        DF extends BaseDrawerFragment<?>,
        AS extends BaseActivityState>
        extends BaseActivity<APP, DF, AS> {

    public F frag;

    @Override
    protected int getLayoutId() {
        return hasDrawer() ? R.layout.activity_basic_content_with_drawer :
                R.layout.activity_basic_content;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Completes fragment setup after activity creation when the fragment reports it is not
        // initialised yet.
        if (frag != null && !frag.initialised)
            frag.onInitFinished();
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        initFragment();
    }

    @Override
    public void onDrawerItemSelected(int position) {
        super.onDrawerItemSelected(position);
        if (frag != null)
            frag.onDrawerItemSelected(position);
    }

    @Override
    protected void onDestroy() {
        // Drops the reference before the base teardown.
        frag = null;
        super.onDestroy();
    }

    protected void initFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Looking up by tag first avoids adding a second copy when the activity is recreated with
        // its fragment restored.
        frag = (F) fm.findFragmentByTag("frag");
        if (frag == null) {
            frag = getNewFragment();
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, frag, "frag");
                ft.commit();
            }
        }
    }

    @Override
    public boolean isFinishingOrDestroyed() {
        return super.isFinishingOrDestroyed();
    }

    /**
     * Index 1 selects F from <APP, F, DF, AS>, so F needs an accessible no-argument constructor;
     * reflection failures are rethrown unchecked.
     */
    protected F getNewFragment() {
        try {
            return (F) _getBasicActivityGenericType(1).newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves the concrete subclass's actual type arguments against ContentBaseActivity and
     * returns the n-th one.
     */
    private <T> Class<T> _getBasicActivityGenericType(int n) {
        return
                ((Class<T>[]) GenericClasses.resolveRawArguments(ContentBaseActivity.class, this))[n];
    }

}
