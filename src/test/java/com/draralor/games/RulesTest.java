/*
 * Robolectric tests of the checks the download, shelf, import, team-pack, controls and web-game
 * code must keep. Each is stated as the exact message of the exception or result it produces.
 * fails runs a step and requires it to throw with exactly that message. parts turns a game's part
 * list into Downloader parts, optionally forcing every part hash to one value. Most tests open a
 * shelf through Hub first, so the store and its directories exist.
 */
package com.draralor.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: downloads, the live shelf, imports, team packs, controls and web games. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Lets a step throw checked exceptions, which Runnable would not allow.
     */
    interface Step { void run() throws Exception; }

    static void fails(String message, Step step) {
        // fail throws an AssertionError, an Error that this catch does not take, so a step that
        // returns normally fails the test. A step that throws passes only if its message matches
        // exactly.
        try { step.run(); fail("expected: " + message); }
        catch (Exception e) { assertEquals(message, e.getMessage()); }
    }

    /**
     * A null sha keeps each part's own hash. Any other value replaces every part's hash, which the
     * tests use to force a part check to fail.
     */
    static List<Downloader.Part> parts(JSONObject game, String sha) throws Exception {
        List<Downloader.Part> out = new ArrayList<>();
        JSONArray list = game.getJSONArray("parts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            out.add(new Downloader.Part(p.getString("url"), p.getLong("bytes"), sha == null ? p.getString("sha256") : sha));
        }
        return out;
    }

    @Test
    public void downloaderResumesAndChecksEveryPartAndTheWhole() throws Exception {
        Hub hub = Hub.open();
        JSONObject game = hub.store.game("pixel-quest");
        File out = new File(hub.store.games, "check/pixel-quest.nes");
        out.getParentFile().mkdirs();
        AtomicBoolean none = new AtomicBoolean();
        byte[] first = Files.readAllBytes(new File("stubs/www/games/pixel-quest/pixel-quest.nes.0").toPath());
        File part0 = new File(out.getParentFile(), "pixel-quest.nes.part-0");
        // Leaves a 1000-byte prefix of the first part as a partial file, so the next run must
        // resume it.
        Files.write(part0.toPath(), java.util.Arrays.copyOf(first, 1000));
        // A wrong whole-file hash fails at the join; the verified parts stay for the next run.
        fails("Final game integrity check failed",
                () -> Downloader.download(out, parts(game, null), "0".repeat(64), none, (d, t) -> {}));
        // After the failed join, part 0 holds the whole chunk: it was resumed, verified and kept.
        assertEquals(first.length, part0.length());
        assertFalse(out.exists());
        // With the right whole-file hash the join succeeds, the result matches, and the part files
        // are removed.
        Downloader.download(out, parts(game, null), game.getString("sha256"), none, (d, t) -> {});
        assertEquals(game.getString("sha256"), Downloader.sha(out));
        assertFalse(part0.exists());

        // A part that fails its own hash is deleted, so a retry fetches it from the start.
        fails("Integrity check failed; retrying download",
                () -> Downloader.download(out, parts(game, "1".repeat(64)), null, none, (d, t) -> {}));
        assertFalse(part0.exists());
        // A 404 from the server, a plain-HTTP URL and a zero size each fail with their own
        // message.
        fails("Download server returned 404", () -> Downloader.download(out,
                List.of(new Downloader.Part("https://games.example/missing.bin", 5, "0".repeat(64))), null, none, (d, t) -> {}));
        fails("Only HTTPS downloads are supported.", () -> Downloader.download(out,
                List.of(new Downloader.Part("http://games.example/games/x", 5, "0".repeat(64))), null, none, (d, t) -> {}));
        fails("Invalid download size", () -> Downloader.download(out,
                List.of(new Downloader.Part("https://games.example/x", 0, "0".repeat(64))), null, none, (d, t) -> {}));
    }

    @Test
    public void shelfRejectsBadEntriesAndReplacesTheLastShelf() throws Exception {
        Hub hub = Hub.open();
        JSONObject good = new JSONObject(new String(Files.readAllBytes(new File("stubs/www/mobile/shelf.json").toPath())))
                .getJSONArray("games").getJSONObject(0);
        String url = good.getJSONArray("parts").getJSONObject(0).getString("url");
        // Nine entries: the good one, a repeat, a built-in id, an uppercase hash, a wrong size, an
        // unknown system, a hidden filename, a pce game and a non-object. Only the good one and e
        // are kept, so 2 games and 7 rejected.
        JSONArray games = new JSONArray()
                .put(good).put(new JSONObject(good.toString()))                       // a repeated id
                .put(new JSONObject(good.toString()).put("id", "pixel-quest"))        // a built-in id
                .put(new JSONObject(good.toString()).put("id", "a").put("sha256", good.getString("sha256").toUpperCase()))
                .put(new JSONObject(good.toString()).put("id", "b").put("bytes", 3999))
                .put(new JSONObject(good.toString()).put("id", "c").put("system", "psx"))
                .put(new JSONObject(good.toString()).put("id", "d").put("filename", ".hidden"))
                .put(new JSONObject(good.toString()).put("id", "e").put("system", "pce"))
                .put("not an object");
        JSONObject engine = new JSONObject().put("core", "mednafen_pce").put("bytes", 10)
                .put("files", new JSONArray().put(new JSONObject().put("url", url).put("bytes", 10).put("sha256", "0".repeat(64))));
        // Of the two engines only pce is kept, which lets game e on system pce through.
        JSONObject engines = new JSONObject().put("pce", engine)
                .put("bad", new JSONObject(engine.toString()).put("core", "Bad Core"));
        JSONObject result = hub.store.applyShelf(new JSONObject().put("games", games).put("engines", engines));
        assertEquals("{\"games\":2,\"engines\":1,\"rejected\":7}", result.toString());
        // A game takes its core from the engine entry for its system.
        assertEquals("mednafen_pce", hub.store.game("e").getString("core"));
        // An empty shelf replaces the last one outright, so its games are gone and looking one up
        // fails.
        hub.store.applyShelf(new JSONObject().put("games", new JSONArray()));
        assertEquals(0, hub.store.shelfGames().length());
        fails("Game not found", () -> hub.store.game("shelf-runner"));
    }

    @Test
    public void importChecksSystemNameAndSize() throws Exception {
        // Registers the test provider that the picked files are read from.
        Robolectric.setupContentProvider(ShelfTest.Picked.class, "picked");
        Hub hub = Hub.open();
        assertEquals("Unsupported game system", ShelfTest.pick(hub, "psx", "game.nes", new byte[] {1}).getString("error"));
        // Zero bytes is refused with the same message as an oversized file.
        assertEquals("Import a game smaller than 1 GB", ShelfTest.pick(hub, "nes", "empty.nes", new byte[0]).getString("error"));
        assertEquals("This compact Namco engine supports matching Tekken 3 / Tag sets only.",
                ShelfTest.pick(hub, "namco", "othergame.zip", new byte[] {1}).getString("error"));
        // A matching set name is accepted even at two bytes; it keeps its filename and adds one
        // import.
        String id = ShelfTest.pick(hub, "namco", "tekken3.zip", new byte[] {1, 2}).getString("id");
        assertEquals("tekken3.zip", hub.store.game(id).getString("filename"));
        assertEquals(1, hub.state().getJSONArray("imports").length());
    }

    @Test
    public void teamPackIsRefusedWithoutTouchingDataGob() throws Exception {
        Hub hub = Hub.open();
        hub.download("cricket07");
        File dir = GameStore.cricketGameDir(Hub.app());
        File gob = CricketMod.dataFile(dir);
        byte[] original = Files.readAllBytes(gob.toPath());
        JSONObject manifest = new JSONObject(GameStore.read(Hub.app().getAssets().open("cricket/mods/world-2026/manifest.json")));
        byte[] packBytes = Files.readAllBytes(new File("stubs/www/cricket07/play/mods/world-2026/world-pack.bin").toPath());
        File pack = new File(dir, "pack.bin");
        // Each refusal is made with a pack or archive that is wrong in just one way, undoing the
        // previous change first: here the pack is cut to 10 bytes.
        Files.write(pack.toPath(), java.util.Arrays.copyOf(packBytes, 10));
        fails("The team pack is the wrong size.", () -> CricketMod.apply(dir, pack, manifest));
        // Flipping one bit keeps the size right, so only the hash check can refuse it.
        packBytes[5] ^= 1;
        Files.write(pack.toPath(), packBytes);
        fails("The team pack failed its integrity check.", () -> CricketMod.apply(dir, pack, manifest));
        packBytes[5] ^= 1;
        Files.write(pack.toPath(), packBytes);
        // Three bytes appended to the archive make it match no state the pack code accepts.
        try (FileOutputStream extra = new FileOutputStream(gob, true)) { extra.write(new byte[3]); }
        fails("The installed game has an unrecognised modification.", () -> CricketMod.apply(dir, pack, manifest));
        Files.write(gob.toPath(), original);
        // A changed expected original entry makes the manifest disagree with the installed
        // archive.
        manifest.getJSONArray("resources").getJSONObject(0).put("originalEntry", new JSONArray("[1,2]"));
        fails("This expansion does not match the installed game.", () -> CricketMod.apply(dir, pack, manifest));
        // Every refusal came before the archive was written, so it is unchanged.
        assertTrue(java.util.Arrays.equals(original, Files.readAllBytes(gob.toPath())));
    }

    static void tap(ControlsView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void controlsSendLoftAroundTheShotAndAimKeysOutsideTheMenu() throws Exception {
        ControlsView cricket = new ControlsView(Hub.app(), false);
        StringBuilder keys = new StringBuilder();
        cricket.setKeyListener((code, down) -> keys.append(code).append(down ? "+ " : "- "));
        cricket.layout(0, 0, 1920, 1080);
        // LOFT arms on release and sends nothing by itself.
        tap(cricket, MotionEvent.ACTION_DOWN, 1664, 1006);   // LOFT toggles on at release
        tap(cricket, MotionEvent.ACTION_UP, 1664, 1006);
        assertEquals("", keys.toString());
        tap(cricket, MotionEvent.ACTION_DOWN, 1792, 1006);   // S
        tap(cricket, MotionEvent.ACTION_UP, 1792, 1006);
        // The next shot is wrapped in the loft code: 225 down, the shot's 22 down and up, then 225
        // up.
        assertEquals("225+ 22+ 22- 225- ", keys.toString());

        ControlsView brian = new ControlsView(Hub.app(), true);
        keys.setLength(0);
        brian.setKeyListener((code, down) -> keys.append(code).append(down ? "+ " : "- "));
        brian.applySettings(false, 1f, 0.8f, true);
        brian.layout(0, 0, 1920, 1080);
        // Before any menu report this pad sends 80.
        tap(brian, MotionEvent.ACTION_DOWN, 64, 788);          // the arrow cross's left pad
        tap(brian, MotionEvent.ACTION_UP, 64, 788);
        // Once the engine reports it left the menu, the same pad sends 4. releaseAll ends that
        // held press with its up.
        brian.setMenuState(0);
        tap(brian, MotionEvent.ACTION_DOWN, 64, 788);
        brian.releaseAll();
        assertEquals("80+ 80- 4+ 4- ", keys.toString());
    }

    @Test
    public void brianDataRefusesOtherHostsAndAWrongWholeFile() throws Exception {
        Hub.open();
        JSONObject light = new JSONObject(GameStore.read(Hub.app().getAssets().open("brian-lara/manifest-light.json")));
        JSONObject pitch = light.getJSONArray("files").getJSONObject(1);
        // A manifest whose only file has a wrong whole-file hash, with its parts left unchanged.
        JSONObject wrongWhole = new JSONObject().put("bytes", 3000)
                .put("files", new JSONArray().put(new JSONObject(pitch.toString()).put("sha256", "0".repeat(64))));
        fails("Downloaded file does not match: Game/data/pitch.dat",
                () -> BrianData.install(Hub.app(), wrongWhole, new AtomicBoolean(), (d, t) -> {}));
        File dir = new File(BrianLaraActivity.gameDir(Hub.app()), "Game/data");
        // The failed file is not left behind in Game/data.
        assertEquals(0, dir.list().length);
        // A part URL on another host is refused, and the URL appears in the message.
        pitch.getJSONArray("parts").getJSONObject(0).put("url", "https://games.example/brian-lara/light/Game_data_pitch.dat.0");
        fails("Refusing to download from https://games.example/brian-lara/light/Game_data_pitch.dat.0",
                () -> BrianData.install(Hub.app(), light, new AtomicBoolean(), (d, t) -> {}));
    }

    @Test
    public void padKeyNamesAndWebGameHosts() throws Exception {
        assertEquals(KeyEvent.KEYCODE_D, WebGameActivity.PadView.keyCode("KeyD"));
        assertEquals(KeyEvent.KEYCODE_7, WebGameActivity.PadView.keyCode("Digit7"));
        assertEquals(KeyEvent.KEYCODE_SHIFT_LEFT, WebGameActivity.PadView.keyCode("ShiftLeft"));
        // Key names are matched case-sensitively, so a lowercase name gives KEYCODE_UNKNOWN.
        assertEquals(KeyEvent.KEYCODE_UNKNOWN, WebGameActivity.PadView.keyCode("keyd"));
        WebGameActivity.PadView custom = new WebGameActivity.PadView(Hub.app(),
                new JSONArray("[{\"key\":\"Nope\"},{\"key\":\"KeyX\"}]"), (code, down) -> {});
        // Unknown key names are dropped from a custom pad, keeping only KeyX.
        assertEquals(1, custom.buttons.size());
        assertEquals("KeyX", custom.buttons.get(0).label);
        // An empty list falls back to six default buttons.
        assertEquals(6, new WebGameActivity.PadView(Hub.app(), new JSONArray(), (code, down) -> {}).buttons.size());

        WebGameActivity game = Robolectric.buildActivity(WebGameActivity.class,
                new android.content.Intent().putExtra("game", "neon-runner")).setup().get();
        // allowed accepts the game's host and a www form in any letter case. It refuses a host
        // that only ends with the name, and it requires HTTPS.
        assertTrue(game.allowed(Uri.parse("https://neonrunner.example/")));
        assertTrue(game.allowed(Uri.parse("https://www.NeonRunner.example/x")));
        assertFalse(game.allowed(Uri.parse("https://evilneonrunner.example/")));
        assertFalse(game.allowed(Uri.parse("http://play.neonrunner.example/game/")));
    }
}
