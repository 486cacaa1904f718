/*
 * Shows one load balancer as a list row and offers power actions for it. getView reads the
 * balancer's cluster and fills the name, cluster type and status image. It also wires the row's
 * button, which shows a message for a locked or unbuilt balancer and otherwise opens the menu from
 * buildAlertDialog. The menu's entries depend on the balancer's boot state and the user's power
 * permission. A chosen entry calls back to the listener set with setListener, and does nothing
 * while no listener is set.
 */
package com.belmerix.onappdroid.ui.adapters.listitem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppPermissionRequest;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.ui.adapters.LoadBalancersAdapter;
import com.belmerix.onappdroid.util.DialogAction;
import com.belmerix.onappdroid.util.DialogActionList;
import com.belmerix.onappdroid.util.DialogActionListener;
import com.belmerix.onappdroid.util.GenericDialog;

public class LoadBalancersItem implements ListItem {
    private Context context;

    private boolean enabled;
    private LayoutInflater inflater;
    private OnAppLoadBalancers balancer;
    private OnAppProfile.OnAppUser user;

    private LoadBalancersAdapter.LoadBalancersListener listener;

    /**
     * The inflater is taken from ctx once, and the row starts out enabled until setEnabled changes
     * it.
     */
    public LoadBalancersItem(Context ctx, OnAppProfile.OnAppUser aUser, OnAppLoadBalancers balan) {
        context = ctx;
        user = aUser;
        inflater = LayoutInflater.from(ctx);
        balancer = balan;
        enabled = true;
    }

    /**
     * The listener may stay unset, because every menu action checks it for null before calling it.
     */
    public void setListener(LoadBalancersAdapter.LoadBalancersListener l) {
        listener = l;
    }

    public void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    @Override
    public View getView(View v) {
        if (v == null) {
            v = inflater.inflate(R.layout.virtual_machines_list_item, null);
        }

        // The cluster is read again on each bind and made final, so the click handler below sees
        // the balancer as it was when this row was last bound.
        final OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();

        ImageView statusImage = (ImageView) v.findViewById(R.id.virtual_machine_status);
        TextView title = (TextView) v.findViewById(R.id.virtual_machine_title);
        TextView desc = (TextView) v.findViewById(R.id.virtual_machine_hostname);
        Button open = (Button) v.findViewById(R.id.virtual_machine_more);
        final Context ctx = context;

        // A new handler is set on each bind and replaces the one a recycled button carried, so a
        // reused view never opens another row's menu.
        open.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The lock check comes first, so a balancer that is both locked and unbuilt shows
                // only the locked_lb message.
                if (cluster.getLoadBalancer().isLocked()) {
                    String name = cluster.getName();
                    GenericDialog.showDialog(ctx, name,
                            ctx.getResources().getString(R.string.locked_lb),
                            ctx.getResources().getString(R.string.okay));
                } else if (!cluster.getLoadBalancer().isBuilt()) {
                    String name = cluster.getName();
                    GenericDialog.showDialog(ctx, name,
                            ctx.getResources().getString(R.string.not_built_lb),
                            ctx.getResources().getString(R.string.okay));
                } else {
                    // The menu is built anew on every click, so its entries follow the current
                    // boot state and permissions.
                    AlertDialog vmMenu = buildAlertDialog();
                    vmMenu.show();
                }
            }
        });

        // Draw the correct status image
        statusImage.setImageDrawable(LoadBalancersAdapter.getBalancerImage(context, cluster));
        title.setText(cluster.getName());
        desc.setText(cluster.getClusterType());

        return v;
    }

    /**
     * Titles and actions go into one DialogActionList in the same order, and the position the
     * dialog reports is handed straight back to that list.
     */
    public AlertDialog buildAlertDialog() {
        // Define the list
        final DialogActionList list = new DialogActionList();
        final OnAppLoadBalancers.OnAppLoadBalancer cluster = balancer.getLoadBalancingCluster();
        // Define the actions
        if (cluster.getLoadBalancer().isBooted() && user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
            list.addAction(new DialogAction(context.getResources().getString(R.string.reboot_lb), new DialogActionListener() {
                @Override
                public void onClick() {
                    // Call back to carry out the reboot
                    if (listener != null) {
                        listener.rebootLoadBalancer(cluster);
                    }
                }
            }));
            list.addAction(new DialogAction(context.getResources().getString(R.string.shutdown_lb), new DialogActionListener() {
                @Override
                public void onClick() {
                    // Call back to carry out the shutdown
                    if (listener != null) {
                        listener.shutdownLoadBalancer(cluster);
                    }
                }
            }));
        } else {
            if (user.hasPermission(OnAppPermissionRequest.POWER_VIRTUAL_MACHINES)) {
                list.addAction(new DialogAction(context.getResources().getString(R.string.startup_lb), new DialogActionListener() {
                    @Override
                    public void onClick() {
                        // Call back to carry out the startup
                        if (listener != null) {
                            listener.startupLoadBalancer(cluster);
                        }
                    }
                }));
            }
        }

        // The menu is titled with the cluster name, the same text the row shows.
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(cluster.getName());
        b.setItems(list.getActionTitles(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        list.onClick(which);
                    }
                });

        // The dialog is created even when no entries were added.
        return b.create();
    }

    @Override
    public boolean isEnabled() {
        // This reports the flag set by setEnabled, which is true by default.
        return enabled;
    }

    @Override
    public int getViewType() {
        // Shares view type 1 with both virtual machine item classes; the detail adapter that shows
        // it beside IP rows gives those a type of their own.
        return 1;
    }
}
