/*
 * Runs the native engine inside an SDL activity, passes it the game directory, and lays a
 * ControlsView over the game surface once the window exists. Button presses go from the overlay
 * through nativeKey to the engine. A settings dialog edits the overlay's preferences and the
 * native fill switch, and applies them only when one of its three buttons is tapped. Small files
 * in the app's files directory record which engine ran last and whether a native start is still
 * pending; the pending flag is deleted four seconds after a successful create. Pausing or losing
 * focus sends a key-up for every key, so no input stays held.
 */
package com.draralor.games;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.libsdl.app.SDLActivity;

/** Runs the native {@code cricket} engine with on-screen controls layered on top. */
public class CricketActivity extends SDLActivity {

    /**
     * Created by addOverlay on a frame posted after onCreate, so it is null until then; releaseAll
     * checks for that.
     */
    private ControlsView controls;

    /** Whether the native side accepted the fill switch; set by {@link #applyFill}. */
    private boolean fillSupported;

    /**
     * SDLActivity loads these in the order listed, so SDL2 is in place before the engine library.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", "cricket"};
    }

    /** The game directory is passed to the native side as its only argument. */
    @Override
    protected String[] getArguments() {
        return new String[] { GameStore.cricketGameDir(this).getAbsolutePath() };
    }

    /** Whether the Brian Lara controls and help are used; false here. */
    protected boolean usesBrianLaraControls() {
        return false;
    }

    /** Flag file marking a native start that has not yet run for a few seconds. */
    protected File startedFlag() {
        return attemptFlag(this);
    }

    /**
     * The same path serves the static helpers and startedFlag, so code without this activity can
     * check or clear the flag.
     */
    static File attemptFlag(Context context) {
        return new File(context.getFilesDir(), "cricket-native-attempt");
    }

    /**
     * Returns the installed build's version code as text, or "?" if the package lookup throws;
     * clearStaleAttempt compares flag contents against this string.
     */
    static String versionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Written by noteEngine and read back by lastEngine.
     */
    static File engineMark(Context context) {
        return new File(context.getFilesDir(), "cricket-last-engine");
    }

    /** Records which engine this run is about to use. */
    static void noteEngine(Context context, String engine) {
        // Each call truncates and rewrites the mark; any failure is swallowed, so the mark may be
        // missing or left from an earlier run.
        try (FileOutputStream out = new FileOutputStream(engineMark(context))) {
            out.write(engine.getBytes("UTF-8"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the recorded engine name, or an empty string when the file is missing, empty or
     * unreadable.
     */
    static String lastEngine(Context context) {
        File file = engineMark(context);
        if (!file.isFile()) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // One read of at most 16 bytes, so only the start of a longer name comes back.
            byte[] buffer = new byte[16];
            int read = in.read(buffer);
            return read > 0 ? new String(buffer, 0, read, "UTF-8") : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Deletes an attempt flag that was not recorded by this build's version code. */
    static void clearStaleAttempt(Context context) {
        clearStaleAttempt(context, attemptFlag(context));
    }

    /**
     * Keeps the flag only when its trimmed contents equal the current version code. An unreadable
     * flag leaves recordedFor empty, which can never equal a version number or "?", so that flag
     * is deleted too.
     */
    static void clearStaleAttempt(Context context, File flag) {
        if (!flag.isFile()) {
            return;
        }
        String recordedFor = "";
        try (FileInputStream in = new FileInputStream(flag)) {
            // One read of at most 32 bytes; trim drops a trailing newline or spaces around the
            // number.
            byte[] buffer = new byte[32];
            int read = in.read(buffer);
            if (read > 0) {
                recordedFor = new String(buffer, 0, read, "UTF-8").trim();
            }
        } catch (Throwable ignored) {
        }
        if (!recordedFor.equals(versionCode(context))) {
            flag.delete();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the game draw into the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // API 30 and later allow drawing into the cutout on every edge; API 28 and 29 fall
            // back to short edges only.
            attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
        try {
            // Any throwable from SDL's setup is logged and the activity finishes, so the overlay
            // and the flag timer are never scheduled.
            super.onCreate(savedInstanceState);
        } catch (Throwable t) {
            Log.e("cricket", "native start failed", t);
            try { finish(); } catch (Throwable ignored) {}
            return;
        }
        // Posting defers the overlay until after onCreate returns, so it is added after SDL's own
        // views and sits above them.
        getWindow().getDecorView().post(this::addOverlay);

        // Once the game has run for a few seconds, the start no longer counts as an attempt.
        getWindow().getDecorView().postDelayed(() -> startedFlag().delete(), 4000);
    }

    /**
     * Gives subclasses the overlay; null until addOverlay has run.
     */
    protected ControlsView controls() {
        return controls;
    }

    /**
     * Sends a key code to the engine, with 1 for a press and 0 for a release.
     */
    public static native void nativeKey(int code, int down);

    /**
     * Builds the overlay in the variant chosen by usesBrianLaraControls, wires its key and
     * settings callbacks, and reapplies the stored fill preference before the overlay is shown.
     */
    private void addOverlay() {
        FrameLayout root = findViewById(android.R.id.content);
        controls = new ControlsView(this, usesBrianLaraControls());
        controls.setKeyListener((code, down) -> nativeKey(code, down ? 1 : 0));
        controls.setOnSettings(this::showSettings);
        // Also sets fillSupported, which showSettings reads to decide whether to offer the fill
        // checkbox.
        applyFill(controls.getFillPref());
        root.addView(controls, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Takes 1 to fill the screen and 0 otherwise.
     */
    public static native void nativeSetFill(int fill);

    /**
     * Passes the fill preference to the native side and notes whether it is supported:
     * a build without that entry point throws {@link UnsatisfiedLinkError}.
     */
    private void applyFill(boolean fill) {
        // The overlay's preference is set before the native call, so it is kept even when that
        // call throws.
        controls.setFillPref(fill);
        try {
            nativeSetFill(fill ? 1 : 0);
            fillSupported = true;
        } catch (UnsatisfiedLinkError e) {
            fillSupported = false;
        }
    }

    /**
     * Receives a slider's value, already shifted back by its lower bound.
     */
    private interface OnValue {
        void set(int value);
    }

    /**
     * Builds a scrolling sheet from the overlay's current preferences. Lambdas write edits into
     * one-element arrays, and all edits are applied only from a dialog button; closing the dialog
     * any other way discards them.
     */
    private void showSettings() {
        // Buttons may be held at the instant the sheet opens.
        controls.releaseAll();

        // Edited values are applied when one of the dialog buttons is tapped.
        final boolean[] stickMode = { controls.isStickMode() };
        final float[] scale = { controls.getScalePref() };
        final float[] opacity = { controls.getOpacityPref() };

        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels; half of it spaces the help text and the buttons label.
        final int pad = Math.round(getResources().getDisplayMetrics().density * 20);
        sheet.setPadding(pad, pad, pad, pad);

        if (usesBrianLaraControls()) {
            // How batting, bowling and the menus map onto the buttons.
            TextView help = new TextView(this);
            help.setText("Batting: aim with the stick, then HIT, DEF, LOFT or a SWEEP. "
                    + "RUN runs; \u25c0 \u25b6 step across the crease.\n\n"
                    + "Bowling: aim the circle with the stick and tap HIT to run in. Before the bar "
                    + "crosses the line, tap HIT for a normal ball, DEF or LOFT to break it, or "
                    + "RUN for a slower ball (SP1 and SP2 are the specials). Once it is bowled, the "
                    + "SWEEP buttons swing it.\n\n"
                    + "Menus: the stick moves, SELECT picks, BACK goes back. PAUSE pauses a match.\n\n"
                    + "Every button bowls as well as bats, so each one has two names. The small "
                    + "name is the other job; \u201cBowling names on the buttons\u201d below swaps "
                    + "which is big.");
            help.setTextSize(13);
            help.setPadding(0, 0, 0, pad / 2);
            sheet.addView(help);
        }

        RadioGroup group = new RadioGroup(this);
        RadioButton thumbstick = new RadioButton(this);
        RadioButton arrows = new RadioButton(this);
        thumbstick.setText("Thumbstick");
        // Fixed ids 1 and 2 let the checked id map straight to stickMode: 1 means thumbstick, 2
        // means arrows.
        thumbstick.setId(1);
        arrows.setText("Four arrows");
        arrows.setId(2);
        group.addView(thumbstick);
        group.addView(arrows);
        group.check(stickMode[0] ? 1 : 2);
        group.setOnCheckedChangeListener((g, id) -> stickMode[0] = id == 1);
        sheet.addView(group);

        // Sliders work in whole percent: a scale of 1.0 starts at 100, and moving to 85 stores
        // 0.85. Size spans 70 to 150, opacity 25 to 100.
        sheet.addView(slider("Size", 70, 150, Math.round(scale[0] * 100), v -> scale[0] = v / 100f));
        sheet.addView(slider("Opacity", 25, 100, Math.round(opacity[0] * 100), v -> opacity[0] = v / 100f));

        final CheckBox topBar = new CheckBox(this);
        topBar.setText(usesBrianLaraControls() ? "Show Pause / OK / SP1 / SP2"
                                               : "Show Esc / Enter / Spc / Ctrl / Alt");
        topBar.setChecked(controls.getTopBarPref());
        sheet.addView(topBar);

        // Created even when not shown, so the dialog buttons can read it; unshown, it still holds
        // the stored preference and applyFill just reapplies it.
        final CheckBox fill = new CheckBox(this);
        fill.setText("Fill the screen (widescreen)");
        fill.setChecked(controls.getFillPref());
        // Only offered when the native side supports it.
        if (fillSupported) {
            sheet.addView(fill);
        }

        // Only the Brian Lara controls have bowling names to show.
        final CheckBox bowlNames = new CheckBox(this);
        // Like fill, it exists even when hidden, so applySettings receives the unchanged
        // preference.
        bowlNames.setText("Bowling names on the buttons");
        bowlNames.setChecked(controls.getBowlNamesPref());
        if (usesBrianLaraControls()) {
            sheet.addView(bowlNames);
        }

        // One checkbox per button that can be hidden.
        final Set<String> hidden = new HashSet<>();
        final List<CheckBox> boxes = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        TextView buttonsLabel = new TextView(this);
        buttonsLabel.setText("Buttons on screen");
        buttonsLabel.setPadding(0, pad / 2, 0, 0);
        sheet.addView(buttonsLabel);
        // Each entry pairs an id in b[0] with a label in b[1]; a ticked box means shown, so a box
        // starts ticked unless its id is hidden.
        for (String[] b : controls.hideable()) {
            CheckBox cb = new CheckBox(this);
            cb.setText(b[1]);
            cb.setChecked(!controls.isHidden(b[0]));
            sheet.addView(cb);
            boxes.add(cb);
            ids.add(b[0]);
        }

        ScrollView scroll = new ScrollView(this);
        scroll.addView(sheet);

        // Rebuilds the hidden set from scratch out of the unticked boxes, pairing the parallel
        // boxes and ids lists by index; each button handler runs it before applying.
        Runnable readHidden = () -> {
            hidden.clear();
            for (int i = 0; i < boxes.size(); i++) {
                if (!boxes.get(i).isChecked()) {
                    hidden.add(ids.get(i));
                }
            }
        };

        // All three buttons apply the same settings first and differ only in what follows:
        // nothing, edit mode, or a layout reset.
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle("Controls")
                .setView(scroll)
                .setPositiveButton("Done", (dialog, which) -> {
                    readHidden.run();
                    controls.applySettings(stickMode[0], scale[0], opacity[0], topBar.isChecked(),
                            bowlNames.isChecked(), hidden);
                    applyFill(fill.isChecked());
                });
        b.setNeutralButton("Move controls", (dialog, which) -> {
            readHidden.run();
            controls.applySettings(stickMode[0], scale[0], opacity[0], topBar.isChecked(),
                    bowlNames.isChecked(), hidden);
            applyFill(fill.isChecked());
            // Edit mode starts after the settings are applied, so controls are dragged at their
            // new size and visibility.
            controls.setEditing(true);
            Toast.makeText(this, "Drag the controls where you want them, then tap the gear.",
                    Toast.LENGTH_LONG).show();
        });
        // Puts every control back in its default place.
        b.setNegativeButton("Reset layout", (dialog, which) -> {
            readHidden.run();
            controls.applySettings(stickMode[0], scale[0], opacity[0], topBar.isChecked(),
                    bowlNames.isChecked(), hidden);
            applyFill(fill.isChecked());
            controls.resetPositions();
        });
        b.show();
    }

    /**
     * Maps lo to hi onto a SeekBar running from 0 to hi - lo. For Size, lo 70 and hi 150 give max
     * 80; value 100 sets progress 30, and progress 30 reports 70 + 30 = 100. A start value outside
     * the range is clamped on the bar, while the caption shows it unchanged until the bar moves.
     */
    private View slider(String label, int lo, int hi, int value, OnValue out) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        final TextView caption = new TextView(this);
        caption.setText(label + "   " + value + "%");
        SeekBar bar = new SeekBar(this);
        bar.setMax(hi - lo);
        // Set before the listener is attached, so the starting position does not call out.
        bar.setProgress(Math.max(0, Math.min(hi - lo, value - lo)));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                int v = lo + progress;
                caption.setText(label + "   " + v + "%");
                out.set(v);
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        row.addView(caption);
        row.addView(bar);
        return row;
    }

    /**
     * Releases the on-screen buttons and sends a key-up for every key, so nothing
     * stays held when the activity loses focus or pauses.
     */
    private void releaseAll() {
        if (controls != null) {
            controls.releaseAll();
        }
        // Every key in ALL_KEYS gets a key-up, including keys the overlay never pressed.
        for (int k : ControlsView.ALL_KEYS) {
            nativeKey(k, 0);
        }
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause, so the key-ups are sent ahead of SDL's own pause handling.
        releaseAll();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Opening the settings dialog also takes focus from this window, so this runs then as
        // well.
        if (!hasFocus) {
            releaseAll();
        }
    }
}
