package com.draralor.games;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

/** Runs the native {@code brianlara} engine on the installed game with the Brian Lara controls. */
public class BrianLaraActivity extends CricketActivity {

    /** The running game screen, so the engine's menu reports reach its controls. */
    private static volatile BrianLaraActivity current;

    /** Where the game files live; created when missing. */
    static File gameDir(Context context) {
        File dir = new File(context.getFilesDir(), "brian-lara");
        dir.mkdirs();
        return dir;
    }

    /** Creates the folders the engine writes into. */
    static void makeTree(Context context) {
        new File(gameDir(context), "Game/save").mkdirs();
    }

    /** Flag file marking a native start that has not yet run for a few seconds; Cricket 07 keeps its own. */
    static File attemptFlag(Context context) {
        return new File(context.getFilesDir(), "brianlara-native-attempt");
    }

    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", "brianlara"};
    }

    @Override
    protected String[] getArguments() {
        return new String[] { gameDir(this).getAbsolutePath() };
    }

    @Override
    protected boolean usesBrianLaraControls() {
        return true;
    }

    @Override
    protected File startedFlag() {
        return attemptFlag(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        current = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Called by the engine when it shows (1) or leaves (0) a menu; switches the pad set on the UI thread. */
    static void engineMenu(int state) {
        BrianLaraActivity screen = current;
        if (screen == null) return;
        screen.runOnUiThread(() -> {
            if (screen.controls() != null) screen.controls().setMenuState(state);
        });
    }
}
