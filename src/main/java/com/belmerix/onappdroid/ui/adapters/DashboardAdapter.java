/*
 * Builds the dashboard list: a "logged in" header, a profile row, and, when any figures exist, a
 * second header followed by one row per available resource statistic. Rows are ListItem objects
 * made once in the constructor, and every BaseAdapter hook passes straight to the row at that
 * position. No row is enabled, so the list is display only. The profile row loads its avatar
 * through one Picasso instance shared by the whole class. The two statistic row kinds share a
 * layout and draw their values into a StatDonutView.
 */
package com.belmerix.onappdroid.ui.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belmerix.onappdroid.OnAppConfig;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.auth.OnAppAccount;
import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.listitem.HeaderItem;
import com.belmerix.onappdroid.ui.adapters.listitem.ListItem;
import com.belmerix.onappdroid.ui.views.StatDonutView;
import com.belmerix.onappdroid.util.MD5Util;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DashboardAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Static, so it is shared by every adapter instance and built lazily the first time a profile
     * row is drawn.
     */
    private static Picasso picasso;
    private Context mContext;
    private OnAppDashboardStats.OnAppStat[] mStats;
    private ArrayList<ListItem> items;
    private OnAppProfile.OnAppUser user;
    private OnAppAccount account;

    public DashboardAdapter(Context context, OnAppDashboardStats.OnAppStat[] stats, OnAppProfile.OnAppUser user, OnAppAccount account) {
        mContext = context;
        mStats = stats;
        this.user = user;
        this.account = account;
        items = new ArrayList<ListItem>();
        items.add(new HeaderItem(LayoutInflater.from(context), mContext.getResources().getString(R.string.dashboard_logged_in)));
        items.add(new DashboardProfileItem(mContext, LayoutInflater.from(context), account, user));
        // The stats array must hold at least four entries, in the fixed order CPU, memory,
        // storage, IO. When all four are null, the second header is left out too, and the list has
        // just two rows.
        boolean available = !(stats[0] == null && stats[1] == null && stats[2] == null && stats[3] == null);
        if (available) {
            items.add(new HeaderItem(LayoutInflater.from(context), mContext.getResources().getString(R.string.dashboard_list_title)));

            // Each null entry simply leaves out its row. For example, stats with only memory and
            // IO present give the rows header, profile, header, memory, IO.
            if (stats[0] != null) items.add(new DashboardStatsItem(mContext, LayoutInflater.from(context), stats[0], mContext.getResources().getString(R.string.dashboard_cpu)));
            if (stats[1] != null) items.add(new DashboardStatsItem(mContext, LayoutInflater.from(context), stats[1], mContext.getResources().getString(R.string.dashboard_memory)));
            if (stats[2] != null) items.add(new DashboardStatsItem(mContext, LayoutInflater.from(context), stats[2], mContext.getResources().getString(R.string.dashboard_storage)));
            // Index 3 is cast to the IO subtype, so whatever fills the array must put an
            // OnAppIOStat there.
            if (stats[3] != null) items.add(new DashboardStatsIOItem(mContext, LayoutInflater.from(context), (OnAppDashboardStats.OnAppIOStat) stats[3], mContext.getResources().getString(R.string.dashboard_io)));
        }
    }

    @Override
    public int getViewTypeCount() {
        // The rows use types 1 to 3 here and the headers use their own type; the list needs the
        // count to cover all of them so it can keep recycled views apart.
        return 4;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return items.get(position).getView(convertView);
    }

    @Override
    public boolean isEnabled(int position) {
        return items.get(position).isEnabled();
    }

    private class DashboardProfileItem implements ListItem {

        private String statName;
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppProfile.OnAppUser user;
        private OnAppAccount account;

        public DashboardProfileItem(Context ctx, LayoutInflater inflater, OnAppAccount account, OnAppProfile.OnAppUser user) {
            this.mContext = ctx;
            this.inflater = inflater;
            this.user = user;
            this.account = account;
        }

        @Override
        public View getView(View convertView) {
            View v = convertView;
            if (v == null) {
                // Inflated without a parent; the list attaches the returned view when it places
                // the row.
                v = inflater.inflate(R.layout.dashboard_profile_list_item, null);
            }

            ImageView img = (ImageView) v.findViewById(R.id.profile_avatar);
            TextView server = (TextView) v.findViewById(R.id.profile_server);
            TextView name = (TextView) v.findViewById(R.id.profile_name);
            TextView details = (TextView) v.findViewById(R.id.profile_details);

            // One Picasso instance, with its disk cache in the app cache directory, serves every
            // bind of this row, since each instance runs its own threads.
            if (picasso == null) {
                File cacheDirectory = mContext.getCacheDir();
                Picasso.Builder builder = new Picasso.Builder(mContext);
                builder.downloader(new OkHttpDownloader(cacheDirectory));
                picasso = builder.build();
            }
            // The Gravatar address uses the MD5 hex of the user's email at 100 pixels, and asks
            // for a generated identicon when no avatar exists. The placeholder shows while loading
            // and also replaces a failed load.
            picasso.load(String.format("http://www.gravatar.com/avatar/%s.jpg?s=100&d=identicon", MD5Util.md5Hex(user.getEmail())))
                 .placeholder(R.drawable.user_placeholder)
                 .error(R.drawable.user_placeholder).into(img);
            server.setText(account.getServerAddress());
            // The later branch decides the final text: the configured server name in a custom
            // build, otherwise the server address.
            if (OnAppConfig.isCustom()) {
                server.setText(account.getServerDetails().getName());
            } else {
                server.setText(account.getServerAddress());
            }
            // First and last name are joined with one space.
            name.setText(user.getFirstName() + " " + user.getLastName());
            details.setText(user.getEmail());

            return v;
        }

        @Override
        public int getViewType() {
            return 1;
        }

        @Override
        public boolean isEnabled() {
            // The profile row is not enabled, so it cannot be tapped or selected.
            return false;
        }
    }

    private class DashboardStatsItem implements ListItem {

        private String statName;
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppDashboardStats.OnAppStat stat;

        public DashboardStatsItem(Context ctx, LayoutInflater inflater, OnAppDashboardStats.OnAppStat stat, String statName) {
            this.mContext = ctx;
            this.inflater = inflater;
            this.stat = stat;
            this.statName = statName;
        }

        @Override
        public View getView(View convertView) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.dashboard_stat_list_item, null);
            }

            StatDonutView donut = (StatDonutView) v.findViewById(R.id.dash_stat_donut);
            TextView title = (TextView) v.findViewById(R.id.dash_item_title);
            TextView statsText = (TextView) v.findViewById(R.id.dash_item_stat);

            // The else branch draws a row whose statistic is missing as N/A with an "unavailable"
            // line, instead of reading a null stat.
            if (stat != null) {
                // A negative percentage shows as unavailable, so a recycled view does not keep the
                // previous row's percentage and text.
                if (stat.getPercentageUsed() >= 0) {
                    donut.setPercentage(stat.getPercentageUsed());
                    donut.setPercentageText(stat.getDisplayPercentage() + "%");
                } else {
                    donut.setPercentage(0);
                    donut.setPercentageText("N/A");
                }

                // The red limit color is set back for a row under 100 percent, since the view may be
                // a recycled one.
                if (stat.getPercentageUsed() >= 100) {
                    donut.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_redlimit));
                } else {
                    donut.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_active));
                }

                title.setText(statName);
                // With a known percentage the line reads bold usage, the "used" label, bold total,
                // then the "total" label. With a negative percentage only the bold total and its
                // label are shown, matching the N/A on the donut.
                statsText.setText(stat.getPercentageUsed() >= 0 ? Html.fromHtml(String.format("<b>%s</b> %s, <b>%s</b> %s", stat.getUsage(), mContext.getResources().getString(R.string.dashboard_used), stat.getTotal(), mContext.getResources().getString(R.string.dashboard_total))) : Html.fromHtml(String.format("<b>%s</b> %s", stat.getTotal(), mContext.getResources().getString(R.string.dashboard_total))));
            } else {
                donut.setPercentage(0);
                donut.setPercentageText("N/A");
                title.setText(statName);
                statsText.setText(Html.fromHtml(String.format("%s Unavailable", mContext.getResources().getString(R.string.dashboard_used))));
            }

            return v;
        }

        @Override
        public int getViewType() {
            return 2;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }

    private class DashboardStatsIOItem implements ListItem {

        private String statName;
        private Context mContext;
        private LayoutInflater inflater;
        private OnAppDashboardStats.OnAppIOStat stat;

        public DashboardStatsIOItem(Context ctx, LayoutInflater inflater, OnAppDashboardStats.OnAppIOStat stat, String statName) {
            this.mContext = ctx;
            this.inflater = inflater;
            this.stat = stat;
            this.statName = statName;
        }

        @Override
        public View getView(View convertView) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.dashboard_stat_list_item, null);
            }

            StatDonutView donut = (StatDonutView) v.findViewById(R.id.dash_stat_donut);
            TextView title = (TextView) v.findViewById(R.id.dash_item_title);
            TextView statsText = (TextView) v.findViewById(R.id.dash_item_stat);

            // The IO row has no fallback for a negative percentage, so a recycled view keeps
            // whatever percentage it last held.
            if (stat.getPercentageUsed() >= 0) {
                donut.setPercentage(stat.getPercentageUsed());
                donut.setPercentageText(stat.getDisplayPercentage() + "%");
            }

            if (stat.getPercentageUsed() >= 100) {
                donut.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_redlimit));
            }

            title.setText(statName);
            // These colors are set after the limit check, so the donut ends with the read color on
            // the active part and the write color on the inactive part. The centre label is then
            // cleared, leaving the split to show through color alone.
            donut.setActiveColor(mContext.getResources().getColor(R.color.dash_pie_iops_read));
            donut.setInactiveColor(mContext.getResources().getColor(R.color.dash_pie_iops_write));
            donut.setPercentageText("");
            // The line shows bold written amount with the "in" label, then bold read amount with
            // the "out" label. A negative percentage leaves only the read amount.
            statsText.setText(stat.getPercentageUsed() >= 0 ? Html.fromHtml(String.format("<b>%s</b> %s, <b>%s</b> %s", stat.getWritten(), mContext.getResources().getString(R.string.dashboard_io_in), stat.getRead(), mContext.getResources().getString(R.string.dashboard_io_out))) : Html.fromHtml(String.format("<b>%s</b> %s", stat.getRead(), mContext.getResources().getString(R.string.dashboard_io_out))));

            return v;
        }

        @Override
        public int getViewType() {
            return 3;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }
    }

}
