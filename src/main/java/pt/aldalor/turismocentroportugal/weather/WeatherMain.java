package pt.aldalor.turismocentroportugal.weather;

import android.content.Context;
import android.os.Bundle;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.WebviewSimple;

/**
 * The weather forecast page for the event's location (pref COORDS_COMO_CHEGAR, with the same
 * default as the directions link).
 */
public class WeatherMain extends WebviewSimple {

    public WeatherMain() {
        setArguments(new Bundle());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        String coords = App.getInstance().getPreferences().getString("COORDS_COMO_CHEGAR", "38.742101,-9.152340699999968");
        getArguments().putString("INFO_THEME", context.getString(R.string.menu_meteorologia));
        getArguments().putString("URL", "https://wttr.in/" + coords + "?lang=pt");
    }
}
