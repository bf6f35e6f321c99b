/*
 * Robolectric tests that start the launcher activity and drive it the way a user would. setUp pins
 * the default time zone so the clock reads exactly 15:00. The private helpers build on each other:
 * openMenu opens the settings dialog, tapMenu picks an entry by position and lets the clock tick,
 * and pickColor goes on into the color picker. The remaining tests call MainActivity's billing
 * callback directly and check the ad banner and the stored flag.
 */
package com.midanor.mydigitalclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.midanor.mydigitalclock.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        //Local time is 15:00 when each test starts, so 12 and 24 hour patterns differ
        long day = TimeUnit.DAYS.toMillis(1);
        // The offset is 15 hours minus the milliseconds already past UTC midnight. At 10:30 UTC it
        // is +4.5h, and at 20:00 UTC it is -5h. Either way local time is 15:00:00 at setUp, so
        // "3:00" holds as long as a test runs for under a minute. 15 hours is 54,000,000 ms, which
        // fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(15) - System.currentTimeMillis() % day), "15h"));
        // StartClock.launch starts whichever activity the launcher intent names.
        activity = (MainActivity) StartClock.launch();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private int background() {
        // Assumes the root view's background is a plain ColorDrawable, or the cast fails.
        return ((ColorDrawable) activity.findViewById(R.id.rootView).getBackground()).getColor();
    }

    private androidx.appcompat.app.AlertDialog dialog(String tag) {
        // Showing a DialogFragment commits a pending transaction, so the looper must run before
        // the tag lookup finds the fragment.
        ShadowLooper.idleMainLooper();
        return (androidx.appcompat.app.AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private ListView openMenu() {
        activity.findViewById(R.id.infoButton).performClick();
        return dialog("SettingsDialog").getListView();
    }

    private void tapMenu(int entry) {
        // Calls the dialog's item listener with which equal to entry, the same as a user tapping
        // that row.
        openMenu().performItemClick(null, entry, entry);
        // Moving the clock on one second lets the activity's next tick run, and some assertions
        // depend on that tick.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void pickColor(int entry, String hex) {
        tapMenu(entry);
        androidx.appcompat.app.AlertDialog picker = dialog("color-picker-dialog");
        EditText hexText = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hexText.requestFocus();
        hexText.setText(hex);
        // The positive button confirms the typed color, and idling afterwards lets the result
        // reach the activity.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTimeAmPmAndDateInStoredColours() {
        // The defaults give a 12-hour pattern without seconds, so 15:00 shows as 3:00 with PM
        // beside it.
        assertEquals("3:00", text(R.id.timeText).getText().toString());
        assertEquals("PM", text(R.id.apText).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.apText).getVisibility());
        // Uses the same default time zone as the app, so the expected date matches even when the
        // local date differs from the UTC date.
        assertEquals(new SimpleDateFormat("EEEE, MMM dd, yyyy").format(new Date()), text(R.id.dateText).getText().toString());
        assertEquals(Color.WHITE, text(R.id.timeText).getCurrentTextColor());
        assertEquals(Color.BLACK, background());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void menuListsTheSixEntries() {
        ListView list = openMenu();
        int[] entries = {R.string.clock_color, R.string.background_color, R.string.show_hide_seconds,
                R.string.show_hide_24, R.string.recommend_friend, R.string.remove_ads};
        assertEquals(entries.length, list.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(activity.getString(entries[i]), list.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void clockColourRepaintsTextAndIcon() {
        // Position 0 is the clock color. FF0000 entered without alpha is expected to come back
        // opaque, equal to Color.RED.
        pickColor(0, "FF0000");
        for (int id : new int[] {R.id.timeText, R.id.dateText, R.id.apText}) {
            assertEquals(Color.RED, text(id).getCurrentTextColor());
        }
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.infoButton)).getColorFilter());
        // Changing the text color must leave the background alone.
        assertEquals(Color.BLACK, background());
    }

    @Test
    public void backgroundColourRepaintsRootView() {
        // Position 1 is the background color. 0000FF is expected as an opaque Color.BLUE, and the
        // text stays at its default white.
        pickColor(1, "0000FF");
        assertEquals(Color.BLUE, background());
        assertEquals(Color.WHITE, text(R.id.timeText).getCurrentTextColor());
    }

    @Test
    public void secondsEntryShowsSecondsAtNextTick() {
        // Position 2 switches seconds on. The seconds value is left as \d\d because time moved
        // during the tick.
        tapMenu(2);
        assertTrue(text(R.id.timeText).getText().toString().matches("3:00:\\d\\d"));
        //A paused clock stops ticking and ticks again on resume
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // The setting changes while the activity is paused. Two idle seconds with the text
        // unchanged show that no tick ran, and onResume then redraws at once from the stored
        // setting.
        SessionManager.getInstance(activity).setShowSeconds(false);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(R.id.timeText).getText().toString().matches("3:00:\\d\\d"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals("3:00", text(R.id.timeText).getText().toString());
    }

    @Test
    public void twentyFourHourEntryTogglesPatternAndAmPm() {
        // Position 3 toggles, so a second tap returns to the 12-hour pattern and shows AM/PM
        // again.
        tapMenu(3);
        assertEquals("15:00", text(R.id.timeText).getText().toString());
        assertEquals(View.GONE, text(R.id.apText).getVisibility());
        tapMenu(3);
        assertEquals("3:00", text(R.id.timeText).getText().toString());
        assertEquals(View.VISIBLE, text(R.id.apText).getVisibility());
    }

    @Test
    public void recommendEntryStartsShareChooser() {
        // Position 4 wraps a plain-text ACTION_SEND in a chooser.
        tapMenu(4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsSurviveRestart() throws Exception {
        SessionManager session = SessionManager.getInstance(activity);
        session.setTextColor(Color.RED);
        session.setBackgroundColor(Color.BLUE);
        session.setShowSeconds(true);
        session.setShow24Hours(true);
        session.setShowAds(false);
        activity.finish();
        // A new activity in the same application reads back the values just stored, because
        // getInstance returns the same instance bound to the same preferences.
        activity = (MainActivity) StartClock.launch();
        assertEquals(Color.RED, text(R.id.dateText).getCurrentTextColor());
        assertEquals(Color.BLUE, background());
        assertTrue(text(R.id.timeText).getText().toString().matches("15:00:\\d\\d"));
        assertEquals(View.GONE, text(R.id.apText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    private AlertDialog answerRemoveAds(int button) {
        tapMenu(5);
        // The remove-ads question is a platform android.app.AlertDialog rather than an androidx
        // one, so ShadowAlertDialog tracks it.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // This is the newest dialog after the click. It is a follow-up dialog if one appeared, or
        // else the question itself.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void removeAdsNoDoesNothingAndYesOfflineShowsOfflineMessage() {
        // Nothing follows "no", so the returned dialog is the dismissed question.
        AlertDialog question = answerRemoveAds(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Do you want an Advertisement Free Version?", shadowOf(question).getMessage().toString());
        assertFalse(question.isShowing());

        // A null active network makes the app treat the device as offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AlertDialog offline = answerRemoveAds(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(offline).getMessage().toString().startsWith("Internet connection appears to be offline"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void removeAdsOnlineOpensNoPurchaseWithoutStore() {
        // With a network but no store to answer, accepting starts no activity and the banner
        // stays.
        AlertDialog question = answerRemoveAds(DialogInterface.BUTTON_POSITIVE);
        assertFalse(question.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void purchaseUpdatesHideBannerOnlyWhenBought() throws Exception {
        View adView = activity.findViewById(R.id.adView);
        // A cancelled purchase with a null list must not hide the banner.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
        assertEquals(View.VISIBLE, adView.getVisibility());

        // The purchase is built from JSON carrying the remove-ads product id, with an empty
        // signature.
        Purchase bought = new Purchase("{\"productId\":\"pts.mydigitalclock.iap.removeads\",\"purchaseToken\":\"token\"}", "");
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), Collections.singletonList(bought));
        assertEquals(View.GONE, adView.getVisibility());

        SessionManager.getInstance(activity).setShowAds(true);
        // showAds is reset to true first, so hiding here proves that ITEM_ALREADY_OWNED alone,
        // with a null list, counts as bought and stores false.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null);
        assertEquals(View.GONE, adView.getVisibility());
        assertFalse(SessionManager.getInstance(activity).getShowAds());
    }
}
