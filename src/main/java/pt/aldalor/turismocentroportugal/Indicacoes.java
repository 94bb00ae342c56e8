package pt.aldalor.turismocentroportugal;

import android.content.Context;
import android.os.Bundle;

import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.lists.SmallRowsList.SmallRowsList;

/**
 * The directions list; a row opens in DetailFragment with its maps link, whose travel mode
 * (dirflg) is the row's option_1, passed only as ComoChegar.
 */
public class Indicacoes extends SmallRowsList {

    public Indicacoes() {
        setArguments(new Bundle());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getArguments().putString("INFO_THEME", context.getString(R.string.menu_indicacoes));
    }

    @Override
    protected Bundle getDetailArguments(ItemInfo item) {
        Bundle b = super.getDetailArguments(item);
        b.remove("option_1");
        b.putString("ComoChegar", item.getOption_1());
        return b;
    }
}
