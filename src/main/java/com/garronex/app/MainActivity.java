/*
 * Builds the main screen in code and drives the VPN, the subscription and the node list through
 * Core and TunService. Every widget is created in onCreate and stacked in one vertical column
 * inside a ScrollView. Network and Core calls run on new threads and hand their results back
 * through the main-looper handler, so widgets are only written on the main thread. Connect asks
 * for VPN consent, then starts TunService with the global flag. A subscription update saves the
 * URL, downloads the body into Core.subFile, reloads the provider, shows usage and expiry from a
 * response header, and reloads the node rows.
 */
package com.garronex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面：状态与日志、连接/断开、订阅与用量、订阅二维码、节点列表。
 * R 没有布局和 id，界面在代码里搭建。
 */
public class MainActivity extends Activity {
    /**
     * REQ_VPN is matched in onActivityResult; REQ_NOTIFY is passed to the permission request.
     */
    static final int REQ_VPN = 1, REQ_NOTIFY = 2;
    /**
     * Preference key for the subscription URL. It is written on every update and read back into
     * the field in onCreate.
     */
    static final String KEY_URL = "sub_url";
    /**
     * Background threads post widget updates here, because views may only be changed on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout col, nodes;
    private TextView status, usage, nodeInfo;
    private CheckBox global;
    private EditText url;
    private ImageView qr;
    /** 节点名 -> 行；current 为选中节点 */
    private final Map<String, TextView> rows = new LinkedHashMap<>();
    /**
     * Name of the selected node, set only when the node list is rebuilt. It is empty until the
     * first load, so no row is checked before then.
     */
    private String current = "";
    /**
     * Reposts itself every 1000 ms, so the status line shows the running flag and the last log
     * line about once a second. It is posted in onResume and removed in onPause, so it only runs
     * while the screen is shown.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            status.setText((Core.running() ? "运行中" : "未运行") + "\n" + Core.lastLog(MainActivity.this));
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Notifier.ensureChannel(this);
        Notifier.askPermission(this, REQ_NOTIFY);
        // add() appends to col in call order, so the order of these lines is the order of the
        // widgets on screen.
        col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        status = add(new TextView(this));
        // Checked by default. Its value is read when consent comes back, not here, so a change
        // before consent still applies.
        global = add(new CheckBox(this)); global.setText("全局模式"); global.setChecked(true);
        button("连接", v -> connect());
        // Stopping TunService leads to its onDestroy, which stops Core and closes the TUN.
        button("断开", v -> stopService(new Intent(this, TunService.class)));
        url = add(new EditText(this)); url.setHint("订阅地址"); url.setText(prefs().getString(KEY_URL, ""));
        button("更新订阅", v -> refreshUsage());
        usage = add(new TextView(this));
        qr = add(new ImageView(this));
        button("测速", v -> testGroup());
        nodeInfo = add(new TextView(this));
        nodes = add(new LinearLayout(this)); nodes.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(this); sv.addView(col); setContentView(sv);
        // The QR code is drawn from the restored URL; for an empty URL Qr.make returns null and
        // the image is cleared.
        showQr();
        // loadNodes starts the core through ensureRunning, so nodes can be listed before any VPN
        // is connected.
        loadNodes();
    }

    @Override protected void onResume() { super.onResume(); ui.post(tick); }
    @Override protected void onPause() { ui.removeCallbacks(tick); super.onPause(); }

    /**
     * Returns its argument typed as V, so a widget can be created, added and kept in a field in
     * one expression.
     */
    private <V extends View> V add(V v) { col.addView(v); return v; }
    private void button(String text, View.OnClickListener l) { Button b = add(new Button(this)); b.setText(text); b.setOnClickListener(l); }
    private SharedPreferences prefs() { return getSharedPreferences("app", MODE_PRIVATE); }
    private void showQr() { qr.setImageBitmap(Qr.make(url.getText().toString().trim(), 480)); }

    // ===================== 连接 =====================
    private void connect() {
        // prepare returns an intent when the user still has to consent, and null when consent is
        // already given. The null case calls onActivityResult directly with RESULT_OK, so both
        // paths start the service in one place.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, REQ_VPN);
        else onActivityResult(REQ_VPN, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // A refused or cancelled consent dialog returns a result other than RESULT_OK, and nothing
        // is started.
        if (req == REQ_VPN && res == RESULT_OK)
            startService(new Intent(this, TunService.class).putExtra(TunService.EXTRA_GLOBAL, global.isChecked()));
    }

    // ===================== 订阅与用量 =====================
    void refreshUsage() {
        // The URL is saved and the QR redrawn before the empty check. Clearing the field and
        // updating therefore also clears the saved URL and the QR image.
        String u = url.getText().toString().trim();
        prefs().edit().putString(KEY_URL, u).apply();
        showQr();
        if (u.isEmpty()) { usage.setText("请输入订阅地址"); return; }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
                c.setConnectTimeout(10000); c.setReadTimeout(20000);
                // The body is copied in 8192-byte chunks over any earlier provider file. The
                // provider is then reloaded so the core reads the new nodes.
                InputStream is = c.getInputStream();
                java.io.FileOutputStream fos = new java.io.FileOutputStream(Core.subFile(this));
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                fos.close(); is.close();
                Core.reloadProvider();
                // subscription-userinfo: upload=U; download=D; total=T; expire=E（秒）
                long[] v = new long[4];
                // The index in keys matches the index in v: 0 upload, 1 download, 2 total, 3
                // expire. Unknown keys are skipped and missing ones stay 0. A value that is not a
                // number throws into the catch below, after the body has already been saved.
                String[] keys = {"upload", "download", "total", "expire"};
                String info = c.getHeaderField("subscription-userinfo");
                if (info != null) for (String kv : info.split(";")) {
                    String[] p = kv.split("=", 2);
                    for (int i = 0; i < 4; i++) if (p.length == 2 && keys[i].equals(p[0].trim())) v[i] = Long.parseLong(p[1].trim());
                }
                // expire is in seconds; 0 or a missing key means no expiry, shown as 长期有效 with
                // days 0.
                long expireAt = v[3] * 1000L;
                String exp = expireAt > 0 ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(expireAt)) : "长期有效";
                // Whole days by floor division, never below 0. An expiry 2 days and 600 s away
                // gives 173,400,000 / 86,400,000 = 2.
                int days = expireAt > 0 ? (int) Math.max(0, (expireAt - System.currentTimeMillis()) / 86400000L) : 0;
                // Integer percent of used over total, with total 0 giving 0 instead of dividing by
                // zero. 1 GiB up plus 1 GiB down over 4 GiB gives 50.
                int pct = v[2] > 0 ? (int) ((v[0] + v[1]) * 100 / v[2]) : 0;
                // profile-title may be null; showUsage then leaves out the plan line.
                ui.post(new RefreshUsageRunnable(this, c.getHeaderField("profile-title"), exp, v[0], v[1], v[2], expireAt, days, pct));
            } catch (Throwable e) {
                ui.post(() -> usage.setText("更新失败: " + e.getMessage()));
            }
            // Runs after both success and failure, so the node rows are rebuilt either way.
            loadNodes();
        }).start();
    }

    /**
     * The remaining-days part appears only when there is an expiry. The time left is measured
     * again here, at display time.
     */
    void showUsage(String planName, String expireText, long usedUp, long usedDown, long total, long expireAt, int days, int percent) {
        usage.setText((planName == null ? "" : planName + "\n") + "到期: " + expireText + (expireAt > 0 ? "（剩 " + days + " 天）" : "")
            + "\n已用 " + gb(usedUp + usedDown) + " / " + gb(total) + " (" + percent + "%)");
        long left = expireAt - System.currentTimeMillis();
        // The notice fires when less than 3 days (259,200,000 ms) are left, which includes an
        // expiry already past. For example, 173,400,000 ms left is below the threshold.
        if (expireAt > 0 && left < 3 * 86400000L) Notifier.planExpiring(this, planName, left);
    }

    /**
     * Divides by 2^30, so 1073741824 bytes shows as "1.00 GB".
     */
    private static String gb(long bytes) { return String.format(Locale.US, "%.2f GB", bytes / 1073741824.0); }

    // ===================== 节点 =====================
    void loadNodes() {
        // Makes sure the core runs, then reads the group's member names from proxies.<GROUP>.all
        // and the current selection off the main thread.
        new Thread(() -> {
            try {
                Core.ensureRunning(this);
                JSONArray all = Core.proxies().getJSONObject("proxies").getJSONObject(Core.GROUP).getJSONArray("all");
                String now = Core.current(Core.GROUP);
                ui.post(() -> {
                    // Old views and map entries are cleared first, so repeated loads do not stack
                    // rows. current is set before the rows are built because show() reads it to
                    // place the check mark.
                    nodes.removeAllViews(); rows.clear(); current = now; nodeInfo.setText("");
                    for (int i = 0; i < all.length(); i++) row(all.optString(i));
                });
            } catch (Throwable e) { info("节点加载失败: " + e.getMessage()); }
        }).start();
    }

    /**
     * One row per node. A tap selects the node and reloads the list so the check mark moves. A
     * long press measures this node's delay alone.
     */
    private void row(String name) {
        TextView t = new TextView(this);
        t.setPadding(16, 16, 16, 16);
        t.setOnClickListener(v -> new Thread(() -> {
            try { Core.select(Core.GROUP, name); loadNodes(); } catch (Throwable e) { info("切换失败: " + e.getMessage()); }
        }).start());
        t.setOnLongClickListener(v -> {
            new Thread(() -> {
                Object[] d = Core.delayEx(name);
                // delayEx yields {delay, error}. A delay above 0 is shown in ms; otherwise the
                // error text is shown, as for a closed port that gives -1.
                ui.post(() -> show(name, (Integer) d[0] > 0 ? d[0] + " ms" : "失败: " + d[1]));
            }).start();
            // Returning true marks the long press as handled.
            return true;
        });
        // The map entry must exist before show(), which looks the view up by name.
        nodes.addView(t); rows.put(name, t);
        show(name, null);
    }

    private void show(String name, String extra) {
        TextView t = rows.get(name);
        // Three spaces stand in for the check mark so names line up. For example, the selected
        // node with a delay shows as "✔ live  35 ms". Names with no row are ignored.
        if (t != null) t.setText((name.equals(current) ? "✔ " : "   ") + name + (extra == null ? "" : "  " + extra));
    }

    /**
     * Callers are background threads, so the text is set through the handler.
     */
    private void info(String msg) { ui.post(() -> nodeInfo.setText(msg)); }

    private void testGroup() {
        info("测速中…");
        new Thread(() -> {
            try {
                JSONObject d = Core.groupDelays(Core.GROUP);
                ui.post(() -> {
                    nodeInfo.setText("");
                    // Only names already in the list are updated. A name missing from the delay
                    // result shows 超时, as happens for a node whose port refuses connections.
                    for (String name : rows.keySet()) show(name, d.has(name) ? d.optInt(name) + " ms" : "超时");
                });
            } catch (Throwable e) { info("测速失败: " + e.getMessage()); }
        }).start();
    }
}
