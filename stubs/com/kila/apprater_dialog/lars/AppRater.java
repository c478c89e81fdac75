// Small replacement for the AppRater rating-prompt library (com.kila.apprater_dialog.lars, not
// available here). It counts launches and the days since the first launch in SharedPreferences
// and, once both thresholds are reached, asks for a star rating. A rating of at least the
// minimum opens the store page; a rating or "No, thanks" ends the prompts for good, "Later" (or
// dismissing) starts the count again.
package com.kila.apprater_dialog.lars;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

public class AppRater {

    private static final String PREFS = "apprater";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DONE = "dont_show_again";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String TITLE = "Rate this app";
    private static final String MESSAGE = "If you enjoy using this app, please take a moment to rate it.";

    public static class StarBuilder {

        private final Context context;
        private final String packageName;
        private int minimumNumberOfStars = 1;
        private int daysToWait;
        private int timesToLaunch;

        public StarBuilder(Context context, String packageName) {
            this.context = context;
            this.packageName = packageName;
        }

        /**
         * The prompt always has the default title and text.
         */
        public StarBuilder showDefault() {
            return this;
        }

        public StarBuilder minimumNumberOfStars(int stars) {
            minimumNumberOfStars = stars;
            return this;
        }

        public StarBuilder daysToWait(int days) {
            daysToWait = days;
            return this;
        }

        public StarBuilder timesToLaunch(int times) {
            timesToLaunch = times;
            return this;
        }

        /**
         * Counts this launch and shows the prompt when it is due.
         */
        public void appLaunched() {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean(KEY_DONE, false)) {
                return;
            }
            long now = System.currentTimeMillis();
            long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
            long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
            if (firstLaunch == 0) {
                firstLaunch = now;
            }
            prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

            if (launches >= timesToLaunch && now >= firstLaunch + daysToWait * DAY_MS) {
                showRateDialog(prefs);
            }
        }

        private void showRateDialog(final SharedPreferences prefs) {
            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            // Wrapped so the bar keeps its own width; a stretched RatingBar draws extra stars.
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER);
            layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            new AlertDialog.Builder(context)
                    .setTitle(TITLE)
                    .setMessage(MESSAGE)
                    .setView(layout)
                    .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(KEY_DONE, true).apply();
                            if (ratingBar.getRating() >= minimumNumberOfStars) {
                                openStorePage();
                            }
                        }
                    })
                    .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            restartCount(prefs);
                        }
                    })
                    .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean(KEY_DONE, true).apply();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            restartCount(prefs);
                        }
                    })
                    .show();
        }

        private void restartCount(SharedPreferences prefs) {
            prefs.edit().putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
        }

        /**
         * Opens the app's page in the store app, or on the store's web site when no store app is
         * installed.
         */
        private void openStorePage() {
            try {
                context.startActivity(storeIntent("market://details?id="));
            } catch (ActivityNotFoundException e) {
                try {
                    context.startActivity(storeIntent("https://play.google.com/store/apps/details?id="));
                } catch (ActivityNotFoundException ignore) {
                    // Nowhere to rate the app on this device.
                }
            }
        }

        private Intent storeIntent(String prefix) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefix + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }
    }
}
