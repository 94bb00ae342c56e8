/*
 * Shows the stored agenda and refreshes it from the back office. Each reload replaces the items
 * list and notifies the single adapter, whose rows index that list by position. A row click opens
 * the item's notification screen by id. A row's button writes the item to the device calendar and
 * saves the returned event id, which disables the button on later binds.
 */
package pt.aldalor.turismocentroportugal.lists;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.notifications.activities.CalendarNotification;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * The stored agenda in date and time order, synced with the back office when online. A row opens
 * CalendarNotification; its button adds the item to the device calendar.
 */
public class AgendaList extends ListFragment {

    /**
     * Replaced, not cleared, on every reload; the adapter always reads this field, so positions
     * stay valid only until the next reload.
     */
    private List<ItemCalendar> items = new ArrayList<>();
    /**
     * Created once and reused, so reload only has to notify it rather than set a new adapter.
     */
    private final AgendaAdapter adapter = new AgendaAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agenda_list, container, false);
        Utils.navigationBar(v, getString(R.string.agenda), getActivity());
        setListAdapter(adapter);
        // Stored items are shown at once; a second reload follows the sync when the device is
        // online.
        reload();

        if (Utils.isOnline(getActivity())) {
            App.getInstance().getBO().getUpdateAgendaByDate(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    // The reply's content is ignored: any reply causes a reload from the database,
                    // as long as the fragment is still attached.
                    if (isAdded()) reload();
                }
            });
        }
        return v;
    }

    private void reload() {
        items = BDHelper.getHelper().getAgenda();
        adapter.notifyDataSetChanged();
    }

    /**
     * Positions match items because getItemId returns the position and the list is the one the
     * adapter drew from.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), CalendarNotification.class);
        intent.putExtra("Id", items.get(position).getId());
        startActivity(intent);
    }

    /**
     * Inserts the item as a one-hour event in calendar 1, as BackOffice's agenda update does, and
     * keeps the event id, so later agenda syncs update that event.
     */
    private void addToCalendar(ItemCalendar item) {
        // A date that cannot be parsed and an insert that returns no URI both end at the same
        // error dialog; only a successful insert returns early.
        ContentResolver cr = getActivity().getContentResolver();
        try {
            // Date and time are joined as "yyyy-MM-dd HH:mm" and read in the default locale and
            // time zone. For example, a time of "09:30" gives a start at 09:30 local time.
            long start = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .parse(item.getData() + " " + item.getTime()).getTime();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, start);
            // 60 * 60 * 1000 is 3,600,000 ms, so an event starting at 09:30 ends at 10:30.
            values.put(CalendarContract.Events.DTEND, start + 60 * 60 * 1000);
            values.put(CalendarContract.Events.TITLE, item.getTitle());
            values.put(CalendarContract.Events.DESCRIPTION, item.getDescription());
            values.put(CalendarContract.Events.EVENT_LOCATION, item.getLocalDetail());
            values.put(CalendarContract.Events.CALENDAR_ID, 1);
            // The calendar provider requires a time zone on insert; the default one matches the
            // zone used to parse the start.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // The new event's id is the last segment of the returned URI.
                item.setCalendarEventId(ContentUris.parseId(uri));
                // Saving the id is what disables the button again after the next reload from the
                // database.
                BDHelper.getHelper().createOrUpdateItemAgenda(item);
                // Rebinding the rows disables this item's button at once, without waiting for a
                // reload.
                adapter.notifyDataSetChanged();
                Toast.makeText(getActivity(), R.string.agenda_added_calendar, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
    }

    private class AgendaAdapter extends BaseAdapter {

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are plain positions, which is why onListItemClick reads items by position.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old texts and listener, so every field below is set again
            // on each bind.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_agenda, parent, false);
            final ItemCalendar item = items.get(position);
            ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) v.findViewById(R.id.date)).setText(item.getData() + " " + item.getTime());
            TextView local = v.findViewById(R.id.local);
            String localDetail = item.getLocalDetail();
            local.setText(localDetail);
            // Hides the location line for a null value and also for the literal text "null".
            local.setVisibility(localDetail == null || localDetail.equals("null") ? View.GONE : View.VISIBLE);

            // An item already in the device calendar is not added twice.
            View add = v.findViewById(R.id.add_calendar);
            // 0 means no calendar event is stored yet; a non-zero id is saved only after a
            // successful insert.
            add.setEnabled(item.getCalendarEventId() == 0);
            // The listener is replaced on every bind, so a recycled row never adds the item it
            // showed before.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addToCalendar(item);
                }
            });
            return v;
        }
    }
}
