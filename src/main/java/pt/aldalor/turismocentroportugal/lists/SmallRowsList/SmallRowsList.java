/*
 * Lists the titles of the stored info items for one theme and refreshes them from the back office.
 * The items list and the adapter's titles are rebuilt together on every reload, so a clicked
 * position picks the matching item. That item is then turned into DetailFragment arguments, which
 * a subclass can extend.
 */
package pt.aldalor.turismocentroportugal.lists.SmallRowsList;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * One title per stored info item of the INFO_THEME theme, synced with the back office when
 * online. A row opens DetailFragment.
 */
public class SmallRowsList extends ListFragment {

    /**
     * The theme exactly as passed in; it is used for the database query, the sync and the detail
     * arguments.
     */
    private String theme;
    /**
     * Kept in the same order as the adapter's titles, so a row position indexes both.
     */
    private List<ItemInfo> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.small_rows_list, container, false);
        // Requires the INFO_THEME argument; a missing one makes the replace call below fail.
        theme = getArguments().getString("INFO_THEME");
        // Line breaks are turned into spaces only for the bar title; the query and the sync still
        // use the raw theme.
        Utils.navigationBar(v, theme.replace("\n", " "), getActivity());
        reload();

        if (Utils.isOnline(getActivity())) {
            // Only the first page of records is requested here.
            App.getInstance().getBO().getUpdatesAndDeletesInfo("false", theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (!isAdded()) return;
                    // Only the literal reply "error" shows the dialog; any other reply, null
                    // included, reloads from the database.
                    if (response != null && response.equals("error")) {
                        Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
                    } else {
                        reload();
                    }
                }
            });
        }
        return v;
    }

    /**
     * If the query throws, items keeps its previous list and the titles are rebuilt from it, so
     * the screen shows the last good data.
     */
    private void reload() {
        try {
            items = BDHelper.getHelper().getInfo(theme);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        List<String> titles = new ArrayList<>();
        for (ItemInfo item : items) titles.add(item.getTitle());
        // A new adapter is set on every reload instead of changing the old one, so the list always
        // matches the items just read.
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.row_small, R.id.title, titles));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the detail through the hosting MainActivity, so this fragment works only inside
        // that activity.
        DetailFragment detail = new DetailFragment();
        detail.setArguments(getDetailArguments(items.get(position)));
        ((MainActivity) getActivity()).performTransaction(detail);
    }

    /** The DetailFragment arguments for a row; a subclass may add more (e.g. "ComoChegar"). */
    protected Bundle getDetailArguments(ItemInfo item) {
        // Copies the item's fields into the Bundle as they are, null values included; the theme
        // comes from this list rather than from the item.
        Bundle b = new Bundle();
        b.putString("id", item.getId());
        b.putString("title", item.getTitle());
        b.putString("description", item.getDescription());
        b.putString("url", item.getUrl());
        b.putString("imageLink", item.getImageLink());
        b.putString("thumbnail", item.getThumbnail());
        b.putString("theme", theme);
        b.putString("option_1", item.getOption_1());
        b.putString("option_2", item.getOption_2());
        b.putString("option_3", item.getOption_3());
        b.putString("option_4", item.getOption_4());
        return b;
    }
}
