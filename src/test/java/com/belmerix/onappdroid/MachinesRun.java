package com.belmerix.onappdroid;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the machine tests: the list from the drawer, row menus, dialogs, detail tabs. */
public abstract class MachinesRun extends AppRun {

    /** Signs in, opens the drawer and its machines entry, and waits for the list. */
    protected DrawerActivity openMachines() throws Exception {
        signedIn(PASSWORD);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ListView entries = drawer.findViewById(R.id.drawer_list);
        entries.performItemClick(null, 1, 1);
        waitUntil(() -> machines(drawer) != null && list(machines(drawer)).getVisibility() == View.VISIBLE
                && list(machines(drawer)).getAdapter() != null);
        return drawer;
    }

    protected static VirtualMachinesFragment machines(DrawerActivity drawer) {
        Fragment f = drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
        return f instanceof VirtualMachinesFragment ? (VirtualMachinesFragment) f : null;
    }

    protected static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.progress_list_view);
    }

    /** The texts of each row of the list, joined by " | ". */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(adapter.getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    protected static int row(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        fail("no row with " + text + " in " + rows);
        return -1;
    }

    /** Presses the "more" button of the machine's row; returns the dialog shown, if any. */
    protected static AlertDialog rowMenu(ListView list, String label) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int position = row(list, label);
        list.getAdapter().getView(position, null, list).findViewById(R.id.virtual_machine_more).performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown == before ? null : shown;
    }

    protected static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    protected void choose(AlertDialog dialog, int title) {
        int index = items(dialog).indexOf(app.getString(title));
        assertTrue(app.getString(title) + " not in " + items(dialog), index >= 0);
        shadowOf(dialog).clickOnItem(index);
    }

    protected static String title(AlertDialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        return title == null ? null : title.toString();
    }

    /** Waits until the latest dialog is titled so (the result dialog of an action). */
    protected AlertDialog awaitDialog(int title) throws Exception {
        String expected = app.getString(title);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Taps the machine's row in the list and opens the detail screen it starts. */
    protected VirtualMachinesDetailActivity openDetail(DrawerActivity drawer, String label) {
        ListView list = list(machines(drawer));
        int position = row(list, label);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return next(drawer, VirtualMachinesDetailActivity.class);
    }

    protected static List<String> tabs(VirtualMachinesDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** Shows the tab of that title and waits until its list is filled. */
    protected Fragment tab(VirtualMachinesDetailActivity detail, int title) throws Exception {
        int index = tabs(detail).indexOf(app.getString(title));
        assertTrue(app.getString(title) + " not in " + tabs(detail), index >= 0);
        ViewPager pager = detail.findViewById(R.id.viewpager);
        pager.setCurrentItem(index, false);
        String tag = "android:switcher:" + R.id.viewpager + ":" + index;
        waitUntil(() -> {
            Fragment f = detail.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && list(f).getVisibility() == View.VISIBLE
                    && list(f).getAdapter() != null;
        });
        return detail.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Takes the permissions from the user; call it before the app loads the user. */
    protected void withdraw(String... permissions) {
        server.getState().getUser().permissions.removeAll(Arrays.asList(permissions));
    }
}
