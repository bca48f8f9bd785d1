package com.obrolin.askadoctor.utils;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.obrolin.askadoctor.R;
import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.ui.fragments.DrawerFragment;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Drawer and toolbar setup shared by the screens that show the side menu.
 */
public class ActivityUtils {

    /**
     * Attaches a left MenuDrawer to the activity, makes layoutRes its content and puts a
     * DrawerFragment into the menu's R.id.container. Call it instead of setContentView. A
     * HomeActivity gets the fragment in its drawerFragment field.
     */
    public static MenuDrawer setupDrawer(Activity activity, int layoutRes) {
        MenuDrawer menuDrawer = MenuDrawer.attach(activity, MenuDrawer.Type.OVERLAY, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);
        menuDrawer.setContentView(layoutRes);
        menuDrawer.setMenuView(R.layout.view_drawer_menu);

        if (activity instanceof FragmentActivity) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            String tag = DrawerFragment.class.getSimpleName();
            // After a recreation the fragment manager has already restored the drawer fragment,
            // so it is reused rather than added a second time.
            DrawerFragment drawerFragment = (DrawerFragment) fragmentManager.findFragmentByTag(tag);
            if (drawerFragment == null) {
                drawerFragment = new DrawerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, drawerFragment, tag).commit();
            }
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).drawerFragment = drawerFragment;
            }
        }
        return menuDrawer;
    }

    /**
     * The toolbar's navigation button opens and closes the drawer.
     */
    public static void setupToolbar(Toolbar toolbar, final MenuDrawer menuDrawer) {
        if (toolbar == null || menuDrawer == null)
            return;
        toolbar.setNavigationIcon(R.drawable.ic_drawer_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDrawer.toggleMenu();
            }
        });
    }
}
