/*
 * Draws a translucent overlay of touch pads and an optional analog stick, turns multi-touch input
 * into key down/up events for a KeyListener, and keeps layout and appearance choices in
 * SharedPreferences. The constructor builds one of two pad sets depending on brianLara and
 * restores saved offsets. layoutPads then places everything whenever the size or the settings
 * change. Touches flow through onTouchEvent into press, lift and set, which report only real state
 * changes; in arrange mode editTouch drags pads or the stick instead and saves offsets on release.
 * syncLoft adds LSHIFT around WASD events, and in the brianLara layout menuState decides which
 * pads show and what the arrow cross and stick send.
 */
package com.draralor.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Floating on-screen controls. Pads and the stick emit USB HID keyboard usage codes
 * through a {@link KeyListener}.
 */
public final class ControlsView extends View {
    /**
     * Gets one call per key transition: set, moveStick and centreStick call it only when a key's
     * reported state actually changes.
     */
    interface KeyListener {
        void onKey(int hidUsage, boolean down);
    }

    private static final int KEY_A = 4;
    private static final int KEY_D = 7;

    private static final int KEY_S = 22;
    private static final int KEY_W = 26;
    private static final int LSHIFT = 0xE1;
    private static final int ESCAPE = 0x29;
    private static final int KP1 = 0x59;
    private static final int KP2 = 0x5A;
    private static final int KP3 = 0x5B;
    private static final int KP4 = 0x5C;
    private static final int KP6 = 0x5E;
    private static final int KP7 = 0x5F;
    private static final int KP8 = 0x60;
    private static final int KP9 = 0x61;
    private static final int RETURN = 0x28;
    private static final int UP = 0x52;
    private static final int DOWN = 0x51;

    private static final int LEFT = 0x50;
    private static final int RIGHT = 0x4F;
    private static final int LCTRL = 0xE0;

    private static final int LALT = 0xE2;
    private static final int SPACE = 0x2C;
    /** WASD usages the arrow cross sends while menuState is 0. */
    private static final int[] AIM_USAGE = {KEY_A, KEY_D, KEY_W, KEY_S};
    /**
     * Gathers the arrow, WASD, top-row, modifier and keypad usages defined here into one
     * package-visible array.
     */
    static final int[] ALL_KEYS = {
        LEFT, RIGHT, UP, DOWN, KEY_W, KEY_A, KEY_S, KEY_D,
        ESCAPE, LSHIFT, RETURN, SPACE, LCTRL, LALT,
        KP1, KP2, KP3, KP4, KP6, KP7, KP8, KP9
    };
    private static final String PREFS = "cricket-controls-v1";
    /**
     * Values for Pad.show; visible() applies them only when brianLara is set, so in the other
     * layout the show class has no effect.
     */
    private static final int SHOW_ALWAYS = 0;
    private static final int SHOW_PLAY = 1;
    private static final int SHOW_MENU = 2;
    private static final int SHOW_NOT_MENU = 3;
    private static final int[] STICK_USAGE = {LEFT, RIGHT, UP, DOWN};
    /**
     * Preference keys; pad offsets go under K_OFF plus the offKey suffix plus x or y, and the
     * stick offset goes under K_OFF plus sx and sy.
     */
    private static final String K_SCALE = "scale";
    private static final String K_ALPHA = "alpha";
    private static final String K_STICK = "stick";
    private static final String K_BOWLNAMES = "bowlnames";
    private static final String K_HIDE = "hidden";

    private static final String K_TOPBAR = "topbar";
    private static final String K_OFF = "off";
    private static final String K_FILL = "fill";

    private final List<Pad> pads = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    /**
     * Chooses the keypad layout with menu-dependent pads when true, and the WASD layout with a
     * LOFT toggle when false.
     */
    private final boolean brianLara;
    private final float dp;
    /**
     * Pads reached through topRow, all hidden at once when topBar is off.
     */
    private final List<Pad> topPads = new ArrayList<>();
    /**
     * The four arrow pads in STICK_USAGE order (left, right, up, down); that index also selects
     * the matching AIM_USAGE entry.
     */
    private final List<Pad> arrowCross = new ArrayList<>();
    /**
     * Holds hideKey strings and is saved as one joined string.
     */
    private final Set<String> hidden = new HashSet<>();
    private SharedPreferences prefs;
    private KeyListener listener;
    private Runnable onSettings;
    private boolean stickMode = true;
    private boolean bowlNames;
    private float scale = 1f;
    private float opacity = 0.60f;
    private float stickCx;
    private float stickCy;
    private float stickR;
    private float knobR;
    private float knobX;
    private float knobY;
    /**
     * Pointer id driving the stick, or -1 when no pointer is.
     */
    private int stickPointer = -1;
    /**
     * Directions the stick currently holds, indexed left, right, up, down, so that only changes
     * are reported.
     */
    private final boolean[] stickKeys = new boolean[4];
    /**
     * Maps each pointer id to the pad it first landed on; later moves of that pointer affect only
     * that pad.
     */
    private final Map<Integer, Pad> owner = new HashMap<>();

    /* ---- per-layout key assignment ---- */
    private int shotMain;
    private int shotRight;

    private int shotUp;
    private int shotLeft;
    private int modifier;
    private int[] topRow;
    private Pad sweepPlus;
    private Pad selectPad;
    private Pad backPad;
    private Pad stepLeft;
    private Pad stepRight;
    private boolean topBar = true;

    // whether LSHIFT is currently being sent to the listener
    private boolean loftHeld;

    /**
     * Arrange-mode drag state: the pad or stick being moved and the last touch point, used to turn
     * each move into a delta.
     */
    private Pad dragging;
    private boolean dragStick;
    private float dragX, dragY;
    private float stickOx, stickOy;
    /**
     * Bounds of the gear button, recomputed by layoutPads; tapping it opens settings or leaves
     * arrange mode.
     */
    private final Rect settings = new Rect();

    ControlsView(Context context) {
        this(context, false);
    }

    ControlsView(Context context, boolean brianLara) {
        super(context);
        this.brianLara = brianLara;
        // Sizes below are in dp, multiplied by this density to get pixels.
        dp = context.getResources().getDisplayMetrics().density;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        stickMode = prefs.getBoolean(K_STICK, true);
        bowlNames = prefs.getBoolean(K_BOWLNAMES, false);
        // Splitting an empty preference yields one empty piece, which the isEmpty check drops, so
        // nothing saved means nothing hidden.
        for (String s : prefs.getString(K_HIDE, "").split("\u001E")) if (!s.isEmpty()) hidden.add(s);
        topBar = prefs.getBoolean(K_TOPBAR, true);
        scale = prefs.getFloat(K_SCALE, 1f);
        // With nothing saved, opacity starts at 0.82 and replaces the field's initial value.
        opacity = prefs.getFloat(K_ALPHA, 0.82f);
        stickOx = prefs.getFloat(K_OFF + "sx", 0);
        stickOy = prefs.getFloat(K_OFF + "sy", 0);
        setLayerType(LAYER_TYPE_HARDWARE, null);

        // The arrow pads go in first in both layouts, so pad(LEFT) and the others always find
        // these rather than later pads with the same usage.
        pads.add(new Pad(LEFT, "◀", false, false));
        pads.add(new Pad(RIGHT, "▶", false, false));
        pads.add(new Pad(UP, "▲", false, false));
        pads.add(new Pad(DOWN, "▼", false, false));
        // Shot slots use keypad 2, 6, 8 and 4, with keypad 1 in the modifier slot; each shot pad
        // carries a sub label shown when bowlNames is on.
        if (brianLara) {
            shotMain = KP2;
            shotRight = KP6;
            shotUp = KP8;
            shotLeft = KP4;
            modifier = KP1;
            topRow = new int[]{ESCAPE, RETURN, KP9, KP7};
            pads.add(new Pad(KP2, "HIT", "bowl", false, false, SHOW_PLAY));
            pads.add(new Pad(KP6, "LOFT", "break ▶", false, false, SHOW_PLAY));
            pads.add(new Pad(KP8, "RUN", "slower", false, false, SHOW_PLAY));
            pads.add(new Pad(KP4, "DEF", "◀ break", false, false, SHOW_PLAY));
            pads.add(new Pad(KP1, "SWEEP", "◀ swing", false, true, SHOW_PLAY));
            sweepPlus = new Pad(KP3, "SWEEP+", "swing ▶", false, true, SHOW_PLAY);
            pads.add(sweepPlus);
            pads.add(new Pad(ESCAPE, "PAUSE", null, false, true, SHOW_NOT_MENU));
            pads.add(new Pad(RETURN, "OK", null, false, true, SHOW_PLAY));
            pads.add(new Pad(KP7, "SP1", null, false, true, SHOW_PLAY));
            pads.add(new Pad(KP9, "SP2", null, false, true, SHOW_PLAY));
            // SELECT / BACK show only in the menu; the step pads only outside it
            selectPad = new Pad(RETURN, "SELECT", null, false, false, SHOW_MENU);
            pads.add(selectPad);
            backPad = new Pad(ESCAPE, "BACK", null, false, false, SHOW_MENU);
            pads.add(backPad);
            // stepLeft and stepRight share their usage with arrow pads, and selectPad and backPad
            // share theirs with OK and PAUSE; offKey appends the label so their saved offsets stay
            // separate.
            stepLeft = new Pad(LEFT, "◀", "step", false, true, SHOW_PLAY);
            pads.add(stepLeft);
            stepRight = new Pad(RIGHT, "▶", "step", false, true, SHOW_PLAY);
            pads.add(stepRight);
        } else {
            shotMain = KEY_S;
            shotRight = KEY_D;
            shotUp = KEY_W;
            shotLeft = KEY_A;
            modifier = LSHIFT;
            topRow = new int[]{ESCAPE, SPACE, RETURN, LCTRL, LALT};
            pads.add(new Pad(KEY_S, "S", false, false));
            pads.add(new Pad(KEY_D, "D", false, false));
            pads.add(new Pad(KEY_W, "W", false, false));
            pads.add(new Pad(KEY_A, "A", false, false));
            pads.add(new Pad(LSHIFT, "LOFT", true, true));
            pads.add(new Pad(RETURN, "OK", false, true));
            pads.add(new Pad(SPACE, "SPC", false, true));
            pads.add(new Pad(ESCAPE, "ESC", false, true));
            pads.add(new Pad(LCTRL, "CTRL", false, true));
            pads.add(new Pad(LALT, "ALT", false, true));
        }
        // Saved offsets are found through offKey, so its key format must stay the same for stored
        // positions to match.
        for (Pad p : pads) { p.ox = prefs.getFloat(offKey(p) + "x", 0); p.oy = prefs.getFloat(offKey(p) + "y", 0); }
        // pad(u) returns the first pad with that usage, so in the brianLara layout the top row
        // becomes PAUSE, OK, SP2 and SP1, not BACK or SELECT.
        for (int u : topRow) { Pad p = pad(u); if (p != null) topPads.add(p); }
        // Same order as AIM_USAGE (A, D, W, S), which keyFor relies on.
        for (int u : STICK_USAGE) arrowCross.add(pad(u));
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        line.setStyle(Paint.Style.STROKE);
    }

    void setKeyListener(KeyListener l) { listener = l; }

    void setOnSettings(Runnable r) { onSettings = r; }

    boolean isStickMode() { return stickMode; }

    float getScalePref() { return scale; }

    float getOpacityPref() { return opacity; }

    boolean getTopBarPref() { return topBar; }

    /**
     * Read from prefs on each call rather than cached in a field.
     */
    boolean getFillPref() { return prefs.getBoolean(K_FILL, true); }

    void setFillPref(boolean v) { prefs.edit().putBoolean(K_FILL, v).apply(); }

    /** stable hide-key for a pad: label and sub joined by a unit separator */
    static String hideKey(String label, String sub) { return label + "\u001F" + (sub == null ? "" : sub); }

    private static String hideKey(Pad p) { return hideKey(p.label, p.sub); }

    /** Offset key prefix: off<usage>, plus the label for a pad that shares its usage with an earlier pad. */
    private String offKey(Pad p) { return K_OFF + p.usage + (pad(p.usage) == p ? "" : p.label); }

    /** everything that can be hidden: each pad as {key, display} */
    List<String[]> hideable() {
        List<String[]> out = new ArrayList<>();
        for (Pad p : pads) {
            if (arrowCross.contains(p)) continue;   // joystick mode hides the d-pad itself
            // A pad with a sub label shows both, for example "SWEEP+  (swing ▶)".
            String disp = (p.sub != null && !p.sub.isEmpty()) ? p.label + "  (" + p.sub + ")" : p.label;
            out.add(new String[]{hideKey(p), disp});
        }
        return out;
    }

    boolean isHidden(String key) { return hidden.contains(key); }

    boolean getBowlNamesPref() { return bowlNames; }

    /**
     * Passes the current bowlNames and the hidden set itself, which the identity check in the full
     * overload leaves untouched.
     */
    void applySettings(boolean stick, float sc, float op, boolean topBar) { applySettings(stick, sc, op, topBar, bowlNames, hidden); }

    void applySettings(boolean stick, float sc, float op, boolean topBar, boolean bowlNames, Set<String> hideSet) {
        // Releasing first means no key stays down across a change of mode, visibility or layout.
        releaseAll();
        stickMode = stick;
        this.topBar = topBar;
        this.bowlNames = bowlNames;
        // If hideSet were hidden itself, clear would empty it before the copy, so the identity
        // check skips both steps.
        if (hideSet != hidden) { hidden.clear(); hidden.addAll(hideSet); }
        // Clamped before saving, for example sc 2.0 becomes 1.5 and op 0.1 becomes 0.25.
        scale = Math.max(0.7f, Math.min(1.5f, sc));
        opacity = Math.max(0.25f, Math.min(1f, op));
        StringBuilder hb = new StringBuilder();
        // Joined in HashSet iteration order; the constructor's split reads it back in any order.
        for (String s : hidden) { if (hb.length() > 0) hb.append('\u001E'); hb.append(s); }
        prefs.edit().putBoolean(K_STICK, stickMode).putBoolean(K_TOPBAR, this.topBar)
            .putBoolean(K_BOWLNAMES, this.bowlNames).putString(K_HIDE, hb.toString())
            .putFloat(K_SCALE, scale).putFloat(K_ALPHA, opacity).apply();
        // layoutPads returns at once while the view still has zero size, and onSizeChanged lays
        // out later.
        layoutPads(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        layoutPads(w, h);
    }

    /**
     * Linear search in insertion order; returns null when no pad has the usage, for example
     * pad(KEY_S) in the brianLara layout.
     */
    private Pad pad(int usage) {
        for (Pad p : pads) if (p.usage == usage) return p;
        return null;
    }

    /**
     * Every position is rebuilt from the defaults and the saved offsets are added at the end, so
     * repeated calls never stack offsets.
     */
    private void layoutPads(int w, int h) {
        if (w == 0 || h == 0) return;
        float margin = dp * 34f;
        float s = scale;
        stickR = dp * 74f * s;
        knobR = dp * 30f * s;
        stickCx = margin + stickR + stickOx;
        // The brianLara layout lifts the stick by 17% of the height, for example about 184 px on a
        // 1080 px tall view.
        stickCy = (h - margin) - stickR + stickOy - (brianLara ? h * 0.17f : 0f);
        knobX = stickCx;
        knobY = stickCy;
        float padR = dp * 34f * s;
        float off = dp * 44f * s;
        // The arrow cross sits on the stick centre, 44 dp out on each side, and stays hidden in
        // stick mode.
        place(pad(LEFT), stickCx - off, stickCy, padR, padR);
        place(pad(RIGHT), stickCx + off, stickCy, padR, padR);
        place(pad(UP), stickCx, stickCy - off, padR, padR);
        place(pad(DOWN), stickCx, stickCy + off, padR, padR);
        float shotR = dp * 40f * s;
        float spread = dp * 54f * s;
        // With dp 2 and scale 1, margin is 68, shotR 80 and spread 108 px, so the cluster centre
        // x0 is w − 256; the main pad sits spread below it, with the others left, right and above.
        float x0 = w - margin - shotR - spread;
        float y0 = h - margin - shotR - spread;
        Pad centre = pad(shotMain);
        float cy = y0 + spread;
        // The main pad is drawn 18% larger than the other shot pads.
        float cText = shotR * 1.18f;
        place(centre, x0, cy, cText, cText);
        place(pad(shotRight), x0 + spread, y0, shotR, shotR);
        place(pad(shotUp), x0, y0 - spread, shotR, shotR);
        place(pad(shotLeft), x0 - spread, y0, shotR, shotR);
        float mw = dp * 60f * s;
        float mh = dp * 34f * s;
        float gapM = dp * 14f;
        // The modifier pill sits left of the left shot pad, on the main pad's row.
        place(pad(modifier), x0 - spread - gapM - mw, cy, mw, mh);
        if (brianLara) {
            // SWEEP+ sits above the modifier
            place(sweepPlus, x0 - spread - shotR - dp * 6f - mw, cy - mh * 2f - dp * 10f, mw, mh);
            // SELECT takes HIT's spot, BACK sits left of it, the step pads go above the stick
            place(selectPad, x0, cy, cText, cText);
            // BACK is placed left of SELECT, using SELECT's larger radius so the two don't
            // overlap.
            place(backPad, x0 - cText - shotR - dp * 14f, cy, shotR, shotR);
            float sxl = dp * 30f * s;
            float syl = dp * 24f * s;
            float sy = stickCy - stickR - syl - dp * 14f * s;
            place(stepLeft, stickCx - sxl - dp * 6f, sy, sxl, syl);
            place(stepRight, stickCx + sxl + dp * 6f, sy, sxl, syl);
        }
        // Top-strip pads are laid out every step = 2·barW + barGap, left to right in the brianLara
        // layout and right to left otherwise.
        float barH = dp * 24f * s;
        float barW = dp * 46f * s;
        float barGap = dp * 12f;
        float strip = 0.6f * margin + barH;
        float cx = brianLara ? margin + barW : w - margin - barW;
        float step = 2 * barW + barGap;
        float dir = brianLara ? 1f : -1f;
        // The first slot from the left edge is left free for the gear button.
        if (brianLara) cx += step;
        for (int u : topRow) {
            place(pad(u), cx, strip, barW, barH);
            cx += dir * step;
        }
        // In the WASD layout cx has already moved one step past the last top-row pad, so the gear
        // ends up to the left of that pad.
        float startX = brianLara ? margin + barW : cx - barW;
        // The gear rect gets no user offset and cannot be dragged.
        settings.set((int) (startX - barW), (int) (strip - barH), (int) (startX + barW), (int) (strip + barH));
        // keep dragged positions on-screen
        for (Pad p : pads) {
            // The offset is applied and the result clamped so the whole pad stays in the view; the
            // stored ox and oy themselves are not changed.
            p.cx = Math.max(p.rx, Math.min(w - p.rx, p.cx + p.ox));
            p.cy = Math.max(p.ry, Math.min(h - p.ry, p.cy + p.oy));
        }
        stickCx = Math.max(stickR, Math.min(w - stickR, stickCx));
        stickCy = Math.max(stickR, Math.min(h - stickR, stickCy));
        knobX = stickCx;
        knobY = stickCy;
        // On API 29 and later, system edge swipes are kept away from the control areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setSystemGestureExclusionRects(exclusionRects());
    }

    private static void place(Pad p, float cx, float cy, float rx, float ry) {
        if (p == null) return;
        p.cx = cx;
        p.cy = cy;
        p.rx = rx;
        p.ry = ry;
    }

    /**
     * Rects are in view pixels; the second one is added only when S, A and W pads all exist, which
     * is the WASD layout.
     */
    private List<Rect> exclusionRects() {
        List<Rect> r = new ArrayList<>();
        // keep system edge gestures off the stick and the shot cluster
        r.add(new Rect((int) (stickCx - stickR), (int) (stickCy - stickR),
            (int) (stickCx + stickR), (int) (stickCy + stickR)));
        Pad sPad = pad(KEY_S), aPad = pad(KEY_A), wPad = pad(KEY_W);
        if (sPad != null && aPad != null && wPad != null) {
            // Twice S's radius to the right reaches D's edge by default: 2 × 1.18 × 40 = 94.4 dp
            // against 54 + 40 = 94 dp.
            r.add(new Rect((int) (aPad.cx - aPad.rx), (int) (wPad.cy - wPad.ry),
                (int) (sPad.cx + sPad.rx * 2f), (int) (sPad.cy + sPad.ry)));
        }
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Opacity turned into an 8-bit alpha, for example 0.82 gives 209.
        int a = (int) (255 * opacity);
        for (Pad p : pads) if (visible(p)) drawPad(canvas, p, a);
        // The stick is drawn after the pads so it sits on top of them, and the gear is drawn last,
        // even in arrange mode.
        if (stickMode) drawStick(canvas, a);
        drawPill(canvas, settings.exactCenterX(), settings.exactCenterY(),
            settings.width() / 2f, settings.height() / 2f, "⚙", null, false, a, true);
    }

    /**
     * Before setMenuState is first called, menuState is −1 and counts as outside the menu:
     * SHOW_PLAY and SHOW_NOT_MENU pads show, SHOW_MENU pads don't.
     */
    private boolean visible(Pad p) {
        if (stickMode && arrowCross.contains(p)) return false;
        if (brianLara) {
            if (p.show == SHOW_PLAY && menuState == 1) return false;
            if (p.show == SHOW_MENU && menuState != 1) return false;
            if (p.show == SHOW_NOT_MENU && menuState == 1) return false;
        }
        if (hidden.contains(hideKey(p))) return false;
        if (topPads.contains(p) && !topBar) return false;
        return true;
    }

    private void drawPad(Canvas canvas, Pad p, int a) {
        String main = p.label;
        String subTxt = p.sub;
        // With bowlNames on, "HIT" over "bowl" becomes "bowl" over "HIT"; pads without a sub label
        // draw unchanged.
        if (bowlNames && subTxt != null && !subTxt.isEmpty()) { main = subTxt; subTxt = p.label; }
        drawPill(canvas, p.cx, p.cy, p.rx, p.ry, main, subTxt, p.down, a, p.pill);
    }

    private void drawPill(Canvas canvas, float cx, float cy, float rx, float ry,
                          String main, String sub, boolean down, int a, boolean round) {
        // A pressed pad flips to a light fill with dark outline and text, and its fill alpha rises
        // by 40, capped at 255.
        fill.setColor(Color.argb(down ? Math.min(255, a + 40) : a,
            down ? 236 : 16, down ? 240 : 20, down ? 245 : 26));
        line.setColor(Color.argb(Math.min(255, a + 30),
            down ? 16 : 255, down ? 20 : 255, down ? 26 : 255));
        line.setStrokeWidth(dp * 2f);
        // Pills are rounded rects with corner radius ry; circles use rx only, while hit() still
        // tests an rx by ry ellipse.
        if (round) {
            RectF oval = new RectF(cx - rx, cy - ry, cx + rx, cy + ry);
            canvas.drawRoundRect(oval, ry, ry, fill);
            canvas.drawRoundRect(oval, ry, ry, line);
        } else {
            canvas.drawCircle(cx, cy, rx, fill);
            canvas.drawCircle(cx, cy, rx, line);
        }
        text.setColor(Color.argb(Math.min(255, a + 60),
            down ? 16 : 255, down ? 20 : 255, down ? 26 : 255));
        // Text starts at the smaller of 1.15·ry and 0.92·rx and is then shrunk to fit the width
        // cap.
        float base = Math.min(ry * 1.15f, rx * 0.92f);
        float cap = rx * (round ? 1.8f : 1.55f);   // pills allow wider text than circles
        if (sub == null) {
            fitText(main, base, cap);
            text.getTextBounds(main, 0, main.length(), bounds);
            // Subtracting the bounds' centre puts the glyph's centre on cy rather than its
            // baseline.
            canvas.drawText(main, cx, cy - bounds.exactCenterY(), text);
        } else {
            // Two-line pads: the main text at 78% size sits slightly above centre and the sub text
            // at 46% sits below.
            fitText(main, base * 0.78f, cap);
            text.getTextBounds(main, 0, main.length(), bounds);
            canvas.drawText(main, cx, cy - ry * 0.12f - bounds.exactCenterY(), text);
            fitText(sub, base * 0.46f, cap);
            text.getTextBounds(sub, 0, sub.length(), bounds);
            canvas.drawText(sub, cx, cy + ry * 0.48f - bounds.exactCenterY(), text);
        }
    }

    /**
     * Shrinks in proportion when too wide, for example want 40, cap 60 and a measured width of 80
     * give size 30.
     */
    private void fitText(String glyph, float want, float cap) {
        text.setTextSize(want);
        float wide = text.measureText(glyph);
        if (wide > cap) text.setTextSize(want * cap / wide);
    }

    private void drawStick(Canvas canvas, int a) {
        // The stick base is drawn at 55% of the pad alpha with a white ring, and the knob is drawn
        // light with a dark ring.
        fill.setColor(Color.argb((int) (a * 0.55f), 16, 20, 26));
        canvas.drawCircle(stickCx, stickCy, stickR, fill);
        line.setColor(Color.argb(Math.min(255, a), 255, 255, 255));
        line.setStrokeWidth(dp * 2f);
        canvas.drawCircle(stickCx, stickCy, stickR, line);
        fill.setColor(Color.argb(Math.min(255, a + 30), 238, 242, 247));
        canvas.drawCircle(knobX, knobY, knobR, fill);
        line.setColor(Color.argb(Math.min(255, a), 16, 20, 26));
        canvas.drawCircle(knobX, knobY, knobR, line);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        // In arrange mode every touch goes to editTouch and no keys are sent.
        if (editing) return editTouch(e, action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int idx = e.getActionIndex();
                int id = e.getPointerId(idx);
                float x = e.getX(idx), y = e.getY(idx);
                // The gear is checked first; its pointer is never tracked, so its later up event
                // changes nothing.
                if (settings.contains((int) x, (int) y)) {
                    if (onSettings != null) onSettings.run();
                    return true;
                }
                // find returns the first visible pad in list order whose shape contains the point.
                Pad p = find(x, y);
                if (p != null) {
                    owner.put(id, p);
                    press(p, id);
                } else if (stickMode && stickPointer < 0 && within(x, y, stickCx, stickCy, stickR * 1.25f)) {
                    stickPointer = id;
                    moveStick(x, y);
                } else {
                    // A touch on empty space is not consumed; for ACTION_DOWN that also means the
                    // rest of the gesture isn't delivered here.
                    return false;
                }
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // A move event carries every pointer, so each one is checked against the stick or
                // its owning pad.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    float x = e.getX(i), y = e.getY(i);
                    if (id == stickPointer) {
                        moveStick(x, y);
                        continue;
                    }
                    Pad p = owner.get(id);
                    // Toggle pads ignore sliding; momentary pads lift when the finger slides off
                    // and press again when it slides back.
                    if (p == null || p.toggle) continue;
                    if (p.hit(x, y)) press(p, id);
                    else lift(p, id);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int id = e.getPointerId(e.getActionIndex());
                // A pointer owns either the stick or a pad, never both, so at most one of these
                // branches acts.
                if (id == stickPointer) {
                    stickPointer = -1;
                    centreStick();
                }
                Pad p = owner.remove(id);
                if (p != null) lift(p, id);
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                releaseAll();
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /**
     * Compares squared distances, so no square root is needed.
     */
    private static boolean within(float x, float y, float cx, float cy, float r) {
        float dx = x - cx, dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }

    private Pad find(float x, float y) {
        for (Pad p : pads) {
            if (visible(p) && p.hit(x, y)) return p;
        }
        return null;
    }

    /**
     * The pointer id is added once, so repeated presses from move events neither duplicate it nor
     * re-send the key.
     */
    private void press(Pad p, int id) {
        if (!p.on.contains(id)) p.on.add(id);
        if (p.toggle) return;           // actual press toggles on release
        set(p, true);
    }

    private void lift(Pad p, int id) {
        // The Integer cast selects remove(Object); a plain int would call remove(int index).
        p.on.remove((Integer) id);
        // The key changes only when the last pointer leaves; a toggle flips at that point, so
        // tapping LOFT once latches it and tapping again releases it.
        if (!p.on.isEmpty()) return;
        if (p.toggle) set(p, !p.down);
        else set(p, false);
    }

    /**
     * Tests pad usages, not what keyFor sends, so arrow pads sending WASD in menu state 0 don't
     * count.
     */
    private boolean shotDown() {
        // true while any WASD pad is held
        for (Pad b : pads) if (b.down && (b.usage == KEY_W || b.usage == KEY_A || b.usage == KEY_S || b.usage == KEY_D)) return true;
        return false;
    }

    /** LSHIFT is sent only while LOFT is toggled on and a WASD pad is held. */
    private void syncLoft() {
        // Only the WASD layout has an LSHIFT pad; in the brianLara layout p is null and LSHIFT is
        // never sent.
        Pad p = pad(LSHIFT);
        boolean held = p != null && p.down && shotDown();
        // Sends only on a change: with LOFT on, pressing W sends LSHIFT down then W down, and
        // releasing W sends W up then LSHIFT up.
        if (held == loftHeld) return;
        loftHeld = held;
        if (listener != null) listener.onKey(LSHIFT, held);
    }

    /**
     * No-op when the state is unchanged, which keeps repeated press and lift calls from sending
     * duplicate events.
     */
    private void set(Pad p, boolean down) {
        if (p.down == down) return;
        p.down = down;
        if (p.usage == LSHIFT) {
            syncLoft();            // LOFT itself only changes the modifier
            return;
        }
        if (down) {
            syncLoft();            // modifier goes down before the key…
            if (listener != null) listener.onKey(keyFor(p), true);
        } else {
            if (listener != null) listener.onKey(keyFor(p), false);
            syncLoft();            // …and comes up after it
        }
    }

    /* ---- menu state (brianLara only) ---- */

    /** -1 until set; 1 shows the menu pads; 0 makes the arrow cross send WASD. */
    private int menuState = -1;

    /**
     * i follows the left, right, up, down order; in brianLara menu state 0 the stick sends A, D,
     * W, S instead of arrows.
     */
    private int stickKey(int i) {
        return (brianLara && menuState == 0) ? AIM_USAGE[i] : STICK_USAGE[i];
    }

    private int keyFor(Pad p) {
        // Only arrow-cross pads are remapped, by their index in arrowCross; the step pads keep
        // their arrow usages.
        if (brianLara && menuState == 0) {
            int i = arrowCross.indexOf(p);
            if (i >= 0) return AIM_USAGE[i];
        }
        return p.usage;
    }

    /** Switches the visible pad set and stick mapping; releases every held key first. */
    void setMenuState(int state) {
        // releaseAll runs while the old menuState is still set, so the key-ups go out with the
        // same mapping as the earlier key-downs.
        if (!brianLara || state == menuState) return;
        releaseAll();
        menuState = state;
        invalidate();
    }

    /**
     * With dp 2 and scale 1, stickR is 148 and knobR 60, so the knob moves at most 88 px and
     * directions start past about 30 px.
     */
    private void moveStick(float x, float y) {
        float dx = x - stickCx;
        float dy = y - stickCy;
        float dist = (float) Math.hypot(dx, dy);
        float maxD = stickR - knobR;
        // Points beyond maxD are scaled back onto the travel circle while keeping their direction.
        if (dist > maxD && dist > 0f) {       // normalise (dist can be 0 only if dx==dy==0)
            dx = dx / dist * maxD;
            dy = dy / dist * maxD;
            dist = maxD;
        }
        knobX = stickCx + dx;
        knobY = stickCy + dy;
        boolean[] want = new boolean[4];
        // The 0.383 thresholds split the circle into eight sectors, so diagonals hold two keys; at
        // 45° both cos and sin are 0.707, giving right and down, since screen y grows downward.
        if (dist > maxD * 0.34f) {
            double ang = Math.atan2(dy, dx);
            want[0] = Math.cos(ang) < -0.383;   // left
            want[1] = Math.cos(ang) > 0.383;    // right
            want[2] = Math.sin(ang) < -0.383;   // up
            want[3] = Math.sin(ang) > 0.383;    // down
        }
        for (int i = 0; i < 4; i++) {
            if (want[i] != stickKeys[i]) {
                stickKeys[i] = want[i];
                // Only directions that changed are reported, and stickKey picks arrows or WASD
                // from the current menuState.
                if (listener != null) listener.onKey(stickKey(i), want[i]);
            }
        }
    }

    /**
     * Recentres the knob and releases every direction the stick still holds.
     */
    private void centreStick() {
        knobX = stickCx;
        knobY = stickCy;
        for (int i = 0; i < 4; i++) {
            if (stickKeys[i]) {
                stickKeys[i] = false;
                if (listener != null) listener.onKey(stickKey(i), false);
            }
        }
    }

    /* ---- arrange / move mode ---- */
    private boolean editing;

    boolean isEditing() { return editing; }

    /**
     * Held keys are released before entering or leaving arrange mode, so none stay down while
     * touches are being redirected.
     */
    void setEditing(boolean on) {
        if (editing == on) return;
        releaseAll();
        editing = on;
        dragging = null;
        dragStick = false;
        invalidate();
    }

    private boolean editTouch(MotionEvent e, int action) {
        // Only the first pointer is read, so arrange mode drags one item at a time.
        float x = e.getX(), y = e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (settings.contains((int) x, (int) y)) { setEditing(false); return true; }  // ⚙ exits arrange
                dragging = find(x, y);
                // Pads take precedence over the stick when the touch lands on both.
                dragStick = dragging == null && stickMode && within(x, y, stickCx, stickCy, stickR * 1.25f);
                dragX = x;
                dragY = y;
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging != null) {
                    // Each move adds its delta to the offset, and layoutPads then re-applies all
                    // offsets with on-screen clamping.
                    dragging.ox += x - dragX;
                    dragging.oy += y - dragY;
                } else if (dragStick) {
                    stickOx += x - dragX;
                    stickOy += y - dragY;
                } else {
                    return true;
                }
                dragX = x;
                dragY = y;
                layoutPads(getWidth(), getHeight());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Offsets are written only when something was actually being dragged.
                if (dragging != null || dragStick) saveOffsets();
                dragging = null;
                dragStick = false;
                return true;
        }
        return true;
    }

    /**
     * Every pad's offset and the stick offset are written in one editor and applied together.
     */
    private void saveOffsets() {
        SharedPreferences.Editor ed = prefs.edit();
        for (Pad p : pads) ed.putFloat(offKey(p) + "x", p.ox).putFloat(offKey(p) + "y", p.oy);
        ed.putFloat(K_OFF + "sx", stickOx).putFloat(K_OFF + "sy", stickOy).apply();
    }

    void resetPositions() {
        releaseAll();
        // Zeroing every offset and saving puts each pad and the stick back in its default place.
        for (Pad p : pads) { p.ox = 0; p.oy = 0; }
        stickOx = 0;
        stickOy = 0;
        saveOffsets();
        layoutPads(getWidth(), getHeight());
        invalidate();
    }

    void releaseAll() {
        // Clearing the pointer lists first lets set(false) act on every pad, so latched toggles
        // such as LOFT are switched off as well.
        for (Pad p : pads) { p.on.clear(); set(p, false); }
        owner.clear();
        stickPointer = -1;
        centreStick();
        invalidate();
    }

    /**
     * One on-screen control: its usage, labels and behaviour flags are fixed, while position,
     * offset and pressed state change.
     */
    private static final class Pad {
        final int usage;
        final String label;
        final String sub;
        final boolean toggle;
        final boolean pill;          // round pill vs circle
        final int show;              // SHOW_ALWAYS / SHOW_PLAY / SHOW_MENU / SHOW_NOT_MENU
        final List<Integer> on = new ArrayList<>();   // pointer ids on this pad
        /**
         * Centre and half-extents in pixels, written by place and clamped in layoutPads.
         */
        float cx, cy, rx, ry;
        float ox, oy;                // user-arranged offset from auto layout
        /**
         * The state last reported to the listener, as driven by set.
         */
        boolean down;

        Pad(int usage, String label, boolean toggle, boolean pill) {
            this(usage, label, null, toggle, pill, SHOW_ALWAYS);
        }

        Pad(int usage, String label, String sub, boolean toggle, boolean pill, int show) {
            this.usage = usage;
            this.label = label;
            this.sub = sub;
            this.toggle = toggle;
            this.pill = pill;
            this.show = show;
        }

        /**
         * Pills test their full bounding box, corners included; circles test an ellipse, so with
         * rx = ry = 80 a point 60 px off on both axes gives 1.125 and misses.
         */
        boolean hit(float x, float y) {
            if (pill) return x >= cx - rx && x <= cx + rx && y >= cy - ry && y <= cy + ry;
            float dx = (x - cx) / rx;
            float dy = (y - cy) / ry;
            return dx * dx + dy * dy <= 1f;
        }
    }
}
