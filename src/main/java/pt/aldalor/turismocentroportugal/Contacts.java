package pt.aldalor.turismocentroportugal;

import android.content.Context;
import android.os.Bundle;

import pt.aldalor.turismocentroportugal.lists.DetailedList;

/**
 * The information list on the contacts theme, which DetailedList ends with the e-mail form.
 */
public class Contacts extends DetailedList {

    public Contacts() {
        setArguments(new Bundle());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getArguments().putString("INFO_THEME", context.getString(R.string.menu_contactos));
    }
}
