/*
 * Fragment that asks the back office for the public users and shows each one as a row with name,
 * company and job. The answer arrives asynchronously. A JSONArray fills the list through the inner
 * adapter, and any other response shows an error dialog. The adapter reuses recycled rows and
 * hides each field whose value is empty.
 */
package pt.aldalor.turismocentroportugal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.turismocentroportugal.zcustoms.Utils;

/**
 * The event's public attendees (name, company and job), as the back office lists them.
 */
public class Networking extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.networking, container, false);
        Utils.navigationBar(v, getString(R.string.menu_networking), getActivity());
        final ListView list = v.findViewById(R.id.networking_list);

        App.getInstance().getBO().getPublicUsersForMap(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The answer can arrive after the fragment has left its activity, where
                // getActivity and getString no longer work, so it is dropped.
                if (!isAdded())
                    return;
                if (response instanceof JSONArray) {
                    JSONArray users = (JSONArray) response;
                    List<JSONObject> rows = new ArrayList<>();
                    for (int i = 0; i < users.length(); i++) {
                        // Copies the array into a list in the same order, because ArrayAdapter
                        // takes a List.
                        rows.add(users.optJSONObject(i));
                    }
                    list.setAdapter(new UsersAdapter(rows));
                } else {
                    // Reached for any response that is not a JSONArray; the dialog's action does
                    // nothing.
                    Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
                }
            }
        });
        return v;
    }

    private class UsersAdapter extends ArrayAdapter<JSONObject> {

        UsersAdapter(List<JSONObject> users) {
            super(getActivity(), R.layout.row_networking, users);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one; a new row is inflated only when
            // convertView is null.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.row_networking, parent, false);
            JSONObject user = getItem(position);
            setText(row, R.id.name, user.optString("NAME"));
            // Company and job come from the generic fields X_VARCHAR_1 and X_VARCHAR_2; optString
            // gives "" when a key is missing.
            setText(row, R.id.company, user.optString("X_VARCHAR_1"));
            setText(row, R.id.job, user.optString("X_VARCHAR_2"));
            return row;
        }

        /** Hides the field when the value is empty or "null", as the other lists do. */
        private void setText(View row, int id, String text) {
            TextView view = row.findViewById(id);
            // optString turns a JSON null into the text "null". For example, {"X_VARCHAR_1": null}
            // is treated as empty and the company line is hidden.
            boolean empty = text.equals("") || text.equals("null");
            view.setText(text);
            // Visibility is set in both directions because a recycled row may still be GONE from
            // an earlier user.
            view.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }
}
