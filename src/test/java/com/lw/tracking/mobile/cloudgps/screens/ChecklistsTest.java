/*
 * Walks through the checklist flow. The drawer's checklists entry lists one form; picking it opens
 * the device list. Picking a device, or skipping, opens DynamicFormActivity, whose WebView loads
 * the form page with that device's id. devices and form wrap those steps and return the screen
 * that ends on top. rows reads the list's current length, which the tests poll with Await.until
 * because pages and searches load asynchronously. The form test also plays the page's JavaScript
 * alert to check the success box and the return to Home.
 */
package com.lw.tracking.mobile.cloudgps.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lw.tracking.mobile.cloudgps.Await;
import com.lw.tracking.mobile.cloudgps.R;
import com.lw.tracking.mobile.cloudgps.Views;
import com.lw.tracking.mobile.cloudgps.account.SignIn;
import com.lw.tracking.mobile.cloudgps.core.AuthenticationManager;
import com.lw.tracking.mobile.cloudgps.ui.DynamicFormActivity;
import com.lw.tracking.mobile.cloudgps.ui.DynamicFormsActivity;
import com.lw.tracking.mobile.cloudgps.ui.DynamicFormsDevicesActivity;
import com.lw.tracking.mobile.cloudgps.ui.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** C10: ana's checklist "Inspección preoperacional" for her 14 visible devices. */
@RunWith(RobolectricTestRunner.class)
public class ChecklistsTest {

    private static DynamicFormsDevicesActivity devices() {
        DynamicFormsActivity forms = (DynamicFormsActivity) Screens.drawer(RuntimeEnvironment.getApplication().getString(R.string.checklists));
        ListView list = forms.findViewById(R.id.dynamicFormsList);
        // Exactly one form is expected for the signed-in user.
        Await.until("the forms", () -> list.getAdapter().getCount() == 1);
        // getView builds the row so its name can be read and the row passed to performItemClick as
        // the clicked view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Inspección preoperacional", ((TextView) row.findViewById(R.id.dynamic_form_name_textview)).getText().toString());
        list.performItemClick(row, 0, 0);
        return (DynamicFormsDevicesActivity) Screens.start(SignIn.nextStarted());
    }

    private static int rows(DynamicFormsDevicesActivity screen) {
        return ((ListView) screen.findViewById(R.id.dynamicFormsDevicesList)).getAdapter().getCount();
    }

    private static WebView form(Intent open) {
        DynamicFormActivity form = (DynamicFormActivity) Screens.start(open);
        WebView web = form.findViewById(R.id.dynamic_form_webView);
        // The page may be loaded after the activity starts, so the URL is polled until it is set.
        Await.until("the form page", () -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void fillsTheFormForADevice() {
        DynamicFormsDevicesActivity devices = devices();
        // Ten devices per page; the fling loads the remaining four of 14.
        Await.until("the first page", () -> rows(devices) == 10);
        Views.fling(devices.findViewById(R.id.dynamic_forms_ScrollView));
        Await.until("the second page", () -> rows(devices) == 14);

        ((ListView) devices.findViewById(R.id.dynamicFormsDevicesList)).performItemClick(null, 0, 0);
        WebView web = form(SignIn.nextStarted());
        // Row 0's device has automotorId 1; the URL also carries the skin and the form id.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/dynamicforms/render?skin=cloudgps&formId=form-1&automotorId=1"));
        // The WebView sends the current access token as a Bearer Authorization header, so a stale
        // or missing token fails here.
        assertEquals("Bearer " + AuthenticationManager.accessToken(RuntimeEnvironment.getApplication()),
                shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));

        // The page's alert after sending says it went through; OK returns Home.
        JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ReflectionHelpers.ClassParameter.from(
                JsResult.ResultReceiver.class, Proxy.newProxyInstance(JsResult.class.getClassLoader(),
                        new Class<?>[] {JsResult.ResultReceiver.class}, (p, m, a) -> null)));
        // JsResult is built through reflection with a proxy receiver that ignores every call, so
        // onJsAlert gets a result that needs no completing; the box shows the app's success
        // string, not the page's "saved".
        shadowOf(web).getWebChromeClient().onJsAlert(web, shadowOf(web).getLastLoadedUrl(), "saved", result);
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(web.getContext().getString(R.string.dinamyc_forms_send_data_success),
                ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is the box's way out; after the main looper runs, Home is the next
        // activity started.
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Home.class.getName(), SignIn.nextStarted().getComponent().getClassName());
    }

    @Test
    public void searchFromThreeCharactersClearAndSkip() {
        DynamicFormsDevicesActivity devices = devices();
        Await.until("the first page", () -> rows(devices) == 10);
        EditText search = devices.findViewById(R.id.search_device_edit_text);
        // Two characters start no search, so the first page of 10 stays.
        search.setText("Ve");
        Await.until("no search yet", () -> rows(devices) == 10);
        search.setText("Veh");
        // From three characters the list is filtered to the six matching devices.
        Await.until("the six Vehículos", () -> rows(devices) == 6);
        // Clearing the search brings back the unfiltered first page.
        devices.findViewById(R.id.clear_search_text_button).performClick();
        Await.until("the whole list", () -> rows(devices) == 10);

        // Skip opens the form with no device, so automotorId appears as the text null in the URL.
        devices.findViewById(R.id.skip_Button).performClick();
        assertTrue(shadowOf(form(SignIn.nextStarted())).getLastLoadedUrl().endsWith("formId=form-1&automotorId=null"));
    }
}
