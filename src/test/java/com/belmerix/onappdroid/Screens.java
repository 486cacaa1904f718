package com.belmerix.onappdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.activities.VirtualMachinesDetailActivity;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;
import stubs.StubState;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the user does on the app's screens: the drawer, lists and their rows, menus, dialogs, tabs, forms. */
public abstract class Screens extends AppRun {
    /**
     * This stays null until openDrawer() runs.
     */
    protected DrawerActivity drawer;

    /** Signs in with the password, as stored, and opens the drawer. */
    protected void openDrawer(String password) {
        signedIn(password);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
    }

    /**
     * This may be null or the previous fragment while an entry loads; callers wait for the type
     * they expect.
     */
    protected Fragment content() {
        return drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content);
    }

    /** Starts the stand-in again on its port and presses the retry of the screen that failed. */
    protected void retry(View root, int port) throws Exception {
        // The same port, user and password, so the signed-in account reaches the new server.
        server = new StubServer(port, USER, PASSWORD);
        server.start();
        // Pressed only after the server is up; otherwise the retry would fail again.
        root.findViewById(R.id.progress_failed_retry).performClick();
    }

    /** Taps the drawer's entry at the position. */
    protected void openEntry(int position) {
        tap((ListView) drawer.findViewById(R.id.drawer_list), position);
        // Runs the work the tap posted to the main looper, such as the fragment change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in, opens the drawer and its entry at the position, and waits until its list holds rows. */
    protected <F extends Fragment> F openList(int position, final Class<F> type, int rows) throws Exception {
        openDrawer(PASSWORD);
        openEntry(position);
        // The content may still be the previous fragment just after the tap.
        waitUntil(() -> type.isInstance(content()));
        waitForRows(list(content()), rows);
        return type.cast(content());
    }

    /** The drawer's machines list, loaded. */
    protected ListView machines() throws Exception {
        return list(openList(1, VirtualMachinesFragment.class, 4));
    }

    protected static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.progress_list_view);
    }

    /** Waits until the list shows that many rows below its heading (if it has one). */
    protected void waitForRows(final ListView list, final int rows) throws Exception {
        // getChildCount() > 0 means rows have been laid out; heading views do not count as rows.
        waitUntil(() -> list.getAdapter() != null && list.isShown() && list.getChildCount() > 0
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows);
    }

    /** The texts of the list's rows below its heading, one string a row, as its adapter draws them. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        // The adapter null check sits in the loop condition, so a list without an adapter gives an
        // empty result.
        for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows are drawn through the adapter, so rows off screen are included too.
            out.add(texts(row(list, i)));
        }
        return out;
    }

    /** The view's non-empty texts, joined by " | ". */
    protected static String texts(View view) {
        // A TextView, buttons included, gives its own text and is not looked into further.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // The separator goes only before a non-empty text once something is written:
                // "web", "", "More" gives "web | More".
                out.append(out.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    /** The adapter position of the first row below the heading whose texts contain the text. */
    protected static int position(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // The position counts the heading rows, so it can be passed straight to row() and
                // tap().
                return list.getHeaderViewsCount() + i;
            }
        }
        // fail() throws; the -1 is only there so the method compiles.
        fail("no row with " + text + " in " + rows);
        return -1;
    }

    /** The row view the list's adapter gives for a position. */
    protected static View row(ListView list, int position) {
        // No view is passed for reuse, so the adapter binds a view for this position alone.
        return list.getAdapter().getView(position, null, list);
    }

    protected static String text(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Taps a row as the list reports it to its OnItemClickListener; returns the dialog showing then. */
    protected static AlertDialog tap(ListView list, int position) {
        // The listener gets the same view, position and id a real tap gives it.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        return alert();
    }

    /** Presses the "more" button of the row with the text; returns the dialog it shows, or null. */
    protected static AlertDialog rowMenu(ListView list, String text) {
        // A dialog already showing would otherwise be taken for the menu; null means the press
        // showed nothing new.
        AlertDialog before = alert();
        row(list, position(list, text)).findViewById(R.id.virtual_machine_more).performClick();
        AlertDialog shown = alert();
        return shown == before ? null : shown;
    }

    /** Taps the machine's row in the list and opens the detail screen it starts. */
    protected VirtualMachinesDetailActivity openDetail(ListView list, String label) {
        tap(list, position(list, label));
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
        if (index < 0) {
            fail(app.getString(title) + " not in " + tabs(detail));
        }
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        // This is the tag a FragmentPagerAdapter gives the page at index when the item id is the
        // position; the lookup relies on that.
        String tag = "android:switcher:" + R.id.viewpager + ":" + index;
        waitUntil(() -> {
            Fragment f = detail.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && list(f).getVisibility() == View.VISIBLE
                    && list(f).getAdapter() != null;
        });
        return detail.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The showing alert dialog that is not a progress dialog, or null. */
    protected static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is left out here. Only the latest dialog is
        // looked at, so one behind it is never found.
        return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                ? (AlertDialog) dialog : null;
    }

    /** Waits for the showing dialog with that title and returns it. */
    protected AlertDialog dialog(final int title) throws Exception {
        // The wait is on the title, because a progress dialog or an earlier alert may show first.
        waitUntil(() -> alert() != null && app.getString(title).equals(title(alert())));
        return alert();
    }

    protected static String title(AlertDialog dialog) {
        CharSequence title = shadowOf(dialog).getTitle();
        return title == null ? null : title.toString();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /** Chooses the item of that title in the dialog's list. */
    protected void choose(AlertDialog dialog, int title) {
        int index = items(dialog).indexOf(app.getString(title));
        if (index < 0) {
            fail(app.getString(title) + " not in " + items(dialog));
        }
        // The index follows the same order as items().
        shadowOf(dialog).clickOnItem(index);
    }

    /** Answers the dialog with its positive button. */
    protected static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Chooses the item of that title in the activity's options menu. */
    protected static void menu(Activity activity, int title) {
        // This is cast to MenuBuilder for performItemAction; titles are compared with the resource
        // strings.
        MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        fail(activity.getString(title) + " not in the menu");
    }

    /** Opens the search of the activity's menu, if it is not open, and types the query into it. */
    protected static void search(Activity activity, String query) {
        MenuItem item = searchItem(activity);
        // The query is not submitted; the list filters as the text changes.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
    }

    /** Closes the search of the activity's menu, as its back arrow does. */
    protected static void closeSearch(Activity activity) {
        searchItem(activity).collapseActionView();
    }

    private static MenuItem searchItem(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                return menu.getItem(i);
            }
        }
        // fail() throws; the null return is only there so the method compiles.
        fail("no search in the menu");
        return null;
    }

    /** A number field of a form: the text and the seek bar of the included field. */
    protected static EditText number(View form, int field) {
        return (EditText) form.findViewById(field).findViewById(R.id.seekbar_text);
    }

    protected static SeekBar bar(View form, int field) {
        return (SeekBar) form.findViewById(field).findViewById(R.id.field_seekbar);
    }

    /** Types into a number field and presses done, as the keyboard does. */
    protected static void type(View form, int field, String value) {
        EditText text = number(form, field);
        text.setText(value);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Waits until the activity's form (by id) has loaded and shows. */
    protected View form(Activity activity, int id) throws Exception {
        // The view is looked up once; only its visibility is awaited.
        final View form = activity.findViewById(id);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);
        return form;
    }

    /**
     * Confirms the action, then reloads the list once the stand-in has logged it, before the app
     * handles its answer; that answer then comes while the reload runs.
     */
    protected void confirmThenReload(AlertDialog confirm) throws Exception {
        StubState state = server.getState();
        int logged = state.getTransactions().size();
        synchronized (state) { // the stand-in answers nothing while the confirm goes through
            confirm(confirm);
            // Runs the confirm's posted work while the lock is held, so the request goes out
            // before any answer can come.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This polls every 20 ms for up to 15 s; the reload happens after that even if nothing was
        // logged.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // The transaction list is read under the same lock the server is held with.
            synchronized (state) {
                if (state.getTransactions().size() > logged) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        menu(drawer, R.string.reload);
    }

    protected StubState.Machine machine(String label) {
        for (StubState.Machine m : server.getState().getMachines()) {
            if (label.equals(m.label)) {
                return m;
            }
        }
        // Returns null when no machine has that label.
        return null;
    }

    /** Takes the permissions from the user; call it before the app loads the user. */
    protected void withdraw(String... permissions) {
        // Names the user does not hold are ignored.
        server.getState().getUser().permissions.removeAll(Arrays.asList(permissions));
    }
}
