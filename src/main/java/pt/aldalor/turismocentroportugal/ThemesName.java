package pt.aldalor.turismocentroportugal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the menu theme names to the back-office category names.
 */
public class ThemesName {

    private final Map<String, String> boNames = new HashMap<>();

    public ThemesName(Context context) {
        boNames.put(context.getString(R.string.menu_informacoes), "Informacoes");
        boNames.put(context.getString(R.string.menu_contactos), "Contactos");
        boNames.put(context.getString(R.string.speakers), "Oradores");
        boNames.put(context.getString(R.string.apresentacoes), "Apresentacoes");
        boNames.put(context.getString(R.string.menu_sugestao), "Sugestao");
        boNames.put(context.getString(R.string.menu_indicacoes), "Indicacoes");
    }

    /**
     * A name that is not a menu theme is already a back-office name and comes back unchanged.
     */
    public String getBOName(String uiTheme) {
        String boName = boNames.get(uiTheme);
        return boName == null ? uiTheme : boName;
    }
}
