/*
 * Shows a full-screen digital clock whose time, date and AM/PM text are redrawn once a second by a
 * Handler callback that reposts itself, reading the format and colors from SessionManager on each
 * pass. A settings dialog reports the tapped item's text back through onItemClick. That either
 * toggles a stored setting, opens a color picker whose choice arrives in onColorSelected, starts a
 * share chooser, or begins the Remove Ads purchase. The billing client built in onCreate looks up
 * the product, launches the purchase flow, and onPurchasesUpdated stores that ads are off and
 * hides the banner. The update loop runs only between onResume and onPause, and both of them clear
 * pending callbacks first.
 */
package com.midanor.mydigitalclock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.midanor.mydigitalclock.base.BaseActivity;
import com.midanor.mydigitalclock.fragments.SettingsDialogFragment;
import com.midanor.mydigitalclock.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as its own click, settings-item, color-picker and purchase listener, so every callback can
 * reach the views, the handler and the billing client directly.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SettingsDialogFragment.ItemClickListener, ColorPickerDialogListener, PurchasesUpdatedListener {

    private TextView mApText;
    private TextView mTimeText;
    private TextView mDateText;
    private ImageView mInfoButton;
    private ConstraintLayout rootView;
    private AdView mAdView;
    /**
     * Built in initializeIab; purchaseRemoveAds and onPurchasesUpdated send their billing calls
     * through whichever instance is stored here.
     */
    private BillingClient billingClient;
    /**
     * Created with the activity on the main thread, so its callbacks may touch views; onResume and
     * onPause each remove everything queued on it.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootView = findViewById(R.id.rootView);
        mApText = findViewById(R.id.apText);
        mTimeText = findViewById(R.id.timeText);
        mDateText = findViewById(R.id.dateText);
        mInfoButton = findViewById(R.id.infoButton);
        mInfoButton.setOnClickListener(this);

        // Runs after the findViewById calls because initializeAds and updateColors act on those
        // views; stored colors and ad visibility are applied before the first frame.
        initializeIab();
        initializeAds();
        updateColors();
    }

    private void initializeIab() {
        // Passing this as the listener sends every purchase result to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect a new client is built and connected, replacing the field, so
                // later purchase calls use the new connection.
                initializeIab();
            }
        });
    }

    private void initializeAds() {
        //Initialize the Mobile Ads SDK
        mAdView = findViewById(R.id.adView);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //Load the ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Applies the stored ads flag right after the load request, so a past purchase hides the
        // banner from the first screen.
        hideAds();
    }

    private void hideAds() {
        //hide/show the ads based on if the user purchased the Remove Ads IAP
        if(!SessionManager.getInstance(this).getShowAds()) {
            mAdView.setVisibility(View.GONE);
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Stop any pending update so only one update loop runs
        mHandler.removeCallbacksAndMessages(null);

        //Update the Current Time
        updateCurrentTime();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //Stop the update loop while the clock is not shown; onResume starts it again
        mHandler.removeCallbacksAndMessages(null);
    }

    private void updateCurrentTime() {
        //Obtain the current time
        Calendar calendar = Calendar.getInstance();

        //Pattern to display the time based on Show Seconds Setting
        String showSeconds ="";

        //Pattern to display the time based on 12 or 24 hour settings
        String showTime= "";

        //Hide/show the AM/PM view based on 12 or 24 hour settings
        if(SessionManager.getInstance(this).getShow24Hours()) {
            //24 Hour Format
            mApText.setVisibility(View.GONE);
            // Pattern letter H gives hours 0 to 23; h below gives 1 to 12, with the AM/PM view
            // showing the half of the day.
            showTime = "H";
        } else {
            //12 Hour Format
            mApText.setVisibility(View.VISIBLE);
            showTime = "h";
        }

        //Update the Time Format Pattern based on Show Seconds
        if(SessionManager.getInstance(this).getShowSeconds()) {
            showSeconds = ":ss";
        }

        //Display the Time
        SimpleDateFormat sdf = new SimpleDateFormat(showTime + ":mm" + showSeconds);
        mTimeText.setText(sdf.format(calendar.getTime()));

        //Display the Date
        sdf = new SimpleDateFormat("EEEE, MMM dd, yyyy");
        mDateText.setText(sdf.format(calendar.getTime()));

        //Display the AM/PM
        sdf = new SimpleDateFormat("a");
        // Uppercased so the marker always shows in capitals, whatever case the locale's AM/PM text
        // uses.
        mApText.setText(sdf.format(calendar.getTime()).toUpperCase());

        //Loop to update the current time after each second
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCurrentTime();
            }
        }, 1 * 1000);
    }

    //Update the colors of the views based on the selected colors
    private void updateColors() {
        // The text color goes to all three text views and also tints the info icon, so the
        // controls match the digits.
        mTimeText.setTextColor(SessionManager.getInstance(this).getTextColor());
        mDateText.setTextColor(SessionManager.getInstance(this).getTextColor());
        mApText.setTextColor(SessionManager.getInstance(this).getTextColor());
        mInfoButton.setColorFilter(SessionManager.getInstance(this).getTextColor());
        rootView.setBackgroundColor(SessionManager.getInstance(this).getBackgroundColor());
    }

    //Handle view clicks
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.infoButton) {
            //Initialize and display settings dialog fragment
            SettingsDialogFragment fragment = SettingsDialogFragment.newInstance();
            // Opens the settings dialog; its item choices come back through onItemClick.
            fragment.show(getSupportFragmentManager(), "SettingsDialog");
        }
    }

    //Handle selected item from the Settings Dialog Fragment
    @Override
    public void onItemClick(String itemText) {
        // Items are matched against string resources, so the dialog must pass back exactly these
        // texts; unmatched text does nothing. Picker ids 0 and 1 tell onColorSelected whether the
        // text or the background color was chosen.
        if(itemText.equals(getString(R.string.clock_color))) {
            //Display the color picker for Clock Color
            ColorPickerDialog.newBuilder()
                    .setDialogId(0)
                    .setColor(SessionManager.getInstance(this).getTextColor())
                    .setDialogType(0)
                    .show(this);
        } else if(itemText.equals(getString(R.string.background_color))) {
            //Display the color picker for Background Color
            ColorPickerDialog.newBuilder()
                    .setDialogId(1)
                    .setColor(SessionManager.getInstance(this).getBackgroundColor())
                    .setDialogType(0)
                    .show(this);
        } else if(itemText.equals(getString(R.string.show_hide_seconds))) {
            //Toggle Show/Hide Seconds
            SessionManager.getInstance(this).setShowSeconds(!SessionManager.getInstance(this).getShowSeconds());
        } else if(itemText.equals(getString(R.string.show_hide_24))) {
            //Toggle the 12/24 hours to display
            SessionManager.getInstance(this).setShow24Hours(!SessionManager.getInstance(this).getShow24Hours());
        } else if(itemText.equals(getString(R.string.recommend_friend))) {
            //Start the Share intent in Android
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
            sendIntent.setType("text/plain");
            // A chooser is shown, so the user picks which app receives the plain-text share
            // message.
            startActivity(Intent.createChooser(sendIntent, null));
        } else if(itemText.equals(getString(R.string.remove_ads))) {
            new AlertDialog.Builder(this)
                    .setTitle("Remove Ads")
                    .setMessage("Do you want an Advertisement Free Version?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Connectivity is checked only when the user confirms; when offline,
                            // an error dialog is shown and no billing call is made.
                            if(isNetworkConnected()) {
                                //Purchase Remove Ads IAP
                                purchaseRemoveAds();
                            } else {
                                //Display Internet Connected Unavailable error message
                                new AlertDialog.Builder(MainActivity.this)
                                        .setMessage("Internet connection appears to be offline, please check your internet connection")
                                        .setNegativeButton("OK", null)
                                        .show();
                            }
                        }
                    })
                    .setNegativeButton("NO", null)
                    .show();
        }
    }

    /**
     * Only ids 0 and 1, set in onItemClick, are handled; each saves the color first so
     * updateColors can read it back from SessionManager.
     */
    @Override
    public void onColorSelected(int dialogId, final int color) {
        //Handle the select color from the color picker
        if(dialogId == 0) {
            //User selected from the Clock Text Color
            SessionManager.getInstance(this).setTextColor(color);
            updateColors();
        } else if(dialogId == 1) {
            //User selected from the Clock Background Color Picker
            SessionManager.getInstance(this).setBackgroundColor(color);
            updateColors();
        }
    }

    /**
     * Closing the picker without a choice leaves the stored colors and the views unchanged.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    //Helper method to check network connection
    private boolean isNetworkConnected() {
        ConnectivityManager cm =(ConnectivityManager)getSystemService(this.CONNECTIVITY_SERVICE);

        // Returns false when the service is missing, when there is no active network
        // (getActiveNetworkInfo returns null), or when the network is not connected.
        return cm != null && (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

    //Purchase Remove Ads IAP
    private void purchaseRemoveAds() {
        // Sent in the details query and compared with each returned SKU, so the flow starts only
        // for this exact product id.
        final String removeAdsProductId = "pts.mydigitalclock.iap.removeads";

        List<String> skuList = new ArrayList<>();
        skuList.add(removeAdsProductId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The query is asynchronous and its result arrives later in the listener. A non-OK code or
        // a null list does nothing, so the user sees no purchase screen.
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().equals(removeAdsProductId)) {
                                    BillingFlowParams.Builder billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails);
                                    billingClient.launchBillingFlow(MainActivity.this, billingFlowParams.build());
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Every returned purchase is acknowledged with its token, and the acknowledgement result
        // is not examined. After the loop, the ads flag is cleared once and stored, so later
        // launches also hide the banner through hideAds.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            //Purchase was successful
            //Update the Show Ads to be false so that the Banner Ad would disappear
            for (Purchase purchase : purchases) {
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken());
                billingClient.acknowledgePurchase(params.build(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    }
                });
            }
            SessionManager.getInstance(this).setShowAds(false);
            hideAds();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            SessionManager.getInstance(this).setShowAds(false);
            hideAds();
        }
    }
}
