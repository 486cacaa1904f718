/*
 * Shows a settings list built entirely by SettingsAdapter, with no loading step. Row taps are
 * handed to the adapter together with the tapped view, and the adapter calls onSelectCredits to
 * open the credits screen.
 */
package com.belmerix.onappdroid.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.ui.activities.CreditsActivity;
import com.belmerix.onappdroid.ui.adapters.SettingsAdapter;
import com.belmerix.onappdroid.util.ViewUtils;

public class SettingsFragment extends Fragment implements SettingsAdapter.SettingsCallback {

    public SettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Context context = getActivity();
        // Inflated against the container without attaching, so the container's layout params
        // apply.
        View layout = inflater.inflate(R.layout.progress_list_view, container, false);

        // Hides the progress bar, since nothing is loaded here.
        ViewUtils.setGone(layout.findViewById(R.id.progress_view), true);

        final SettingsAdapter adapter = new SettingsAdapter(context);
        adapter.setCallback(this);

        ListView listView = (ListView) layout.findViewById(R.id.progress_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header row is added here, so the position is passed through unchanged.
                adapter.onClick(position, view);
            }
        });

        //change top padding....
        int topListPaddingChange = context.getResources().getDimensionPixelOffset(R.dimen.list_header_top_padding);
        // Applies the same top-padding reduction as the other list screens; for example, 24px
        // minus 8px leaves 16px.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop() - topListPaddingChange, listView.getPaddingRight(), listView.getPaddingBottom());

        return layout;
    }

    @Override
    public void onSelectCredits() {
        // Opens the credits screen when the adapter reports that row was chosen.
        Intent intent = new Intent(getActivity(), CreditsActivity.class);
        startActivity(intent);
    }

}
