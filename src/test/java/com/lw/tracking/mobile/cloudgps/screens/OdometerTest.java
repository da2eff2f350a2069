/*
 * Exercises the odometer correction panel reached from Camioneta 02's detail screen. It types
 * values key by key so that every character passes the field's input filters on its own, and it
 * checks what the filters keep. A value that passes the filters is then checked again by Accept. A
 * successful value is read back through the maintenance screen to show that it reached the server.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.ui.Maintenance;
import com.lw.tracking.mobile.cloudgps.ui.SettingOdometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6: the odometer correction of Camioneta 02, offered by the detail screen's commands to an admin. */
@RunWith(RobolectricTestRunner.class)
public class OdometerTest {

    private static SettingOdometer odometer(Activity detail) {
        // The command row is hidden until the detail screen has loaded the device, so the click
        // waits for it.
        Await.until("the odometer command", () -> detail.findViewById(R.id.linearLayoutPatchOdometer).getVisibility() == View.VISIBLE);
        SettingOdometer screen = Screens.open(detail, R.id.linearLayoutPatchOdometer, SettingOdometer.class);
        // Tapping send before returning is what lets the tests reach the value field and the
        // Accept button.
        screen.findViewById(R.id.btnSendOdometer).performClick();
        return screen;
    }

    /** Types key by key, as the keyboard hands each key to the input filters. */
    private static String type(EditText field, String keys) {
        field.setText("");
        for (char key : keys.toCharArray()) {
            // Appending one character at a time runs the filters once per key; setting the whole
            // string would hand them everything in a single call.
            field.getText().append(key);
        }
        // Returns what the filters kept, which may be shorter than the keys typed.
        return field.getText().toString();
    }

    @Test
    public void newOdometerReachesTheServer() {
        Activity detail = Screens.detail("Camioneta 02");
        SettingOdometer screen = odometer(detail);
        type(screen.findViewById(R.id.txtOdometerValue), "52400.5");
        screen.findViewById(R.id.btnAccept).performClick();
        // nextBox(null) accepts whichever box comes next; it must carry the success message.
        assertEquals(screen.getString(R.string.success_odometer_message), SignIn.nextBox(null));

        Maintenance maintenance = Screens.open(detail, R.id.lnlMaintenance, Maintenance.class);
        TextView shown = maintenance.findViewById(R.id.odometer_textview);
        // The maintenance screen reads the odometer back from the server: 52400.5 is shown with
        // two decimals as 52400.50.
        Await.until("the odometer", () -> shown.getText().toString().equals("52400.50"));
    }

    @Test
    public void inputFilterAndBounds() {
        SettingOdometer screen = odometer(Screens.detail("Camioneta 02"));
        EditText field = screen.findViewById(R.id.txtOdometerValue);
        // Digits with one dot and two decimals; commas and signs are dropped; nine characters at most.
        assertEquals("123.45", type(field, "123.456"));
        assertEquals("125", type(field, "-1,25"));
        // The tenth digit is refused because nine characters is the limit.
        assertEquals("123456789", type(field, "1234567890"));
        // A key replaces the selection, or goes in at the cursor, and is checked there.
        type(field, "123.45");
        // Replaces all six characters with one key, which the filters then check in place.
        field.getText().replace(0, 6, "7");
        assertEquals("7", field.getText().toString());
        type(field, "12.34");
        // Inserting at index 2 of 12.34 gives 125.34, which still has one dot and two decimals, so
        // the key is kept.
        field.getText().insert(2, "5");
        assertEquals("125.34", field.getText().toString());

        // Typing an empty string just clears the field.
        type(field, "");
        screen.findViewById(R.id.btnAccept).performClick();
        assertEquals(screen.getString(R.string.required_field), field.getError().toString());
        // 999999.5 is eight characters and passes the filters, but Accept refuses it with the
        // minimum-odometer error.
        type(field, "999999.5");
        screen.findViewById(R.id.btnAccept).performClick();
        assertEquals(screen.getString(R.string.error_message_minimum_new_odometer), field.getError().toString());
        // Refused values send nothing: the panel stays open for another try.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutInputOdometerValue).getVisibility());
    }
}
