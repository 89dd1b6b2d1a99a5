/*
 * Keeps a local library of games and emulator engines. It combines a catalog loaded from a bundled
 * asset, user imports kept in preferences, and shelf entries merged in from a remote JSON feed
 * after validation. Downloads and imports run one at a time on a single-thread executor. download
 * and downloadCricket set the downloading flag under the object lock, and each worker clears it in
 * a finally block. Progress and completion reach the listener as named events. state() decides
 * install status per entry from preference flags, exact file lengths and bundled assets. The
 * cricket system is built from a bundled chunk manifest, with optional team packs applied over its
 * files.
 */
package com.draralor.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Installs games and engines with verified, chunked downloads. */
public final class GameStore {
  /**
   * Callback for named events such as native-progress, native-complete, native-import and
   * native-shelf; it is invoked on whichever thread raises the event, including the executor and
   * the shelf thread.
   */
  interface Listener { void event(String name, JSONObject data); }
  final Context context;
  final File root;
  final File games;
  final File engines;
  final SharedPreferences prefs;
  /**
   * Parsed catalog.json, changed in place by the shelf code: games are appended and removed and
   * engines are added, and the methods that do this run under the object lock via applyShelf.
   */
  final JSONObject catalog;
  /**
   * One worker thread, so game downloads, cricket downloads and imports run in submission order
   * and never overlap.
   */
  final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Cancellation flag shared with the downloader; it is reset to false whenever a new download
   * takes the slot.
   */
  final AtomicBoolean cancelled = new AtomicBoolean();
  volatile Listener listener;
  /**
   * downloading and activeId describe the single running download; remove and removeCricket refuse
   * to delete files belonging to activeId.
   */
  volatile boolean downloading = false;
  volatile String activeId = "";
  /**
   * Latest progress payload, replaced on each throttled callback and cleared when a download ends;
   * state() includes it when present.
   */
  volatile JSONObject progress;

  /**
   * Throws if catalog.json is missing or malformed. A missing or unreadable shelf cache is
   * ignored, so a first run starts from the bundled catalog alone and the refresh thread fills in
   * the shelf later.
   */
  public GameStore(Context appContext) throws Exception {
    // Holding the application context rather than the caller's keeps this long-lived store from
    // referencing a shorter-lived component.
    context = appContext.getApplicationContext();
    catalog = new JSONObject(read(context.getAssets().open("catalog.json")));
    root = new File(context.getFilesDir(), "library");
    games = new File(root, "games");
    engines = new File(root, "engines");
    games.mkdirs(); engines.mkdirs();
    prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
    // Apply the last stored shelf, offline, before the network answers.
    try { applyShelf(new JSONObject(read(new FileInputStream(shelfCache())))); }
    catch (Exception ignored) { }
    // Returns at once; the network fetch happens on its own thread.
    refreshShelfLater();
  }

  /**
   * Reads the whole stream into memory and decodes it as UTF-8; try-with-resources closes the
   * input even when reading fails.
   */
  static String read(InputStream input) throws IOException {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32768]; int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      return output.toString("UTF-8");
    }
  }
  /**
   * Builds an object from alternating key and value arguments, e.g. json("id", "a", "bytes", 5)
   * gives {"id":"a","bytes":5}. Keys must be Strings and the count even, otherwise a
   * ClassCastException or ArrayIndexOutOfBoundsException escapes; a JSONException is rethrown as
   * IllegalArgumentException.
   */
  static JSONObject json(Object... values) {
    JSONObject value = new JSONObject();
    try { for (int index = 0; index < values.length; index += 2) value.put((String) values[index], values[index + 1]); }
    catch (JSONException error) { throw new IllegalArgumentException(error); }
    return value;
  }
  /**
   * Imports are stored as one JSON array string under the imports preference; a corrupt value
   * reads as an empty list instead of failing.
   */
  JSONArray imports() {
    try { return new JSONArray(prefs.getString("imports", "[]")); } catch (Exception ignored) { return new JSONArray(); }
  }
  /**
   * Searches the catalog first, then imports, so a catalog entry shadows an import with the same
   * id; an unknown id throws JSONException.
   */
  synchronized JSONObject game(String id) throws JSONException {
    for (JSONArray source : new JSONArray[] { catalog.getJSONArray("games"), imports() })
      for (int index = 0; index < source.length(); index += 1)
        if (id.equals(source.getJSONObject(index).getString("id"))) return source.getJSONObject(index);
    throw new JSONException("Game not found");
  }
  /**
   * Accepts a single segment of letters, digits, dot, underscore or hyphen and rejects . and ..,
   * then checks that the canonical result lies strictly inside parent. For example, safe(games,
   * "abc") gives games/abc, "a/b" fails the pattern and ".." fails explicitly.
   */
  static File safe(File parent, String name) throws IOException {
    if (name == null || !name.matches("[A-Za-z0-9._-]+") || name.equals(".") || name.equals(".."))
      throw new IOException("Invalid storage name");
    File result = new File(parent, name);
    if (!result.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator))
      throw new IOException("Invalid storage path");
    return result;
  }
  /**
   * Game files live at games/<id>/<filename>, each segment validated by safe, so an entry cannot
   * name a location outside games.
   */
  File gameFile(JSONObject entry) throws Exception { return safe(safe(games, entry.getString("id")), entry.getString("filename")); }
  /**
   * Each engine is a single core.data file under engines/<system>.
   */
  File engineFile(String system) throws Exception { return safe(safe(engines, system), "core.data"); }
  /** Resolves a slash-separated relative path, checking every segment. */
  static File child(File parent, String path) throws IOException {
    // An empty path, or one over 255 characters, is refused before splitting. Each slash-separated
    // segment then goes through safe, so "Data/data.gob" resolves to parent/Data/data.gob, and the
    // empty segment in "a//b" fails the pattern.
    if (path == null || path.isEmpty() || path.length() > 255) throw new IOException("Invalid game file path");
    File result = parent;
    for (String segment : path.split("/")) result = safe(result, segment);
    return result;
  }

  /**
   * Imports count as released without the released flag; shelf entries are normalised with
   * released set to true.
   */
  boolean released(JSONObject entry) { return entry.optBoolean("imported") || entry.optBoolean("released"); }
  /**
   * Only paths under bundled/ that contain no .. are probed; null, another prefix, or an asset
   * that fails to open all give false.
   */
  boolean bundled(String path) {
    if (path == null || !path.startsWith("bundled/") || path.contains("..")) return false;
    // The asset is packaged only if it can be opened.
    try (InputStream probe = context.getAssets().open(path)) { return true; }
    catch (Exception ignored) { return false; }
  }
  /**
   * The null fallback of optString is passed through when the key is absent, and bundled rejects
   * it.
   */
  boolean hasBundledGame(JSONObject entry) { return bundled(entry.optString("bundled", null)); }
  /**
   * Either a bundled asset or a downloaded file counts; the downloaded file is not length-checked
   * here, unlike in state().
   */
  boolean hasGame(JSONObject entry) {
    try { return hasBundledGame(entry) || gameFile(entry).isFile(); }
    catch (Exception ignored) { return false; }
  }
  /**
   * Returns the engine's bundled asset path, or null when the system or its bundled field is
   * unknown.
   */
  synchronized String bundledEngine(String system) {
    try { return catalog.getJSONObject("engines").getJSONObject(system).optString("bundled", null); }
    catch (Exception ignored) { return null; }
  }
  synchronized boolean hasEngine(String system) {
    // A bundled core is read from the APK and needs no download.
    if (bundled(bundledEngine(system))) return true;
    try {
      JSONObject engine = catalog.getJSONObject("engines").getJSONObject(system);
      // A downloaded core counts only at exactly the catalog size, so a partial file reads as
      // missing. A missing file has length 0.
      return engineFile(system).length() == engine.getLong("bytes");
    } catch (Exception ignored) { return false; }
  }
  /**
   * Sums file sizes recursively; a missing target counts 0, and a directory whose listFiles
   * returns null contributes nothing.
   */
  static long bytes(File target) {
    if (!target.exists()) return 0;
    if (target.isFile()) return target.length();
    long total = 0; File[] children = target.listFiles();
    if (children != null) for (File child : children) total += bytes(child); return total;
  }
  /**
   * Children are deleted before their directory because File.delete removes only empty
   * directories; the first failed delete throws and leaves the remaining entries in place.
   */
  static void deleteTree(File target) throws IOException {
    if (!target.exists()) return;
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children != null) for (File child : children) deleteTree(child);
    }
    if (!target.delete()) throw new IOException("Cannot remove " + target.getName());
  }

  /* === Live game shelf ===================================================== */

  static final String SHELF_URL = "https://games.example/mobile/shelf.json";
  /**
   * Accepted URL prefixes for shelf files and covers. Matching is by string prefix, and each entry
   * ends with a slash, so a host that merely starts with the same name does not match.
   */
  static final String[] SHELF_HOSTS = { "https://games.example/", "https://cdn.emulatorjs.org/" };
  static final int SHELF_MAX_BYTES = 8 * 1024 * 1024;
  static final int SHELF_MAX_GAMES = 4000;
  /**
   * Six hours, 6 × 60 × 60 × 1000 = 21,600,000 ms, after which state() schedules a refresh.
   */
  static final long SHELF_STALE_MS = 6 * 60 * 60 * 1000L;
  /**
   * Set while a refresh thread runs, so overlapping triggers from the constructor and state()
   * start only one thread.
   */
  final AtomicBoolean refreshingShelf = new AtomicBoolean();
  /**
   * Ids of catalog games that came from the shelf, in insertion order; they separate shelf entries
   * from built-ins when the shelf is listed or dropped.
   */
  final Set<String> shelfIds = new LinkedHashSet<>();

  /**
   * The accepted shelf text is cached here, and the constructor reapplies it on the next start.
   */
  File shelfCache() { return new File(root, "shelf.json"); }
  /**
   * Accepts exactly 64 lowercase hex characters, the hex length of a SHA-256 digest; uppercase
   * digests are rejected.
   */
  static boolean hex64(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
  /**
   * Null-safe prefix check against SHELF_HOSTS; the empty string that optString returns for a
   * missing cover fails it.
   */
  static boolean allowedUrl(String url) {
    if (url == null) return false;
    for (String host : SHELF_HOSTS) if (url.startsWith(host)) return true;
    return false;
  }

  /** Registers a shelf engine that the catalog does not know yet. */
  private boolean addShelfEngine(String id, JSONObject source) {
    // Engine ids are limited to 1–32 letters, digits or underscores, and a malformed id is
    // rejected before the catalog is read.
    if (id == null || !id.matches("[A-Za-z0-9_]{1,32}")) return false;
    try {
      JSONObject engines = catalog.getJSONObject("engines");
      // Existing engines are never replaced, whether built in or added by an earlier shelf;
      // dropShelfEntries does not remove shelf engines.
      if (engines.has(id)) return false;
      if (!source.getString("core").matches("[a-z0-9_]{1,40}")) return false;
      long expected = source.getLong("bytes");
      // The declared core size must lie between 1 byte and 512 MiB (536,870,912 bytes).
      if (expected <= 0 || expected > 512L * 1024 * 1024) return false;
      // Only the first listed file is used; any further files are ignored.
      JSONObject file = source.getJSONArray("files").getJSONObject(0);
      if (!allowedUrl(file.getString("url")) || !hex64(file.optString("sha256")) || file.getLong("bytes") <= 0) return false;
      // The stored engine is rebuilt from checked fields only, with a fixed path of core.data, the
      // same name engineFile uses.
      engines.put(id, json("core", source.getString("core"), "bytes", expected, "files",
        new JSONArray().put(json("url", file.getString("url"), "bytes", file.getLong("bytes"),
          "sha256", file.getString("sha256"), "path", "core.data"))));
      return true;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Validates one shelf entry and appends a normalised object to the catalog's games, recording
   * its id in shelfIds. Any failed check or missing field returns false before the catalog
   * changes.
   */
  private boolean addShelfGame(JSONObject shelfGame) {
    try {
      String id = shelfGame.getString("id");
      // Ids are 1–64 characters usable as a single directory name and may not start with a dot.
      if (!id.matches("[A-Za-z0-9._-]{1,64}") || id.startsWith(".")) return false;
      if (shelfIds.contains(id)) return false; // a repeated shelf id is rejected
      JSONArray list = catalog.getJSONArray("games");
      for (int index = 0; index < list.length(); index += 1)
        if (id.equals(list.getJSONObject(index).optString("id"))) return false; // never overwrite a built-in
      String title = shelfGame.getString("title");
      if (title.isEmpty() || title.length() > 120) return false;
      String system = shelfGame.getString("system");
      if (!catalog.getJSONObject("engines").has(system)) return false; // entry's own engine satisfies it
      String filename = shelfGame.getString("filename");
      if (!filename.matches("[A-Za-z0-9._-]{1,120}") || filename.startsWith(".")) return false;
      long total = shelfGame.getLong("bytes");
      // The total size must lie between 1 byte and 2 GiB.
      if (total <= 0 || total > 2L * 1024 * 1024 * 1024) return false;
      if (!hex64(shelfGame.optString("sha256"))) return false;
      JSONArray parts = shelfGame.getJSONArray("parts");
      JSONArray cleanParts = new JSONArray();
      if (parts.length() < 1 || parts.length() > 512) return false;
      long partTotal = 0;
      // Each part needs an allowed URL, a hex digest and a positive size, and the sizes must then
      // add up to the declared total; parts of 3 and 5 bytes fit a total of 8 but not 9.
      for (int index = 0; index < parts.length(); index += 1) {
        JSONObject part = parts.getJSONObject(index);
        long size = part.getLong("bytes");
        if (!allowedUrl(part.getString("url")) || !hex64(part.optString("sha256")) || size <= 0) return false;
        partTotal += size;
        cleanParts.put(json("url", part.getString("url"), "bytes", size, "sha256", part.getString("sha256")));
      }
      if (partTotal != total) return false;
      // platform falls back to the system id in upper case, and core is taken from the engine
      // registered for the system at this moment.
      JSONObject normalized = json("id", id, "title", title, "system", system,
        "platform", shelfGame.optString("platform", system.toUpperCase(Locale.ROOT)),
        "core", catalog.getJSONObject("engines").getJSONObject(system).getString("core"),
        "filename", filename, "bytes", total, "sha256", shelfGame.getString("sha256"),
        "parts", cleanParts, "released", true, "shelf", true, "inStore", true);
      // Optional display fields are copied only when non-empty and at most 400 characters; longer
      // values are dropped, not truncated.
      for (String field : new String[] { "description", "color", "symbol" }) {
        String value = shelfGame.optString(field, "");
        if (!value.isEmpty() && value.length() <= 400) normalized.put(field, value);
      }
      // A cover is kept only when it starts with an allowed prefix.
      String cover = shelfGame.optString("cover", "");
      if (allowedUrl(cover)) normalized.put("cover", cover);
      if (shelfGame.optBoolean("experimental")) normalized.put("experimental", true);
      // The entry is appended and its id recorded together, so dropShelfEntries and shelfGames can
      // find it later.
      list.put(normalized);
      shelfIds.add(id);
      return true;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Removes every catalog game whose id is in shelfIds, walking backwards so that removals do not
   * shift indices still to be visited, then forgets the ids.
   */
  private void dropShelfEntries() throws JSONException {
    if (shelfIds.isEmpty()) return;
    JSONArray list = catalog.getJSONArray("games");
    for (int index = list.length() - 1; index >= 0; index -= 1)
      if (shelfIds.contains(list.getJSONObject(index).optString("id"))) list.remove(index);
    shelfIds.clear();
  }

  /** Replaces every shelf-sourced entry in one locked pass; untouched built-ins win duplicates. */
  synchronized JSONObject applyShelf(JSONObject shelf) throws Exception {
    // Old shelf games are removed first, so games missing from the new shelf disappear and re-sent
    // ids do not collide with their previous copies.
    dropShelfEntries();
    int engines = 0, added = 0, rejected = 0;
    JSONObject shelfEngines = shelf.optJSONObject("engines");
    // Engines are registered before games, so a game may use an engine that the same shelf
    // introduces.
    if (shelfEngines != null) {
      Iterator<String> keys = shelfEngines.keys();
      while (keys.hasNext()) {
        String key = keys.next(); JSONObject engine = shelfEngines.optJSONObject(key);
        if (engine != null && addShelfEngine(key, engine)) engines += 1;
      }
    }
    JSONArray list = shelf.optJSONArray("games");
    if (list != null) {
      // Stops once SHELF_MAX_GAMES entries are accepted, and later entries are neither added nor
      // counted; non-object entries and entries that fail validation count as rejected.
      for (int index = 0; index < list.length() && added < SHELF_MAX_GAMES; index += 1) {
        JSONObject entry = list.optJSONObject(index);
        if (entry != null && addShelfGame(entry)) added += 1; else rejected += 1;
      }
    }
    // Summary counts such as {"games":3,"engines":1,"rejected":2}; this object is also the payload
    // of the native-shelf event.
    return json("games", added, "engines", engines, "rejected", rejected);
  }

  /**
   * Returns the catalog entries whose ids came from the shelf, in catalog order.
   */
  synchronized JSONArray shelfGames() throws JSONException {
    JSONArray result = new JSONArray();
    JSONArray list = catalog.getJSONArray("games");
    for (int index = 0; index < list.length(); index += 1)
      if (shelfIds.contains(list.getJSONObject(index).optString("id"))) result.put(list.getJSONObject(index));
    return result;
  }

  /** Downloads, validates and caches the shelf. */
  JSONObject refreshShelf() {
    try {
      // 20 s to connect and 30 s between reads.
      HttpURLConnection connection = (HttpURLConnection) new URL(SHELF_URL).openConnection();
      connection.setConnectTimeout(20000); connection.setReadTimeout(30000);
      // Requests an unencoded body, so the declared length and the bytes counted by readCapped
      // describe the same data.
      connection.setRequestProperty("Accept-Encoding", "identity");
      String text;
      try {
        if (connection.getResponseCode() != 200)
          throw new IOException("The game shelf answered " + connection.getResponseCode() + ".");
        // A missing length reads as -1 and passes, and readCapped still enforces the cap while
        // reading.
        long declared = connection.getContentLength();
        if (declared > SHELF_MAX_BYTES) throw new IOException("The game shelf is too large.");
        text = readCapped(connection.getInputStream(), SHELF_MAX_BYTES);
      } finally { connection.disconnect(); }
      // Parsing happens before applyShelf, so malformed text leaves the current shelf in place;
      // the cache is written only after the new shelf is applied.
      JSONObject shelf = applyShelf(new JSONObject(text));
      File cache = shelfCache(); File partial = new File(root, "shelf.json.part");
      // Writing to a .part file and renaming it keeps the old cache intact until the delete just
      // before the rename.
      try (FileOutputStream output = new FileOutputStream(partial)) { output.write(text.getBytes("UTF-8")); }
      if (cache.exists() && !cache.delete()) throw new IOException("Cannot replace the stored shelf.");
      if (!partial.renameTo(cache)) throw new IOException("Cannot store the shelf.");
      // Time of the last successful refresh; state() compares it with SHELF_STALE_MS.
      prefs.edit().putLong("shelf-at", System.currentTimeMillis()).apply();
      event("native-shelf", shelf);
      return shelf;
    } catch (Exception error) {
      // Every failure becomes an error object instead of an exception; a null message gets a
      // generic text.
      return json("error", error.getMessage() == null ? "The game shelf is unavailable." : error.getMessage());
    }
  }

  /**
   * Works like read, but counts bytes as they arrive and throws as soon as the running total
   * exceeds limit, before that chunk is kept, so memory stays bounded when no length was declared.
   */
  static String readCapped(InputStream input, int limit) throws IOException {
    try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32768]; long total = 0; int count;
      while ((count = input.read(buffer)) != -1) {
        total += count; if (total > limit) throw new IOException("The game shelf is too large.");
        output.write(buffer, 0, count);
      }
      return output.toString("UTF-8");
    }
  }

  /** Runs at most one background refresh. */
  void refreshShelfLater() {
    // compareAndSet lets only the caller that flips false to true start a thread, and the finally
    // clears the flag even if refreshShelf throws.
    if (!refreshingShelf.compareAndSet(false, true)) return;
    new Thread(() -> { try { refreshShelf(); } finally { refreshingShelf.set(false); } }, "shelf").start();
  }

  /**
   * Builds the snapshot the UI reads: per-game install state, imports, storage totals, shelf games
   * and any current progress.
   */
  synchronized JSONObject state() throws Exception {
    JSONObject installed = new JSONObject();
    // Catalog entries are visited before imports, so for a shared id the import's result is
    // written last.
    for (JSONArray source : new JSONArray[] { catalog.getJSONArray("games"), imports() })
      for (int index = 0; index < source.length(); index += 1) {
        JSONObject entry = source.getJSONObject(index); String id = entry.getString("id");
        if (entry.optBoolean("online")) { // a live link, always available
          installed.put(id, json("bytes", 0, "online", true)); continue;
        }
        if (entry.has("link") || entry.has("page")) continue; // web entries are not installed here
        // App entries count as installed when their package is present on the device; the reported
        // size is the catalog's bytes, not a measured one.
        if (entry.has("apk")) {
          if (appInstalled(entry.optString("package", ""))) installed.put(id, json("bytes", entry.getLong("bytes"), "app", true));
          continue;
        }
        // The cricket game is ready when every manifest file is whole on disk, or when a finished
        // download set the cricket-ready flag.
        if ("cricket".equals(entry.optString("system"))) {
          if (cricketReady() || prefs.getBoolean("cricket-ready", false)) installed.put(id, json("bytes", entry.getLong("bytes")));
          continue;
        }
        // Bundled games need no download and report 0 bytes.
        if (hasBundledGame(entry)) {
          installed.put(id, json("bytes", 0, "bundled", true)); continue;
        }
        File file = gameFile(entry);
        // A downloaded game needs its installed flag, an existing file and an exact size match, so
        // a file left by an unfinished transfer is not listed.
        if (prefs.getBoolean("installed-" + id, false) && file.isFile() && file.length() == entry.getLong("bytes"))
          installed.put(id, json("bytes", file.length()));
      }
    // WebView data under the app's data directory is added to the total bytes and also reported
    // separately as webBytes.
    long web = bytes(new File(context.getApplicationInfo().dataDir, "app_webview"));
    long partial = 0; File[] children = games.listFiles();
    // Directories under games without an installed-<name> flag count as partial downloads;
    // directories are named by game id, so the key matches the one download sets.
    if (children != null) for (File child : children) if (!prefs.getBoolean("installed-" + child.getName(), false)) partial += bytes(child);
    JSONObject result = json("installed", installed, "imports", imports(), "bytes", bytes(games) + web, "webBytes", web,
      "partialBytes", partial, "engineBytes", bytes(engines), "downloading", downloading);
    result.put("shelf", shelfGames());
    result.put("shelfAt", prefs.getLong("shelf-at", 0));
    // Reading state can trigger a shelf refresh when the last success is more than six hours old;
    // with no stored time the stored value is 0, so a refresh is due.
    if (System.currentTimeMillis() - prefs.getLong("shelf-at", 0) > SHELF_STALE_MS) refreshShelfLater();
    if (progress != null) result.put("progress", progress);
    return result;
  }

  /**
   * getPackageInfo throws for an unknown package, and that maps to false; an empty name is refused
   * before the lookup.
   */
  boolean appInstalled(String packageName) {
    if (packageName.isEmpty()) return false;
    try { context.getPackageManager().getPackageInfo(packageName, 0); return true; }
    catch (Exception ignored) { return false; }
  }
  /**
   * The listener is read once into a local, so a concurrent change cannot clear it between the
   * null check and the call.
   */
  void event(String name, JSONObject data) { Listener current = listener; if (current != null) current.event(name, data); }
  /**
   * Takes the single download slot when free, recording the id and clearing any earlier
   * cancellation; returns false when a download already holds it.
   */
  synchronized boolean claim(String id) {
    if (downloading) return false; downloading = true; activeId = id; cancelled.set(false); return true;
  }
  /**
   * Frees the slot and drops the last progress payload.
   */
  synchronized void release() { downloading = false; activeId = ""; progress = null; }

  /**
   * Converts the JSON parts into Downloader.Part objects and passes them to Downloader.download,
   * together with the whole-file digest, the shared cancelled flag and a throttled progress
   * callback.
   */
  private void transfer(File target, JSONArray parts, String complete, String label) throws Exception {
    List<Downloader.Part> download = new ArrayList<>();
    for (int index = 0; index < parts.length(); index += 1) {
      JSONObject part = parts.getJSONObject(index);
      download.add(new Downloader.Part(part.getString("url"), part.getLong("bytes"), part.getString("sha256")));
    }
    // A one-element array lets the lambda update the last event time, since captured locals must
    // be effectively final.
    final long[] lastEvent = {0};
    Downloader.download(target, download, complete, cancelled, (done, total) -> {
      long now = System.currentTimeMillis();
      // At most one event per 150 ms, plus the final callback where done equals total; callbacks
      // at 0, 100 and 200 ms after the first emit at 0 and 200 only.
      if (now - lastEvent[0] > 150 || done == total) {
        lastEvent[0] = now;
        progress = json("title", label, "done", done, "total", total);
        event("native-progress", progress);
      }
    });
  }
  /**
   * Does nothing when the engine is bundled or already complete. Otherwise it fetches the engine's
   * first file to engines/<system>/core.data, checked against that file's sha256.
   */
  void ensureEngine(String system) throws Exception {
    if (hasEngine(system)) return;
    JSONObject engine = catalog.getJSONObject("engines").getJSONObject(system);
    JSONObject file = engine.getJSONArray("files").getJSONObject(0);
    transfer(engineFile(system), new JSONArray().put(file), file.getString("sha256"), "Downloading " + system.toUpperCase() + " engine");
  }

  /* === Cricket 07: chunked files from a bundled manifest =================== */

  static final String CRICKET_ARCHIVE = "Data/data.gob";
  /**
   * Base URL for manifest chunk paths that are not already absolute https URLs.
   */
  static final String CRICKET_CHUNKS = "https://games.example/cricket07/play/game/";
  static final String CRICKET_MODS = "https://games.example/cricket07/play/mods/";

  /**
   * The game files sit inside the engines tree under cricket, so clearUnusedEngines keeps them
   * only while a game of system cricket shows as installed.
   */
  static File cricketGameDir(Context context) {
    return new File(new File(context.getFilesDir(), "library/engines/cricket"), "game");
  }
  /**
   * The file list comes from bundled assets, not from the network.
   */
  JSONObject cricketManifest() throws Exception {
    return new JSONObject(read(context.getAssets().open("cricket/game/manifest.json")));
  }
  /** Bytes still missing to a complete install, and the largest single file of those. */
  private long[] cricketOutstanding(JSONObject manifest) throws Exception {
    File gameDir = cricketGameDir(context);
    JSONArray files = manifest.getJSONArray("files");
    long needed = 0, largest = 0;
    for (int index = 0; index < files.length(); index += 1) {
      JSONObject entry = files.getJSONObject(index);
      long size = entry.getLong("size");
      // Each file that is not whole adds its size; missing files of 10 and 40 MB give needed 50 MB
      // and largest 40 MB.
      if (!cricketFileWhole(gameDir, entry)) {
        needed += size; if (size > largest) largest = size;
      }
    }
    return new long[] { needed, largest };
  }
  /** Whole-file length check; data.gob additionally accepts the installed expansion's exact size. */
  private boolean cricketFileWhole(File gameDir, JSONObject entry) throws Exception {
    // child validates the manifest path before any file is touched.
    File target = child(gameDir, entry.getString("path"));
    // A missing file has length 0, so it is whole only if the manifest lists size 0.
    long size = target.length(), required = entry.getLong("size");
    if (size == required) return true;
    String mod = prefs.getString("cricket-mod", "");
    // Only the archive path gets the alternative check: while a pack is recorded, its length must
    // equal the pack's originalSize plus size, e.g. 700 MB + 30 MB gives 730 MB.
    if (mod.isEmpty() || !CRICKET_ARCHIVE.equals(entry.getString("path"))) return false;
    try {
      JSONObject modManifest = cricketModManifest(mod);
      return size == modManifest.optLong("originalSize") + modManifest.optLong("size");
    } catch (Exception ignored) { return false; }
  }
  /**
   * True when no bytes are outstanding; a missing or unreadable manifest counts as not ready.
   */
  boolean cricketReady() {
    try { return cricketOutstanding(cricketManifest())[0] == 0; } catch (Exception ignored) { return false; }
  }
  /** Fetches every missing file from its chunks. */
  private void materialiseCricket(JSONObject manifest, long totalBytes) throws Exception {
    File gameDir = cricketGameDir(context);
    JSONArray files = manifest.getJSONArray("files");
    final long[] lastEvent = {0};
    long base = 0;
    for (int index = 0; index < files.length(); index += 1) {
      JSONObject entry = files.getJSONObject(index);
      File target = child(gameDir, entry.getString("path"));
      long size = entry.getLong("size");
      // Files that are already whole are skipped and do not advance base, which matches totalBytes
      // counting only outstanding files.
      if (cricketFileWhole(gameDir, entry)) continue;
      JSONArray chunks = entry.getJSONArray("chunks");
      List<Downloader.Part> parts = new ArrayList<>();
      for (int chunk = 0; chunk < chunks.length(); chunk += 1) {
        JSONObject item = chunks.getJSONObject(chunk);
        String url = item.getString("path");
        // Relative chunk paths are resolved against CRICKET_CHUNKS; absolute https URLs are used
        // as given.
        if (!url.startsWith("https://")) url = CRICKET_CHUNKS + url;
        parts.add(new Downloader.Part(url, item.getLong("size"), item.getString("sha256")));
      }
      String label = "Cricket 07 — " + entry.getString("path");
      // offset holds the bytes of files already fetched in this run, so progress covers the whole
      // outstanding total; with 50 MB outstanding and a first 10 MB file done, 4 MB into the
      // second reports 14 of 50 MB.
      final long offset = base;
      Downloader.download(target, parts, entry.getString("sha256"), cancelled, (done, total) -> {
        long now = System.currentTimeMillis();
        if (now - lastEvent[0] > 150 || done == total) {
          lastEvent[0] = now;
          progress = json("title", label, "done", offset + done, "total", totalBytes);
          event("native-progress", progress);
        }
      });
      base += size;
    }
  }
  /** Starts the download off-thread and runs onReady once it is complete. */
  synchronized JSONObject downloadCricket(Runnable onReady) {
    // Checked under the object lock together with the flag set below, so two callers cannot both
    // start a download.
    if (downloading) return json("error", "Another download is in progress.");
    final JSONObject manifest; final long total, largest;
    try {
      manifest = cricketManifest();
      long[] needs = cricketOutstanding(manifest); total = needs[0]; largest = needs[1];
    } catch (Exception error) {
      return json("error", "Could not read the Cricket 07 file list: " + error.getMessage());
    }
    // With nothing outstanding, the ready flag is stored and onReady runs on the calling thread;
    // no event is raised.
    if (total == 0) { prefs.edit().putBoolean("cricket-ready", true).apply(); if (onReady != null) onReady.run(); return json("ready", true); }
    // The missing files, the largest of them once more, and some slack.
    long needed = total + largest + 64L * 1024 * 1024;
    // With 500,000,000 bytes missing and a largest file of 300,000,000, needed is 867,108,864
    // bytes, and the message reports about 867 MB.
    if (root.getUsableSpace() < needed)
      return json("error", "Cricket 07 needs about " + (needed / 1000000) + " MB free. Free some space and try again.");
    downloading = true; activeId = "cricket07"; cancelled.set(false);
    // The worker frees the slot in finally before raising native-complete, and cricket-ready is
    // stored only after every file arrived; onReady runs on the worker thread and only on success.
    executor.execute(() -> {
      JSONObject result = json("id", "cricket07");
      try {
        materialiseCricket(manifest, total);
        prefs.edit().putBoolean("cricket-ready", true).apply();
      } catch (Exception error) { result = json("error", error.getMessage()); }
      finally { downloading = false; activeId = ""; progress = null; }
      event("native-complete", result);
      if (!result.has("error") && onReady != null) onReady.run();
    });
    return json("started", true);
  }

  /* === Cricket 07 expansions / rosters ===================================== */

  static File cricketModDir(Context context, String mod) {
    // Each team pack has its own directory under cricket/mods, holding manifest.json and the pack
    // file it names.
    return new File(new File(context.getFilesDir(), "library/engines/cricket/mods"), mod);
  }
  JSONObject cricketModManifest(String mod) throws Exception {
    // Reads the pack manifest from local storage and throws if it was never downloaded.
    return new JSONObject(read(new FileInputStream(new File(cricketModDir(context, mod), "manifest.json"))));
  }
  /**
   * A pack is ready when its manifest exists and the file it names has exactly the listed size;
   * any read or parse error counts as not ready.
   */
  boolean cricketModReady(String mod) {
    try {
      JSONObject manifest = cricketModManifest(mod);
      File file = new File(cricketModDir(context, mod), manifest.getString("file"));
      return file.isFile() && file.length() == manifest.getLong("size");
    } catch (Exception ignored) { return false; }
  }
  /** Downloads one team pack and its manifest unless the pack is already complete. */
  void ensureCricketMod(String mod) throws Exception {
    if (cricketModReady(mod)) return;
    File dir = cricketModDir(context, mod); dir.mkdirs();
    File manifestFile = new File(dir, "manifest.json");
    // A stored manifest is reused, and only a missing one is fetched.
    if (!manifestFile.isFile()) {
      HttpURLConnection connection = (HttpURLConnection) new URL(CRICKET_MODS + mod + "/manifest.json").openConnection();
      connection.setConnectTimeout(20000); connection.setReadTimeout(30000);
      try {
        if (connection.getResponseCode() != 200) throw new IOException("Could not read the team list for this expansion.");
        // The text is parsed before saving, so only well-formed JSON is written as the manifest.
        String text = read(connection.getInputStream()); new JSONObject(text);
        try (FileOutputStream output = new FileOutputStream(manifestFile)) { output.write(text.getBytes("UTF-8")); }
      } finally { connection.disconnect(); }
    }
    // The manifest is read back from disk, so stored and freshly fetched manifests follow the same
    // path.
    JSONObject manifest = cricketModManifest(mod);
    transfer(new File(dir, manifest.getString("file")), cricketModParts(mod, manifest),
        manifest.getString("sha256"), "Downloading the team pack");
  }
  static JSONArray cricketModParts(String mod, JSONObject manifest) throws Exception {
    JSONArray parts = new JSONArray();
    JSONArray listed = manifest.optJSONArray("parts");
    if (listed == null)
      return parts.put(json("url", CRICKET_MODS + mod + "/" + manifest.getString("file"),
          "bytes", manifest.getLong("size"), "sha256", manifest.getString("sha256")));
    for (int index = 0; index < listed.length(); index += 1) {
      JSONObject part = listed.getJSONObject(index);
      parts.put(json("url", CRICKET_MODS + mod + "/" + part.getString("file"),
          "bytes", part.getLong("size"), "sha256", part.getString("sha256")));
    }
    return parts;
  }
  /** Applies a team pack, or restores the original files when mod is empty. */
  synchronized void applyCricketMod(String mod) throws Exception {
    File gameDir = cricketGameDir(context);
    // The pack currently applied, stored under cricket-mod; empty when none is applied.
    String active = prefs.getString("cricket-mod", "");
    if (mod == null || mod.isEmpty()) {
      if (active.isEmpty()) return;
      // Originals are restored from the active pack's manifest before the record is cleared.
      CricketMod.restore(gameDir, cricketModManifest(active));
      prefs.edit().putString("cricket-mod", "").apply();
      return;
    }
    // When switching packs, the originals come back and the record is cleared first, so a failure
    // in the following steps leaves the files recorded as unpatched.
    if (!active.isEmpty() && !active.equals(mod)) { // never patch a patch
      CricketMod.restore(gameDir, cricketModManifest(active));
      prefs.edit().putString("cricket-mod", "").apply();
    }
    // Downloads the pack if needed; a failure here throws with no new pack recorded.
    ensureCricketMod(mod);
    JSONObject manifest = cricketModManifest(mod);
    CricketMod.apply(gameDir, new File(cricketModDir(context, mod), manifest.getString("file")), manifest);
    // The pack is recorded only after apply returns, and only then does cricketFileWhole accept
    // the patched archive length.
    prefs.edit().putString("cricket-mod", mod).apply();
  }
  /**
   * An active pack is restored first and its directory then deleted; removing an inactive pack
   * only deletes its files.
   */
  synchronized JSONObject removeCricketMod(String mod) {
    if (mod == null || mod.isEmpty()) return json("error", "That is not an expansion.");
    try {
      if (mod.equals(prefs.getString("cricket-mod", ""))) applyCricketMod("");
      deleteTree(cricketModDir(context, mod));
      return json("removed", true);
    } catch (Exception error) { return json("error", error.getMessage()); }
  }
  /**
   * Deletes the whole engines/cricket tree, game files and packs alike, and clears both the ready
   * flag and the active pack; this is refused while the cricket download holds the slot.
   */
  synchronized JSONObject removeCricket() {
    if ("cricket07".equals(activeId)) return json("error", "Cancel the download before removing its files.");
    try { deleteTree(safe(engines, "cricket")); prefs.edit().putBoolean("cricket-ready", false).putString("cricket-mod", "").apply(); return json("removed", true); }
    catch (Exception error) { return json("error", error.getMessage()); }
  }
  /**
   * Runs the checks and the space estimate on the calling thread under the lock, then queues the
   * engine and game transfers on the executor.
   */
  synchronized JSONObject download(String id, Runnable onReady) {
    if (downloading) return json("error", "Another download is in progress.");
    final JSONObject game;
    try {
      game = game(id);
      if (!released(game)) return json("error", "Coming soon. Follow @example_games for release updates.");
      // Cricket entries are not downloaded here; the caller gets player true instead.
      if ("cricket".equals(game.optString("system"))) return json("player", true);
      // A bundled game whose engine is available is ready with nothing to fetch.
      if (hasBundledGame(game) && hasEngine(game.getString("system"))) return json("ready", true);
      // Needs twice the game size unless it is installed, plus twice the engine size unless
      // present, plus 32 MiB; a 100 MB game with a 20 MB engine needs 240 MB plus 32 MiB.
      long needed = (prefs.getBoolean("installed-" + id, false) && gameFile(game).isFile() ? 0 : game.getLong("bytes") * 2)
        + (hasEngine(game.getString("system")) ? 0 : catalog.getJSONObject("engines").getJSONObject(game.getString("system")).getLong("bytes") * 2)
        + 32L * 1024 * 1024;
      if (root.getUsableSpace() < needed) return json("error", "Not enough free storage. Free some space and try again.");
    } catch (Exception error) { return json("error", error.getMessage()); }
    downloading = true; activeId = id; cancelled.set(false);
    // The engine comes first, then the game file unless it is flagged installed and present; the
    // installed flag is set only after both succeed.
    executor.execute(() -> {
      JSONObject result = json("id", id);
      try {
        ensureEngine(game.getString("system"));
        File target = gameFile(game);
        if (!prefs.getBoolean("installed-" + id, false) || !target.exists())
          transfer(target, game.getJSONArray("parts"), game.getString("sha256"), game.getString("title"));
        prefs.edit().putBoolean("installed-" + id, true).apply();
      } catch (Exception error) { result = json("error", error.getMessage()); }
      finally { downloading = false; activeId = ""; progress = null; }
      event("native-complete", result);
      if (!result.has("error") && onReady != null) onReady.run();
    });
    return json("started", true);
  }
  /**
   * An unknown id returns an error from game() before anything is deleted.
   */
  synchronized JSONObject remove(String id) {
    if (id.equals(activeId)) return json("error", "Cancel the download before removing its files.");
    try {
      JSONObject entry = game(id);
      deleteTree(safe(games, id)); prefs.edit().remove("installed-" + id).apply();
      if (entry.optBoolean("imported")) {
        JSONArray current = imports(); JSONArray next = new JSONArray();
        // The stored imports are one JSON string, so the list is rebuilt without the id and
        // written back whole.
        for (int index = 0; index < current.length(); index += 1) if (!current.getJSONObject(index).getString("id").equals(id)) next.put(current.getJSONObject(index));
        prefs.edit().putString("imports", next.toString()).apply();
      }
      return json("removed", true);
    } catch (Exception error) { return json("error", error.getMessage()); }
  }
  /**
   * Keeps only engine directories named after the system of some game that state() reports as
   * installed, and deletes every other directory under engines.
   */
  synchronized void clearUnusedEngines() throws Exception {
    if (downloading) throw new IOException("Wait until the download finishes.");
    Set<String> systems = new HashSet<>();
    JSONObject snapshot = state().getJSONObject("installed");
    for (Iterator<String> iterator = snapshot.keys(); iterator.hasNext(); )
      systems.add(game(iterator.next()).getString("system"));
    File[] children = engines.listFiles();
    if (children != null) for (File child : children) if (!systems.contains(child.getName())) deleteTree(child);
  }
  /**
   * Deletes each games subdirectory that lacks its installed-<name> flag, the same set state()
   * reports as partialBytes.
   */
  synchronized void clearPartialDownloads() throws Exception {
    if (downloading) throw new IOException("Cancel the active download first.");
    File[] children = games.listFiles();
    if (children != null) for (File child : children)
      if (!prefs.getBoolean("installed-" + child.getName(), false)) deleteTree(child);
  }

  /**
   * Copies a user-chosen document into the library on the executor, so it waits behind any running
   * download, and reports a native-import event with the new id or an error.
   */
  void importFile(Uri uri, String system) {
    executor.execute(() -> {
      File staged = null; String name = "game"; long size = -1;
      try {
        if (!catalog.getJSONObject("engines").has(system)) throw new IOException("Unsupported game system");
        // Name and size come from the provider's display-name and size columns when present;
        // otherwise name stays game and size stays -1, meaning unknown.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex("_display_name"), sizeIndex = cursor.getColumnIndex("_size");
            if (nameIndex >= 0) name = cursor.getString(nameIndex); if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
          }
        }
        // The extension is the text from the last dot, lower-cased, so Game.GBA gives .gba; a name
        // without a dot gives an empty extension, which is rejected.
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
        if (!Arrays.asList(".nes", ".sfc", ".smc", ".gb", ".gbc", ".gba", ".md", ".gen", ".zip").contains(extension))
          throw new IOException("Unsupported file extension");
        // A reported size of 0 or over 1 GiB is refused; an unknown size of -1 passes, and the
        // copy loop enforces the cap.
        if (size > 1024L * 1024 * 1024 || size == 0) throw new IOException("Import a game smaller than 1 GB");
        // The space check runs only when the size is known, with 32 MiB spare.
        if (size > 0 && root.getUsableSpace() < size + 32L * 1024 * 1024) throw new IOException("Not enough free storage");
        // A random UUID keeps each import's id and directory distinct from the others.
        String id = "import-" + UUID.randomUUID();
        // The title is the display name without its extension, and the filename replaces each
        // character outside letters, digits, dot, underscore and hyphen with an underscore: "My
        // Game (v1).gba" becomes My_Game__v1_.gba.
        JSONObject entry = json("id", id, "title", name.substring(0, name.lastIndexOf('.')), "system", system,
          "platform", system.toUpperCase(Locale.ROOT), "core", catalog.getJSONObject("engines").getJSONObject(system).getString("core"),
          "filename", name.replaceAll("[^A-Za-z0-9._-]", "_"), "imported", true);
        // For this system, the name minus its last four characters must be one of four accepted
        // set names, and the stored filename becomes that name plus .zip.
        if (system.equals("namco")) {
          String set = name.substring(0, name.length() - 4);
          if (!Arrays.asList("tekken3je1", "tektagtub", "tekken3", "tektagt").contains(set))
            throw new IOException("This compact Namco engine supports matching Tekken 3 / Tag sets only.");
          entry.put("filename", set + ".zip");
        }
        // staged is recorded before writing, so the catch can delete the game's directory after
        // any later failure.
        File target = gameFile(entry); staged = target;
        target.getParentFile().mkdirs();
        try (InputStream input = context.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(target)) {
          byte[] buffer = new byte[131072]; int count; long total = 0;
          // The copy counts bytes itself and stops past 1 GiB, even when the provider reported no
          // size.
          while ((count = input.read(buffer)) != -1) { total += count; if (total > 1024L * 1024 * 1024) throw new IOException("Import is larger than 1 GB"); output.write(buffer, 0, count); }
          // An empty stream is refused, and the measured total, not the provider's size, is stored
          // as bytes.
          if (total == 0) throw new IOException("The selected file is empty"); entry.put("bytes", total);
        }
        // sha256 is filled from Downloader.sha over the written file.
        entry.put("sha256", Downloader.sha(target));
        // Reading, appending and writing the imports list happen under the object lock, so a
        // concurrent remove cannot interleave between them.
        synchronized (this) {
          JSONArray current = imports(); current.put(entry);
          prefs.edit().putString("imports", current.toString()).putBoolean("installed-" + id, true).apply();
        }
        event("native-import", json("id", id));
      } catch (Exception error) {
        // Cleanup removes the whole games/<id> directory, and a failure there is ignored so the
        // error event is still sent.
        if (staged != null) try { deleteTree(staged.getParentFile()); } catch (Exception ignored) { }
        event("native-import", json("error", error.getMessage()));
      }
    });
  }
}
