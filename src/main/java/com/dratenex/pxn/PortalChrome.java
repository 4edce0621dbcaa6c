/*
 * Builds, entirely in code, the screen that surrounds a hosted page: one right-to-left frame
 * holding a centred logo-and-spinner splash, a 2dp progress bar along the top, and a scrolling
 * recovery screen with a message and two buttons. The caller drives it through navigating,
 * progress, painted, problem and retrying. Each of these only changes the visibility, text or
 * stacking order of those three layers. showOptions separately builds a bottom-anchored dialog
 * menu whose rows dismiss it before running the caller's action.
 */
package com.dratenex.pxn;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Keeps references to the layers it toggles later, and like any Android view code it must be used
 * on the thread that owns the activity's views.
 */
final class PortalChrome {

    static final int INK = 0xFF0D1016;
    private static final int PANEL = 0xFF1C222A;
    private static final int PAPER = 0xFFF5F5ED;
    private static final int MUTED = 0xFFB8C4CC;
    private static final int LIME = 0xFFD9FA4F;

    final FrameLayout stage;
    private final Activity activity;
    private final LinearLayout loading;
    private final ProgressBar progress;
    private final ScrollView recovery;
    private final TextView errorTitle;
    private final TextView errorMessage;

    /**
     * The two runnables are wired straight into the recovery buttons, retry first and openExternal
     * second, and run on every click rather than once.
     */
    PortalChrome(Activity activity, Runnable retry, Runnable openExternal) {
        this.activity = activity;
        stage = new FrameLayout(activity);
        stage.setBackgroundColor(INK);
        stage.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        loading = column();
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(INK);
        loading.setContentDescription("טוענים את PXN");
        ImageView launchLogo = new ImageView(activity);
        launchLogo.setImageResource(R.drawable.ic_foreground);
        launchLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loading.addView(launchLogo, dp(160), dp(90));
        ProgressBar spinner = new ProgressBar(activity);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(LIME));
        spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        loading.addView(spinner, dp(25), dp(25));
        // The splash covers the whole stage, and children added later draw over it.
        stage.addView(loading, MATCH_PARENT, MATCH_PARENT);

        // The horizontal style gives a determinate bar, and with a max of 100 the values passed to
        // progress read as percentages.
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(LIME));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(progress, new FrameLayout.LayoutParams(MATCH_PARENT, dp(2), Gravity.TOP));

        recovery = new ScrollView(activity);
        recovery.setFillViewport(true);
        recovery.setBackgroundColor(INK);
        LinearLayout recoveryColumn = column();
        recoveryColumn.setGravity(Gravity.CENTER);
        recoveryColumn.setPadding(dp(24), dp(16), dp(24), dp(16));
        ImageView errorLogo = new ImageView(activity);
        errorLogo.setImageResource(R.drawable.ic_foreground);
        errorLogo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        recoveryColumn.addView(errorLogo, dp(120), dp(72));
        errorTitle = text(24, PAPER, true);
        errorTitle.setGravity(Gravity.CENTER);
        errorTitle.setAccessibilityHeading(true);
        recoveryColumn.addView(errorTitle);
        errorMessage = text(16, MUTED, false);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, dp(8), 0, dp(22));
        recoveryColumn.addView(errorMessage);
        recoveryColumn.addView(action("ניסיון נוסף", true, retry));
        LinearLayout.LayoutParams secondButton = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        secondButton.topMargin = dp(4);
        recoveryColumn.addView(action("פתיחה בדפדפן", false, openExternal), secondButton);
        recovery.addView(recoveryColumn);
        // Added last, so when shown it covers both the splash and the bar; it starts GONE so the
        // first state is splash plus bar.
        stage.addView(recovery, MATCH_PARENT, MATCH_PARENT);
        recovery.setVisibility(View.GONE);
    }

    /**
     * Resets the bar to zero before showing it so a new load never starts from the old value,
     * hides any recovery screen, and leaves the splash as it is.
     */
    void navigating() {
        recovery.setVisibility(View.GONE);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    void progress(int value) {
        progress.setProgress(value);
        // Any value at or above 100 hides the bar, e.g. 100 hides it while 99 keeps it at 99
        // percent; only a later navigating call shows it again.
        if (value >= 100) progress.setVisibility(View.GONE);
    }

    /**
     * Only the splash is hidden here; the bar is left to progress or problem.
     */
    void painted() {
        loading.setVisibility(View.GONE);
    }

    void problem(String title, String message) {
        loading.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        errorTitle.setText(title);
        errorMessage.setText(message);
        recovery.setVisibility(View.VISIBLE);
        // Needed because retrying raises the splash and bar; without this the recovery screen
        // could stay behind them after a second failure.
        recovery.bringToFront();
        // Spoken feedback gets title and message as one announcement, e.g. "Offline" and "Check
        // the network" become "Offline. Check the network".
        errorTitle.announceForAccessibility(title + ". " + message);
    }

    /**
     * Padding is set on the scroller rather than its column, so the whole centred content shifts
     * by these pixel values.
     */
    void fitRecovery(int left, int top, int right, int bottom) {
        recovery.setPadding(left, top, right, bottom);
    }

    /**
     * Reverses problem: it shows the splash again and then raises the bar after it so the bar
     * stays on top; the bar's own visibility is not changed here.
     */
    void retrying() {
        loading.setVisibility(View.VISIBLE);
        loading.bringToFront();
        progress.bringToFront();
        recovery.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh dialog on every call, so the fullscreen flag only picks the label shown this
     * time.
     */
    void showOptions(boolean fullscreen, Runnable library, Runnable toggleFullscreen,
                     Runnable refresh, Runnable privacy, Runnable browser) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = column();
        column.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        column.setPadding(dp(14), dp(8), dp(14), dp(12));
        // The rounded panel is set on both the column and the scroller that wraps it, so the sheet
        // keeps its corners whatever the column's height.
        column.setBackground(surface(PANEL, 22));

        LinearLayout heading = new LinearLayout(activity);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(20, PAPER, true);
        title.setPadding(dp(12), 0, dp(12), 0);
        title.setText("אפשרויות האפליקציה");
        title.setAccessibilityHeading(true);
        heading.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(R.drawable.ic_close);
        close.setBackground(feedback(PANEL, 24));
        close.setContentDescription("סגירה");
        close.setOnClickListener(v -> dialog.dismiss());
        heading.addView(close, dp(48), dp(48));
        column.addView(heading);

        row(column, dialog, "ספריית המשחקים", R.drawable.ic_library, library);
        row(column, dialog, fullscreen ? "יציאה ממסך מלא" : "מסך מלא", R.drawable.ic_fullscreen, toggleFullscreen);
        row(column, dialog, "רענון המסך", R.drawable.ic_refresh, refresh);
        row(column, dialog, "פתיחה בדפדפן", R.drawable.ic_browser, browser);
        row(column, dialog, "מדיניות פרטיות", R.drawable.ic_privacy, privacy);

        ScrollView sheet = new ScrollView(activity);
        sheet.setBackground(surface(PANEL, 22));
        sheet.addView(column);
        dialog.setContentView(sheet);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded panel corners show instead of the
        // dialog's default rectangular frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is the screen width minus 16dp, capped at 480dp; at density 2 on a 720px-wide
        // screen that is min(720 - 32, 960) = 688px.
        params.width = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(16), dp(480));
        params.height = WRAP_CONTENT;
        // With bottom gravity, y lifts the sheet 8dp above the bottom edge.
        params.y = dp(8);
        window.setAttributes(params);
        dialog.show();
    }

    /**
     * Each row is a full-width secondary button with its icon at the start edge, which is the
     * right side under the RTL column.
     */
    private void row(LinearLayout menu, Dialog dialog, String label, int icon, Runnable action) {
        // Dismissing first means the action can open other UI without the menu still on top.
        Button button = action(label, false, () -> {
            dialog.dismiss();
            action.run();
        });
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setCompoundDrawablePadding(dp(14));
        menu.addView(button, MATCH_PARENT, WRAP_CONTENT);
    }

    /**
     * Primary buttons get INK text on a lime background with 24dp corners, and the others get
     * PAPER text on a transparent background with 12dp corners.
     */
    private Button action(String label, boolean primary, Runnable activate) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(16);
        button.setTextColor(primary ? INK : PAPER);
        button.setMinHeight(dp(50));
        // TextView and View each keep their own minimum height, so both are set to 50dp.
        button.setMinimumHeight(dp(50));
        button.setPadding(dp(18), dp(8), dp(18), dp(8));
        // Dropping the state list animator removes the default press elevation change, leaving the
        // ripple as the only press feedback.
        button.setStateListAnimator(null);
        button.setBackground(feedback(primary ? LIME : Color.TRANSPARENT, primary ? 24 : 12));
        button.setOnClickListener(v -> activate.run());
        return button;
    }

    private LinearLayout column() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    /**
     * Size is in scaled pixels, the default unit of TextView.setTextSize(float), so it follows the
     * user's font scale.
     */
    private TextView text(float size, int color, boolean bold) {
        TextView value = new TextView(activity);
        value.setTextSize(size);
        value.setTextColor(color);
        if (bold) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return value;
    }

    private GradientDrawable surface(int color, int radius) {
        GradientDrawable value = new GradientDrawable();
        value.setColor(color);
        value.setCornerRadius(dp(radius));
        return value;
    }

    /**
     * The second surface is the ripple mask, so the ripple is clipped to the same rounded shape as
     * the background.
     */
    private RippleDrawable feedback(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x488E9F8E),
                surface(color, radius), surface(PAPER, radius));
    }

    /**
     * Converts dp to pixels with rounding, e.g. 25dp at density 2.625 is 65.625, which becomes
     * 66px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
