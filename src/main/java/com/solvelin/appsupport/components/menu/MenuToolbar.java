package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

/**
 * A toolbar that shows a menu tree one level at a time: the entries of the level are its menu
 * items (MoreSubMenu entries in the overflow); a SubMenu opens its level, the back arrow returns
 * to the level above and, at the top, runs the back listener.
 */
public class MenuToolbar extends Toolbar {

    public interface MenuBuilderGetter {
        MenuBuilder getMenuBuilder();
    }

    public int backIconRes = 0;
    Activity activity;
    final ArrayList<SubMenu> path = new ArrayList<SubMenu>();
    CharSequence rootTitle;
    View.OnClickListener onBack;
    boolean showTitles, allInOverflow;

    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    Context getDialogContext() {
        return activity != null ? activity : getContext();
    }

    /**
     * Shows the tree's top level. showTitles: items show their title beside the icon;
     * allInOverflow: every item goes into the overflow.
     */
    public void showMenu(Activity activity, MenuBuilder builder, boolean showTitles, boolean allInOverflow,
                         View.OnClickListener onBack) {
        this.activity = activity;
        this.showTitles = showTitles;
        this.allInOverflow = allInOverflow;
        this.onBack = onBack;
        if (path.isEmpty())
            rootTitle = getTitle();
        path.clear();
        if (backIconRes != 0)
            setNavigationIcon(backIconRes);
        setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (path.size() > 1) {
                    path.remove(path.size() - 1);
                    show();
                } else if (MenuToolbar.this.onBack != null)
                    MenuToolbar.this.onBack.onClick(v);
            }
        });
        enter(builder);
    }

    void enter(SubMenu level) {
        path.add(level);
        show();
    }

    void show() {
        SubMenu level = path.get(path.size() - 1);
        getMenu().clear();
        addItems(getMenu(), level, false);
        setTitle(path.size() > 1 ? level.title : rootTitle);
    }

    void addItems(Menu menu, SubMenu level, boolean overflow) {
        for (final ButtonMenu b : level.subitems) {
            if (b instanceof MoreSubMenu) {
                addItems(menu, (SubMenu) b, true);
                continue;
            }
            MenuItem item = menu.add(Menu.NONE, menu.size() + 1, Menu.NONE, b.title);
            if (b.icon != 0)
                item.setIcon(b.icon);
            item.setShowAsAction(overflow || allInOverflow || b.inOverflow() ? MenuItem.SHOW_AS_ACTION_NEVER
                    : MenuItem.SHOW_AS_ACTION_IF_ROOM | (showTitles ? MenuItem.SHOW_AS_ACTION_WITH_TEXT : 0));
            b.setUp(item);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return b.onClick(MenuToolbar.this, item);
                }
            });
        }
    }
}
