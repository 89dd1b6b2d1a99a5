/*
 * Exercises the in-app web game screen and the custom-tab path. A game opened through the hub
 * bridge loads in WebGameActivity, stays on its own hosts and takes keys from an on-screen pad. A
 * toolbar toggles the pad and leaves after confirmation, and a card recovers from load errors. A
 * custom-tab game opens outside as a view intent with a session extra.
 */
package com.draralor.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebGameTest {

    @Test
    public void inAppWebGameKeepsToItsHostsAndDrivesThePageWithThePad() throws Exception {
        Hub hub = Hub.open();
        hub.bridge.play("neon-runner");
        Intent open = hub.nextActivity();
        assertEquals("neon-runner", open.getStringExtra("game"));
        // The activity is built from the intent that play started, so the game extra picks the
        // start URL.
        WebGameActivity game = Robolectric.buildActivity(WebGameActivity.class, open).setup().get();
        assertEquals("https://play.neonrunner.example/game/", shadowOf(game.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(game.web).getWebViewClient();
        // A subdomain of the game's host stays in the WebView; any other host goes to an outside
        // viewer.
        assertFalse(client.shouldOverrideUrlLoading(game.web, Hub.request("https://cdn.neonrunner.example/level", true)));
        assertTrue(client.shouldOverrideUrlLoading(game.web, Hub.request("https://news.example/story", true)));
        assertEquals("https://news.example/story", hub.nextActivity().getDataString());

        // The pad's first button (JUMP, KeyZ) sits in the bottom-right corner; its key goes to the page.
        StringBuilder keys = new StringBuilder();
        // Swapping web for a WebView that only records keys shows what the pad sends, which works
        // because the pad reaches game.web when it dispatches.
        game.web = new WebView(game) {
            @Override public boolean dispatchKeyEvent(KeyEvent e) {
                keys.append(e.getKeyCode()).append(e.getAction() == KeyEvent.ACTION_DOWN ? "+ " : "- ");
                return true;
            }
        };
        assertEquals(View.VISIBLE, game.pad.getVisibility());
        assertEquals("JUMP", game.pad.buttons.get(0).label);
        // On a 1920 by 1080 layout, the tap at 1862,1022 lands 58 pixels from the right and bottom
        // edges, on the first button, and sends Z down then up.
        game.pad.layout(0, 0, 1920, 1080);
        BrianTest.tap(game.pad, 1862, 1022);
        assertEquals(KeyEvent.KEYCODE_Z + "+ " + KeyEvent.KEYCODE_Z + "- ", keys.toString());

        // The bar: pad toggle (remembered), then leave with confirmation.
        game.bar.getChildAt(0).performClick();
        // The first bar child hides the pad and stores false under the game id in the web-pad
        // preferences; a second click shows it again.
        assertEquals(View.GONE, game.pad.getVisibility());
        assertFalse(Hub.app().getSharedPreferences("web-pad", 0).getBoolean("neon-runner", true));
        game.bar.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, game.pad.getVisibility());

        // A page that fails shows the card; Try again loads the game again.
        client.onReceivedError(game.web, Hub.request("https://play.neonrunner.example/game/", true), null);
        // The load error takes effect once the main looper runs; the failure card is then the
        // frame's last child, and its third child retries and clears failed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.failed);
        ViewGroup card = (ViewGroup) game.frame.getChildAt(game.frame.getChildCount() - 1);
        card.getChildAt(2).performClick();
        assertFalse(game.failed);

        // The fourth bar child asks for confirmation, and the positive button finishes the
        // activity.
        game.bar.getChildAt(3).performClick();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void chromeEntryOpensACustomTab() throws Exception {
        Hub hub = Hub.open();
        // A custom-tab game starts a view intent whose extras hold the custom tabs session key.
        hub.bridge.play("chess-tab");
        Intent tab = hub.nextActivity();
        assertEquals("https://chess.example/m/play", tab.getDataString());
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
    }
}
