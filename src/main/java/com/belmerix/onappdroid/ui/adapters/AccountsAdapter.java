/*
 * Shows the signed-in accounts as a list of three kinds of row: a title header, one row per
 * account, and a final "add account" row. The constructor builds the row objects once into items.
 * Each ArrayAdapter hook is then handed to the row at that position, which inflates or reuses its
 * own view and says whether it can be tapped. Taps reach the hosting screen through
 * AccountsCallback. The caller routes list clicks to onClick, and sets the callback with
 * setCallback.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;

import java.util.ArrayList;
import java.util.List;

public class AccountsAdapter extends ArrayAdapter<OnAppAccount> {

    /**
     * Built only in the constructor, in the order header, accounts, add row. getCount and getView
     * read this list alone, so accounts added to the backing list later do not appear unless a new
     * adapter is made.
     */
    private ArrayList<ListItem> items = new ArrayList<ListItem>();
    /**
     * Stays null until setCallback runs, and every tap handler checks it, so taps made before then
     * are silently dropped.
     */
    private AccountsCallback callback;

    public AccountsAdapter(Context context, int layoutResourceId, List<OnAppAccount> objects) {
        super(context, layoutResourceId, objects);
        // The header takes position 0, which is why onClick skips that position.
        items.add(new HeaderItem(LayoutInflater.from(context), context.getResources().getString(R.string.accounts_title)));
        for (OnAppAccount a : objects) {
            items.add(new AccountItem(LayoutInflater.from(context), a));
        }
        // The add row always comes last, so with N accounts it sits at position N + 1.
        items.add(new AccountAddItem(LayoutInflater.from(context)));
    }

    public void setCallback(AccountsCallback callback) {
        this.callback = callback;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType can return, because the list keeps a separate
        // pool of recycled views per type and indexes it by that value.
        return 3;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row reuses convertView without checking its layout; this works because the list only
        // passes in a view recycled from a row of the same view type.
        return items.get(position).getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    /**
     * Position 0 is the header, which is not an AccountsListItem and would fail the cast, so only
     * positions 1 and up are forwarded.
     */
    public void onClick(int pos, View v) { if (pos > 0) ((AccountsListItem) items.get(pos)).onClick(v); }

    private class AccountItem implements AccountsListItem {

        private LayoutInflater inflater;
        private OnAppAccount account;

        public AccountItem(LayoutInflater inflater, OnAppAccount account) {
            this.inflater = inflater;
            this.account = account;
        }

        @Override
        public View getView(View convertView) {
            View v = convertView;
            if (v == null) {
                // Inflated without a parent; the list attaches the returned view itself.
                v = inflater.inflate(R.layout.account_list_item, null);
            }

            TextView t1 = (TextView) v.findViewById(R.id.account_host);
            TextView t2 = (TextView) v.findViewById(R.id.account_desc);
            Button more = (Button) v.findViewById(R.id.accounts_more);

            // The listener is set again on every bind so that it captures this row's account; a
            // recycled view's button would otherwise still act on the account it was last bound
            // to.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActionList list = new DialogActionList();
                    list.addAction(new DialogAction(getContext().getResources().getString(R.string.accounts_delete),
                            new DialogActionListener() {
                                @Override
                                public void onClick() {
                                    // The delete request goes to the callback, and nothing here
                                    // removes the row.
                                    if (callback != null) callback.onDeleteAccount(account);
                                }
                            }));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(account.getUsername());
                    // The dialog lists the action titles, and the tapped index is passed back to
                    // the action list, which runs the matching action.
                    builder.setItems(list.getActionTitles(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            list.onClick(which);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

            t1.setText(account.getUsername());
            // In a custom build the row shows the server's configured name; otherwise it shows the
            // raw server address.
            if (OnAppConfig.isCustom()) {
                t2.setText(account.getServerDetails().getName());
            } else {
                t2.setText(account.getServerAddress());
            }

            return v;
        }

        @Override
        public void onClick(View v) { if (callback != null) callback.onSelectAccount(account); }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    private class AccountAddItem implements AccountsListItem {

        private LayoutInflater inflater;

        public AccountAddItem(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getView(View convertView) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.account_add_item, null);
            }
            return v;
        }

        @Override
        public void onClick(View v) { if (callback != null) callback.onWantAddAccount(); }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }
    }

    /**
     * Adds a tap handler to ListItem so that onClick can forward a position to whichever row is
     * there.
     */
    private interface AccountsListItem extends ListItem {
        void onClick(View v);
    }

    public interface AccountsCallback {
        public void onSelectAccount(OnAppAccount acc);
        public void onDeleteAccount(OnAppAccount acc);
        public void onWantAddAccount();
    }

}
