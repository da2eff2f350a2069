/*
 * Walks Home's device list through paging, search, clearing and the no-results banner in one test,
 * with each step waiting on Screens.rows for the expected row count. The list starts at 10 rows, a
 * fling loads it to 14, a two-letter search leaves all 14, three letters filter, and clearing
 * returns to the first page of 10. Row views are reused between searches, so the icon checks read
 * row 0 after a different device has been shown in it.
 */
package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.ui.Home;
import com.lw.tracking.mobile.cloudgps.ui.ResponsiveScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** B1: Home lists ana's 14 visible devices in pages of 10, searches from 3 characters, clears; rows reused show only their device's icons. */
@RunWith(RobolectricTestRunner.class)
public class HomeListTest {

    @Test
    public void pagesSearchClearAndEmptyBanner() {
        Home home = Screens.home();
        ListView list = Screens.rows(home, 10);
        assertEquals("ABC123 / Camión 01", Screens.rowName(list, 0));

        // A fling to the end of the list asks for the next page.
        ResponsiveScrollView scroll = home.findViewById(R.id.homeScrollView);
        // Flinging to the end asks for the next page: 4 more rows arrive, so 10 + 4 = 14.
        Views.fling(scroll);
        Screens.rows(home, 14);

        TextView search = home.findViewById(R.id.txtSearchDevice);
        View clear = home.findViewById(R.id.btnClearText);
        search.setText("ca");
        // Two characters must not filter; no change can be awaited, so the looper is drained and
        // the count is read at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(14, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, clear.getVisibility());
        // From three characters the list filters: "cam" matches two vehicles, and the second row
        // is checked by name.
        search.setText("cam");
        Screens.rows(home, 2);
        assertEquals("DEF456 / Camioneta 02", Screens.rowName(list, 1));

        clear.performClick();
        Screens.rows(home, 10);
        // Clearing empties the field and hides the clear button again.
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());

        // The row that showed Camión 01's sensors and external battery shows no humidity for a
        // vehicle without sensors, and none of them for a container.
        search.setText("veh");
        Screens.rows(home, 6);
        assertEquals("GHI707 / Vehículo 07", Screens.rowName(list, 0));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.humidity_status_image_view).getVisibility());
        clear.performClick();
        Screens.rows(home, 10);
        search.setText("con");
        Screens.rows(home, 1);
        assertEquals("Tainer / Contenedor 03", Screens.rowName(list, 0));
        // A container row hides all four of these views, even though the same row showed them for
        // the first vehicle.
        for (int id : new int[] {R.id.temperatureStatus, R.id.txtTemperatureValue, R.id.humidity_status_image_view, R.id.externalBatteryLevel}) {
            assertEquals(View.GONE, list.getChildAt(0).findViewById(id).getVisibility());
        }

        // The banner closes by itself after 5 s, so what is added to the screen is kept.
        List<View> added = new ArrayList<>();
        ((ViewGroup) home.findViewById(R.id.root)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only additions are kept and removals are ignored, so the banner stays in the
                // list after it closes itself.
                added.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // A search that matches no device brings up the banner; the listener installed above
        // records it.
        search.setText("zzz");
        Screens.rows(home, 0);
        // Exactly one view is added for an empty result, and its texts must include the no-devices
        // message.
        assertEquals(1, added.size());
        assertTrue(Views.texts(added.get(0)).contains(home.getString(R.string.non_device_messages)));
    }
}
