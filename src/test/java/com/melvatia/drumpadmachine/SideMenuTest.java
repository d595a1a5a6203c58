/*
 * Tests the side menu in MainActivity's drawer: each main menu row, stepping back out of submenus,
 * closing the drawer, the more-apps row and the link rows. It also covers the case where no
 * browser resolves a link and the case where the linked other app is installed. newProcess,
 * launch, openMenu, click and openInnerMenu are static helpers that other tests reuse. Rows are
 * picked by adapter position and checked through Host.started and through the menu fragment's menu
 * type. Each open goes through openMenu, which clicks the menu text and asserts that the drawer
 * opened before it returns the fragment.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.melvatia.drumpadmachine.kit.SoundEngine;
import com.melvatia.trapdrumpadmachine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The side menu: each main menu row, back and close, more apps, the links without a browser and
 * the other app.
 */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /** A new process for the app: the engine and preset a test before left go with the old one. */
    static void newProcess() throws Exception {
        // Only releases the engine if it is loaded, and then clears the static preset by
        // reflection, so the next launch loads both again.
        if (SoundEngine.isLoaded()) {
            SoundEngine.release();
        }
        Field preset = SoundEngine.class.getDeclaredField("preset");
        preset.setAccessible(true);
        preset.set(null, null);
    }

    static ActivityController<? extends Activity> start() throws Exception {
        newProcess();
        return Host.launch();
    }

    static MainActivity launch() throws Exception {
        return (MainActivity) start().get();
    }

    static void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches and fails if none does.
        found.get(0).performClick();
    }

    static MenuFragment openMenu(MainActivity main) {
        clickText(main, R.string.menu);
        // Runs frames so the drawer's opening animation finishes before it is checked.
        Host.frames(main);
        assertTrue(drawer(main).isDrawerOpen(Gravity.LEFT));
        return menu(main);
    }

    static MenuFragment menu(MainActivity main) {
        return (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.sideMenuList);
    }

    static DrawerLayout drawer(MainActivity main) {
        return (DrawerLayout) main.findViewById(R.id.drawer_layout);
    }

    static void click(MenuFragment menu, int row) {
        ListView list = (ListView) menu.getView().findViewById(R.id.list);
        // The child index is the adapter position minus the first visible position, because the
        // list only holds views for visible rows.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        Host.frames(menu.getActivity());
    }

    /** Picks a main menu row that opens an inner screen's menu and waits for that menu's list. */
    static ListView openInnerMenu(MainActivity main, int row) throws Exception {
        click(openMenu(main), row);
        InnerScreenActivity screen = Robolectric.buildActivity(InnerScreenActivity.class, Host.started(InnerScreenActivity.class)).setup().get();
        final MenuFragment menu = (MenuFragment) screen.getSupportFragmentManager().findFragmentById(R.id.menuContentParent);
        // The inner menu fills its adapter later, so the test waits for it before handing back the
        // list.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu.getAdapter() != null;
            }
        });
        return (ListView) menu.getView().findViewById(R.id.list);
    }

    @Test
    public void everyMainMenuRowDoesItsAction() throws Exception {
        MainActivity main = launch();
        // Pairs of {row, inner screen type}: row 0 opens type 1, row 2 type 5, row 4 type 7, and
        // row 8 type 3.
        int[] innerScreens = {0, 1, 2, 5, 4, 7, 8, 3};
        for (int i = 0; i < innerScreens.length; i += 2) {
            click(openMenu(main), innerScreens[i]);
            assertEquals(innerScreens[i + 1], Host.started(InnerScreenActivity.class).getByteExtra("type", (byte) -1));
            assertFalse(drawer(main).isDrawerOpen(Gravity.LEFT));
        }
        // Row 1 does not open an inner screen; it switches the drawer menu to the records list.
        click(openMenu(main), 1);
        assertEquals(MenuFragment.M_TYPE_RECORDS, menu(main).getMenuType());
        main.onBackPressed();
        Host.frames(main);
        // After going back to the main menu, row 3 shows a view that has a menu header, and back
        // removes it.
        click(menu(main), 3);
        assertNotNull(main.findViewById(R.id.text_menu_header));
        main.onBackPressed();
        assertNull(main.findViewById(R.id.text_menu_header));
        // Pairs of {row, URL that row opens for viewing}.
        String[] links = {"6", "https://www.facebook.com/example.page", "7", "http://vk.com/example.page",
                "10", "market://details?id=com.melvatia.drumpadmachine"};
        for (int i = 0; i < links.length; i += 2) {
            click(openMenu(main), Integer.parseInt(links[i]));
            assertEquals(links[i + 1], Host.started(Intent.ACTION_VIEW).getDataString());
        }
        click(openMenu(main), 9);
        // Row 9 sends mail through a chooser, so the test reads the send intent the chooser wraps.
        Intent mail = Host.started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void backStepsOutOfASubMenuClosingResetsTheMenuAndMoreAppsOpensTheStorePage() throws Exception {
        MainActivity main = launch();
        click(openMenu(main), 5);
        assertEquals(MenuFragment.M_TYPE_MORE_APPS, menu(main).getMenuType());
        main.onBackPressed();
        Host.frames(main);
        assertEquals(MenuFragment.M_TYPE_MAIN, menu(main).getMenuType());
        // The first back only leaves the submenu; the drawer stays open until the second back.
        assertTrue(drawer(main).isDrawerOpen(Gravity.LEFT));
        main.onBackPressed();
        Host.frames(main);
        assertFalse(drawer(main).isDrawerOpen(Gravity.LEFT));
        click(openMenu(main), 5);
        drawer(main).closeDrawers();
        Host.frames(main);
        assertEquals(MenuFragment.M_TYPE_MAIN, menu(main).getMenuType());
        // Closing the drawer by hand also resets the menu to the main list of 11 rows.
        assertEquals(11, ((ListView) menu(main).getView().findViewById(R.id.list)).getAdapter().getCount());
        click(openMenu(main), 5);
        click(menu(main), 0);
        assertEquals("market://details?id=com.melvatia.drumpadmachine", Host.started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void withoutABrowserLinksShowADialogAndAnInstalledOtherAppIsLaunched() throws Exception {
        MainActivity main = launch();
        // With activity checking on, an intent that no activity resolves cannot start, which here
        // stands for a device without a browser.
        shadowOf(main.getApplication()).checkActivities(true);
        int[] rows = {6, 7, 10};
        int[] messages = {R.string.please_install_web_browser_or_facebook_app, R.string.please_install_web_browser_or_vk_app,
                R.string.please_install_web_browser};
        for (int i = 0; i < rows.length; i++) {
            click(openMenu(main), rows[i]);
            assertEquals(main.getString(messages[i]), Host.started(PopupMessage.class).getStringExtra("message"));
        }
        // Once a package with a launcher activity is installed, row 10 opens that app's launcher
        // instead of its store page.
        String other = "com.melvatia.drumpadmachine";
        PackageInfo info = new PackageInfo();
        info.packageName = other;
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(other, other + ".MainActivity");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        click(openMenu(main), 10);
        assertEquals(launcher, shadowOf(main).getNextStartedActivity().getComponent());
    }
}
