package com.belmerix.onappdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belmerix.onappdroid.ui.activities.DrawerActivity;
import com.belmerix.onappdroid.ui.fragments.VirtualMachinesFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.StubState;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the user does on the screens of the machines, load balancers and logs: taps, menus, forms, dialogs. */
public abstract class Screens extends AppRun {
    protected DrawerActivity drawer;

    /** Signs in, opens the drawer and its entry at the position, and waits until its list holds rows. */
    protected <F extends Fragment> F openEntry(int position, final Class<F> type, int rows) throws Exception {
        signedIn(PASSWORD);
        drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        ((ListView) drawer.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        waitUntil(() -> type.isInstance(drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content)));
        F fragment = type.cast(drawer.getSupportFragmentManager().findFragmentById(R.id.drawer_content));
        waitForRows(list(fragment), rows);
        return fragment;
    }

    /** The drawer's machines list, loaded. */
    protected ListView machines() throws Exception {
        return list(openEntry(1, VirtualMachinesFragment.class, 4));
    }

    protected static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.progress_list_view);
    }

    /** Waits until the list shows that many rows below its heading (if it has one). */
    protected void waitForRows(final ListView list, final int rows) throws Exception {
        waitUntil(() -> list.getAdapter() != null && list.isShown() && list.getChildCount() > 0
                && list.getAdapter().getCount() - list.getHeaderViewsCount() == rows);
    }

    /** The texts of the list's rows below its heading, one string a row, as its adapter draws them. */
    protected static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                out.append(out.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
            }
        }
        return out.toString();
    }

    /** The laid-out row whose texts contain the given text. */
    protected static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        fail("no row with " + text + " in " + rows(list));
        return null;
    }

    protected static void tap(ListView list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Opens the row's menu with its button and returns the action titles it offers. */
    protected List<String> rowMenu(ListView list, String text) {
        row(list, text).findViewById(R.id.virtual_machine_more).performClick();
        List<String> titles = new ArrayList<>();
        for (CharSequence title : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            titles.add(title.toString());
        }
        return titles;
    }

    protected void choose(List<String> menu, int title) {
        int index = menu.indexOf(app.getString(title));
        if (index < 0) {
            fail(app.getString(title) + " not in " + menu);
        }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    protected static void menu(Activity activity, int title) {
        MenuBuilder menu = (MenuBuilder) shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        fail(activity.getString(title) + " not in the menu");
    }

    /** Types the query into the search field of the activity's menu. */
    protected static void search(Activity activity, String query) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                ((SearchView) menu.getItem(i).getActionView()).setQuery(query, false);
                return;
            }
        }
        fail("no search in the menu");
    }

    /** Waits for the showing dialog with that title and returns it. */
    protected AlertDialog dialog(final int title) throws Exception {
        waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && app.getString(title).equals(shadowOf(d).getTitle().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Answers the dialog with that title with its positive button. */
    protected void confirm(int title) throws Exception {
        dialog(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        final View form = activity.findViewById(id);
        waitUntil(() -> form.getVisibility() == View.VISIBLE);
        return form;
    }

    protected StubState.Machine machine(String label) {
        for (StubState.Machine m : server.getState().getMachines()) {
            if (label.equals(m.label)) {
                return m;
            }
        }
        return null;
    }
}
