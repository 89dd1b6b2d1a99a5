// Stand-in for SDL2's Java activity (org.libsdl.app.SDLActivity), which no registry serves.
// Like SDL's, onCreate loads every library getLibraries() names and shows a surface for the game;
// here the surface is a plain black view and the arguments are only logged.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class SDLActivity extends Activity {

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) System.loadLibrary(lib);
        Log.i("SDL", "main arguments: " + String.join(" ", getArguments()));
        View surface = new View(this);
        surface.setBackgroundColor(0xFF000000);
        setContentView(surface);
    }
}
