/*
 * Serves a web app from a fixed HTTPS origin inside a WebView by answering every request itself.
 * Requests to another scheme or host get a 404. shouldInterceptRequest sends each request by path
 * to the right source: ROM and engine data from APK assets or GameStore files, cricket chunks
 * streamed from a remote server, and mod packs and the wasm engine downloaded once through
 * Downloader. Other paths are read from assets. The player flag turns the game routes on and
 * enables PlayerActivity failure screens. Navigation off the origin is passed to an external app
 * or blocked, and every SSL error cancels the load.
 */
package com.draralor.games;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubWebClient extends WebViewClient {
    static final String HOST = "appassets.androidplatform.net";
    static final String ORIGIN = "https://" + HOST;
    final Activity activity;
    final GameStore store;
    /**
     * When false, every player-only route answers 404, and the error callbacks never cast activity
     * to PlayerActivity.
     */
    final boolean player;

    HubWebClient(Activity activity, GameStore store, boolean player) {
        this.activity = activity; this.store = store; this.player = player;
    }

    /**
     * The type is chosen by suffix, checked in order, and an unknown suffix gives
     * application/octet-stream; only lowercase endings match, so "a.PNG" falls through.
     */
    static String mime(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".wasm")) return "application/wasm";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".jpg")) return "image/jpeg";
        if (path.endsWith(".ttf")) return "font/ttf";
        if (path.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /**
     * The opener and embedder policies together make the page cross-origin isolated, which
     * browsers require before they allow SharedArrayBuffer. The charset is UTF-8 for text types,
     * .js and .json, and null otherwise. The status is always 200.
     */
    static WebResourceResponse response(String path, InputStream stream) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        headers.put("Cross-Origin-Opener-Policy", "same-origin");
        headers.put("Cross-Origin-Embedder-Policy", "require-corp");
        headers.put("Cross-Origin-Resource-Policy", "same-origin");
        String type = mime(path);
        return new WebResourceResponse(type,
            type.startsWith("text/") || path.endsWith(".js") || path.endsWith(".json")
                ? "UTF-8" : null, 200, "OK", headers, stream);
    }

    /**
     * The same 404 answer is used for every refused path and every exception in
     * shouldInterceptRequest.
     */
    static WebResourceResponse missing() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.emptyMap(), new ByteArrayInputStream("Not available".getBytes()));
    }

    /**
     * Going through Downloader.connection with offset 0 applies its HTTPS-only rule and its
     * redirect limit.
     */
    static InputStream remote(String url) throws IOException {
        HttpURLConnection connection = Downloader.connection(url, 0);
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("Game server returned " + connection.getResponseCode());
        }
        // The wrapper closes the connection when the WebView finishes reading and closes the
        // stream.
        return new FilterInputStream(connection.getInputStream()) {
            public void close() throws IOException {
                try { super.close(); } finally { connection.disconnect(); }
            }
        };
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!uri.getScheme().equals("https") || !HOST.equals(uri.getHost()))
            return missing();
        String path = uri.getPath();
        if (path == null) return missing();
        try {
            if (path.startsWith("/rom/")) {
                if (!player) return missing();
                // "/rom/<id>/<filename>" splits into "", "rom", id and filename, which is why
                // exactly four pieces are required.
                String[] parts = path.split("/");
                if (parts.length != 4) return missing();
                JSONObject game = store.game(parts[2]);
                // The requested file name must equal the name stored for the game, and the game
                // must be released, before any bytes are served.
                if (!parts[3].equals(game.getString("filename"))) return missing();
                if (!store.released(game)) return missing();
                InputStream input = store.hasBundledGame(game)
                    ? activity.getAssets().open(game.getString("bundled"))
                    : new FileInputStream(store.gameFile(game));
                return response(path, input);
            }
            if (path.startsWith("/engine/")) {
                if (!player) return missing();
                String[] parts = path.split("/");
                // Only "/engine/<id>/core.data" is accepted; the bundled asset is used if present,
                // otherwise the downloaded engine file.
                if (parts.length != 4 || !parts[3].equals("core.data")) return missing();
                String engineAsset = store.bundledEngine(parts[2]);
                InputStream input = store.bundled(engineAsset)
                    ? activity.getAssets().open(engineAsset)
                    : new FileInputStream(store.engineFile(parts[2]));
                return response(path, input);
            }
            if (path.startsWith("/cricket/game/chunks/")) {
                // The last segment must be 64 lowercase hex characters plus ".bin", and only that
                // segment is added to the remote base.
                if (!player
                    || !path.matches("/cricket/game/chunks/[a-f0-9]{64}\\.bin"))
                    return missing();
                return response(path, remote(
                    "https://games-host.example/cricket07/play/game/chunks/"
                        + path.substring(path.lastIndexOf('/') + 1)));
            }
            // Only two mod ids and two pack names match, and the manifest's "file" entry must then
            // equal the requested pack name.
            Matcher modPack = Pattern.compile(
                "/cricket/mods/(modern-2026|world-2026)/(modern-pack|world-pack)\\.bin")
                .matcher(path);
            if (modPack.matches()) {
                String modId = modPack.group(1);
                String fileName = modPack.group(2) + ".bin";
                if (!player) return missing();
                JSONObject manifest = new JSONObject(GameStore.read(activity.getAssets()
                    .open("cricket/mods/" + modId + "/manifest.json")));
                if (!fileName.equals(manifest.getString("file")))
                    return missing();
                File output = GameStore.safe(
                    GameStore.safe(store.engines, "cricket"), fileName);
                List<Downloader.Part> parts = new ArrayList<>();
                JSONArray array = GameStore.cricketModParts(modId, manifest);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject part = array.getJSONObject(i);
                    parts.add(new Downloader.Part(part.getString("url"),
                        part.getLong("bytes"), part.getString("sha256")));
                }
                // Locking on store makes a second request for the same file wait; once the first
                // download finishes, the length matches and no second download starts.
                synchronized (store) {
                    // A file whose length equals the manifest size is served without hashing it
                    // again.
                    if (output.length() != manifest.getLong("size"))
                        Downloader.download(output, parts, manifest.getString("sha256"),
                            ((PlayerActivity) activity).assetsCancelled, (done, total) -> {});
                }
                return response(path, new FileInputStream(output));
            }
            // Both wasm paths are served from the same downloaded engine file.
            if (path.equals("/cricket/build/recomp.wasm")
                    || path.equals("/cricket/build/cricket07.wasm")) {
                if (!player) return missing();
                JSONObject manifest = new JSONObject(GameStore.read(
                    activity.getAssets().open("cricket-engine.json")));
                JSONArray array = manifest.getJSONArray("parts");
                File output = store.engineFile("cricket");
                synchronized (store) {
                    if (output.length() != manifest.getLong("size")) {
                        List<Downloader.Part> parts = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject part = array.getJSONObject(i);
                            // Each part URL in the manifest is a path joined to a fixed host, and
                            // part sizes come from "size" here, whereas mod parts use "bytes".
                            parts.add(new Downloader.Part("https://games-host.example"
                                    + part.getString("url"), part.getLong("size"),
                                part.getString("sha256")));
                        }
                        Downloader.download(output, parts, manifest.getString("sha256"),
                            ((PlayerActivity) activity).assetsCancelled, (done, total) -> {});
                    }
                }
                return response(path, new FileInputStream(output));
            }
            // Paths containing ".." or a backslash are refused before they are mapped to asset
            // names.
            if (path.contains("..") || path.indexOf('\\') >= 0) return missing();
            String asset = path.substring(1);
            // "/" becomes "index.html", and "/docs/" becomes "docs/index.html".
            if (asset.isEmpty()) asset = "index.html";
            if (asset.endsWith("/")) asset += "index.html";
            return response(asset, activity.getAssets().open(asset));
        } catch (Exception ex) { return missing(); }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Links on the app's own origin stay in the WebView. A main-frame HTTPS link elsewhere
        // opens in an external app. Every other navigation is blocked by returning true.
        if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost())) return false;
        if (request.isForMainFrame() && "https".equals(uri.getScheme())) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        // Only a main-frame failure in the player shows the failure screen; failed subresources
        // are ignored.
        if (player && request.isForMainFrame())
            ((PlayerActivity) activity).showPlayerFailure(
                "The player page could not load. Return to games or try the browser player.");
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning false leaves a dead renderer to the system's default handling.
        if (!player) return false;
        PlayerActivity playerActivity = (PlayerActivity) activity;
        // The dead WebView is detached, destroyed and its reference cleared, so the player never
        // calls into it again.
        playerActivity.frame.removeView(view);
        view.destroy();
        playerActivity.web = null;
        playerActivity.showPlayerFailure(
            "Android stopped the game renderer. Cricket may exceed this phone’s graphics or memory support. "
                + "Try the browser player.");
        return true;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // Every certificate error cancels the load, with no option to proceed.
        handler.cancel();
    }
}
