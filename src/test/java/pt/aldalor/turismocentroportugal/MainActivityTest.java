package pt.aldalor.turismocentroportugal;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.aldalor.turismocentroportugal.lists.DetailedList;
import pt.aldalor.turismocentroportugal.menus.MenuXadrez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ServerTestBase {
    @Test
    public void startsOnTheMenuAndOpensTheInformationList() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment menu = activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        assertTrue(menu instanceof MenuXadrez);
        int[] buttons = {R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4, R.id.bt5, R.id.bt6, R.id.bt7, R.id.bt8, R.id.bt9, R.id.bt10};
        for (int id : buttons)
            assertNotNull(menu.getView().findViewById(id));

        menu.getView().findViewById(R.id.bt4).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof DetailedList);
        Fragment list = activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
        assertEquals(activity.getString(R.string.menu_informacoes),
                ((TextView) list.getView().findViewById(R.id.titlenavbar)).getText().toString());
    }
}
