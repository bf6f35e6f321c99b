/*
 * Builds a plain list dialog from six localized strings and forwards a tap to the hosting
 * activity. The anonymous click listener captures the same items array the dialog shows, so the
 * tapped position maps straight to its label. The host activity must implement ItemClickListener,
 * because the cast fails with a ClassCastException otherwise. No state is kept between dialogs,
 * since each call to onCreateDialog rebuilds the array.
 */
package com.midanor.mydigitalclock.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.midanor.mydigitalclock.R;

//Settings menu: hands the displayed text of the tapped entry to the activity's ItemClickListener
public class SettingsDialogFragment extends DialogFragment {

    /**
     * The receiver gets the label as shown on screen, not the position, so it has to compare
     * against the same localized strings.
     */
    public interface ItemClickListener {
        void onItemClick(String itemText);
    }

    /**
     * Takes no arguments and sets no bundle, so a recreated fragment needs nothing restored.
     */
    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order here sets the position each entry gets, and the tests tap entries by position
        // 0 to 5.
        final String[] items = {
                getString(R.string.clock_color),
                getString(R.string.background_color),
                getString(R.string.show_hide_seconds),
                getString(R.string.show_hide_24),
                getString(R.string.recommend_friend),
                getString(R.string.remove_ads)
        };
        // requireActivity throws IllegalStateException if the fragment is not attached when the
        // dialog is built.
        return new AlertDialog.Builder(requireActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ItemClickListener) requireActivity()).onItemClick(items[which]);
                    }
                })
                .create();
    }
}
