/*
 * Builds the install screen in code and keeps it in step with the download service by polling. A
 * ticker posted on the main looper calls refresh every 500 ms, from onResume until onPause.
 * refresh reads BrianDownloadService's static running, total, done and problem fields. When the
 * service is idle, it asks BrianData how many bytes of the chosen edition's manifest are still
 * missing, and caches that count in outstanding until some step resets it to -1. The radio buttons
 * store the edition through BrianData, Download starts the foreground service and Cancel stops it.
 * Play writes the attempt flag and then launches BrianLaraActivity.
 */
package com.draralor.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The Brian Lara 2007 install screen: choose the edition, download it through
 * {@link BrianDownloadService}, follow its progress, cancel, and play once nothing is outstanding.
 */
public class BrianInstallActivity extends Activity {
    /**
     * Carries the ticker on the main looper; onPause removes its callbacks, so polling stops while
     * the screen is hidden.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    RadioGroup editions;
    TextView status;
    TextView flagNote;
    ProgressBar bar;
    Button download;
    Button cancel;
    Button play;
    /** Bytes still to fetch, or -1 when they must be counted again. */
    long outstanding = -1;
    /**
     * Reschedules itself after each refresh, so the single post in onResume starts a 500 ms loop
     * that runs until onPause removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { refresh(); main.postDelayed(this, 500); }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(30, 30, 30, 30);
        page.setBackgroundColor(0xFF0B1020);
        TextView title = new TextView(this);
        title.setText("Brian Lara 2007");
        title.setTextColor(0xFFF6F8FF);
        title.setTextSize(23);
        page.addView(title);

        // The fields built below must all exist before the refresh at the end of onCreate, because
        // refresh touches each of them.
        editions = new RadioGroup(this);
        editions.addView(edition("Full edition (with movies)", 1));
        editions.addView(edition("Light edition (smaller download)", 2));
        // Restores a stored choice before the listener is attached, so restoring neither writes
        // the edition back nor clears the cached count. With nothing chosen, no button is checked
        // and refresh asks for a choice.
        if (BrianData.chosen(this)) editions.check("light".equals(BrianData.edition(this)) ? 2 : 1);
        editions.setOnCheckedChangeListener((g, id) -> {
            BrianData.setEdition(this, id == 2 ? "light" : "full");
            // The cached count belongs to the edition that was just replaced, so it is cleared and
            // recounted at once rather than on the next tick.
            outstanding = -1;
            refresh();
        });
        page.addView(editions);

        status = new TextView(this);
        status.setTextColor(0xFFB8C9DF);
        status.setPadding(0, 20, 0, 10);
        page.addView(status);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths: refresh maps done/total onto 0..1000, and a ready
        // install fills the bar to 1000.
        bar.setMax(1000);
        page.addView(bar);
        flagNote = new TextView(this);
        flagNote.setTextColor(0xFFFFC46B);
        flagNote.setText("The game did not finish starting last time. Play tries again.");
        page.addView(flagNote);

        download = button(page, "Download", v -> startDownload());
        // Clears the cached count, so the next refresh measures whatever the stopped download left
        // behind.
        cancel = button(page, "Cancel download", v -> { BrianDownloadService.stopNow(this); outstanding = -1; refresh(); });
        play = button(page, "Play", v -> play());
        button(page, "Back to games", v -> finish());
        setContentView(page);
        refresh();
    }

    private RadioButton edition(String label, int id) {
        RadioButton b = new RadioButton(this);
        b.setText(label);
        b.setTextColor(0xFFF6F8FF);
        b.setId(id);
        return b;
    }

    private Button button(LinearLayout page, String label, View.OnClickListener go) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(go);
        page.addView(b);
        return b;
    }

    void startDownload() {
        // Without a stored edition there is no manifest to fetch, so nothing is started.
        if (!BrianData.chosen(this)) {
            Toast.makeText(this, "Choose the full or light edition first.", Toast.LENGTH_LONG).show();
            return;
        }
        startForegroundService(new Intent(this, BrianDownloadService.class));
        // Invalidates the count, so the first idle refresh after the service ends recounts instead
        // of showing the total from before the download.
        outstanding = -1;
        status.setText("Starting the download…");
    }

    void play() {
        // Written before the start; BrianLaraActivity deletes it once the game has run for a few seconds.
        try (FileOutputStream out = new FileOutputStream(BrianLaraActivity.attemptFlag(this))) {
            // The flag holds the app's version code. Any failure to write is swallowed, so the
            // game still starts, just without a flag.
            out.write(CricketActivity.versionCode(this).getBytes("UTF-8"));
        } catch (Exception ignored) { }
        startActivity(new Intent(this, BrianLaraActivity.class));
    }

    /** Shows the service's shared state, or what is left to download when it is idle. */
    void refresh() {
        boolean running = BrianDownloadService.running;
        boolean ready = false;
        // Locks the edition choice while the service runs, so it cannot change mid-download.
        for (int i = 0; i < editions.getChildCount(); i++) editions.getChildAt(i).setEnabled(!running);
        if (running) {
            // Keeps the count invalid for the whole download, so the first idle tick afterwards
            // recounts.
            outstanding = -1;
            long total = BrianDownloadService.total, done = BrianDownloadService.done;
            // Decimal megabytes with UK formatting: done 1,500,000 of total 4,000,000 reads 1.5 of
            // 4.0 MB, and the bar gets 1,500,000*1000/4,000,000 = 375. A total of 0 leaves the bar
            // at 0 instead of dividing by zero.
            status.setText(String.format(Locale.UK, "Downloading… %.1f of %.1f MB", done / 1e6, total / 1e6));
            bar.setProgress(total > 0 ? (int) (done * 1000 / total) : 0);
        } else if (!BrianData.chosen(this)) {
            status.setText("Choose an edition to download.");
        } else {
            try {
                // Counts only when the cache is invalid, so the manifest is not rescanned on every
                // 500 ms tick.
                if (outstanding < 0) outstanding = BrianData.outstanding(this, BrianData.manifest(this));
                ready = outstanding == 0;
                String problem = BrianDownloadService.problem;
                // Ready takes precedence over a stored problem, and a problem takes precedence
                // over the byte count.
                status.setText(ready ? "Ready to play"
                        : problem != null ? "Stopped: " + problem
                        : String.format(Locale.UK, "%.1f MB to download", outstanding / 1e6));
                bar.setProgress(ready ? 1000 : 0);
            } catch (Exception err) {
                // A failure here leaves ready false, so Download stays visible and Play stays
                // hidden.
                status.setText("Could not read the file list: " + err.getMessage());
            }
        }
        // Download is offered only while idle and not ready; it reads Try again whenever the
        // service holds a problem.
        download.setVisibility(!running && !ready ? View.VISIBLE : View.GONE);
        download.setText(BrianDownloadService.problem != null ? "Try again" : "Download");
        cancel.setVisibility(running ? View.VISIBLE : View.GONE);
        play.setVisibility(ready ? View.VISIBLE : View.GONE);
        // The warning follows the flag file, which play writes and BrianLaraActivity removes once
        // the game has run.
        flagNote.setVisibility(BrianLaraActivity.attemptFlag(this).exists() ? View.VISIBLE : View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        // Files may have changed while the screen was away, so the count is rebuilt on return.
        outstanding = -1;
        main.post(ticker);
    }

    @Override protected void onPause() {
        main.removeCallbacks(ticker);
        super.onPause();
    }
}
