/*
 * Subclasses SwipeRefreshLayout with two pass-through constructors; the one taking an AttributeSet
 * lets layouts inflate it from XML.
 */
package pt.aldalor.turismocentroportugal.zcustoms;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class SwipeRefreshCustom extends SwipeRefreshLayout {

    public SwipeRefreshCustom(Context context) {
        super(context);
    }

    public SwipeRefreshCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
