package com.lw.tracking.mobile.cloudgps.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.ui.CommonDeviceDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** B6: request position from a detail screen: progress over the command socket, the result by push. */
@RunWith(RobolectricTestRunner.class)
public class RequestPositionTest {

    static int icon(ImageView button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /** The screen has its socket connection id, as it has a moment after it opens. */
    static void awaitSocket(Object screen) throws Exception {
        Field id = screen.getClass().getDeclaredField("connectionId");
        id.setAccessible(true);
        Await.until("the command socket", () -> {
            try {
                return id.get(screen) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void requestPositionShowsProgressThenPushedSuccess() throws Exception {
        CommonDeviceDetail common = Screens.open(Screens.home(), 4, CommonDeviceDetail.class);
        Await.until("the header", () -> Screens.text(common, R.id.lblCommonDeviceImei).equals("356938035643813"));
        String reported = Screens.text(common, R.id.txtCommonLastTransmission);
        awaitSocket(common);

        ImageView request = common.findViewById(R.id.btnCommonPoleoCommand);
        request.performClick();
        assertFalse(request.isEnabled());
        Await.until("the progress icon", () -> icon(request) == R.drawable.icon_poleo_progress);

        Await.until("the server's result push", () -> Fleet.lastCommandPush() != null);
        JSONObject pushed = Fleet.lastCommandPush();
        assertEquals(4, pushed.getJSONObject("deviceCommand").getInt("status"));
        Fleet.push(common, 2, pushed);
        Await.until("the success icon", () -> icon(request) == R.drawable.icon_poleo_success);
        // On success the device is loaded again: it has just reported.
        Await.until("the new report time", () -> !Screens.text(common, R.id.txtCommonLastTransmission).equals(reported));
    }
}
