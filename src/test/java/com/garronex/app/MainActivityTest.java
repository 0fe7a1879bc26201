/*
 * Drives MainActivity the way a user would, under Robolectric with the programs from stubs/. The
 * screen has no ids, so widgets are found by type and a regular expression on their text. setUp
 * writes a provider with one reachable node before launch, so the first node load lists it. Each
 * test taps buttons, then polls the main looper until the expected text appears.
 */
package com.garronex.app;

import static com.garronex.app.CoreTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** The screen's jobs as a user taps them, with the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    ServerSocket live;
    MainActivity a;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // With the permission granted, the expiry notice can be posted and counted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        live = new ServerSocket(0);
        nodes(Core.subFile(app), "live", live.getLocalPort());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    @After public void tearDown() throws Exception { Core.stop(); live.close(); }

    /** The first view of the type under root whose text, if regex is given, matches it. */
    static <T extends View> T find(View root, Class<T> type, String regex) {
        // With a regex, the view is cast to TextView, so a regex may only be used with TextView
        // types. The search is depth-first and returns the first match.
        if (type.isInstance(root) && (regex == null || ((TextView) root).getText().toString().matches(regex))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type, regex);
            if (t != null) return t;
        }
        return null;
    }
    <T extends View> T find(Class<T> type, String regex) { return find(a.findViewById(android.R.id.content), type, regex); }
    TextView view(String regex) { return find(TextView.class, regex); }
    Bitmap qr() { return ((BitmapDrawable) find(ImageView.class, null).getDrawable()).getBitmap(); }

    @Test public void subscriptionUpdateShowsUsageQrAndExpiryNotice() throws Exception {
        File body = File.createTempFile("nodes", ".yaml");
        nodes(body, "sub-node", live.getLocalPort());
        // Picks a free port for the subscription server by binding and then releasing it.
        int port; try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Expiry in seconds, 2 days and 10 minutes ahead. This floors to "剩 2 天" and is within the
        // 3-day notice window.
        long expire = System.currentTimeMillis() / 1000 + 2 * 86400 + 600;
        Process server = new ProcessBuilder("python3", "stubs/sub-server.py", "" + port, body.getPath(),
            "1073741824", "1073741824", "4294967296", "" + expire, "Pro").start();
        try {
            String url = "http://127.0.0.1:" + port + "/sub";
            // Waits until the server accepts connections before the update is tapped.
            waitFor("sub server", () -> { try { new java.net.Socket("127.0.0.1", port).close(); return true; } catch (Exception e) { return false; } });
            find(EditText.class, null).setText(url);
            view("更新订阅").performClick();
            // (?s) lets . match newlines, since the plan title "Pro" is on its own first line.
            waitFor("usage", () -> view("(?s)Pro\n.*") != null);
            TextView usage = view("(?s)Pro\n.*");
            assertTrue(usage.getText().toString(), usage.getText().toString().contains("剩 2 天") && usage.getText().toString().contains("(50%)"));
            // The provider file must hold the server's body byte for byte.
            assertEquals(Files.readString(body.toPath()), Files.readString(Core.subFile(app).toPath()));
            assertNotNull(qr());
            assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
            // The reload after the update lists the new node unchecked, with three leading spaces.
            waitFor("reloaded nodes", () -> view("\\s+sub-node") != null);
        } finally { server.destroy(); }

        find(EditText.class, null).setText("");
        view("更新订阅").performClick();
        assertNotNull(view("请输入订阅地址"));
        // An empty URL shows the prompt without any download and clears the QR image.
        assertNull(qr());
    }

    @Test public void connectRunsCoreAndTunnelAndDisconnectStopsBoth() throws Exception {
        // A non-null prepare result forces the consent path, not the direct call.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        view("连接").performClick();
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        // The checkbox starts checked, so the started intent carries global mode.
        assertTrue(start.getBooleanExtra(TunService.EXTRA_GLOBAL, false));
        // Robolectric only records startService, so the service is built and started here by hand.
        ServiceController<TunService> service = Robolectric.buildService(TunService.class, start).create().startCommand(0, 1);
        waitFor("tunnel log", () -> Core.lastLog(app).contains("device fd " + Core.CHILD_FD + " open"));
        assertTrue(Core.running());
        assertEquals(1, children("libtun2socks.so"));
        view("断开").performClick();
        // Tapping disconnect only records a stop request. destroy() then runs onDestroy, which
        // stops the core.
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertFalse(Core.running());
        assertEquals(0, children("libtun2socks.so") + children("libmihomo.so"));
    }

    @Test public void nodesTapSelectsAndGroupTestShowsDelay() throws Exception {
        waitFor("node rows", () -> view("   live") != null);
        // Before any tap, the auto group is the current selection.
        assertNotNull(view("✔ " + Core.GROUP_AUTO));
        view("   live").performClick();
        waitFor("live selected", () -> view("✔ live") != null);
        assertEquals("live", Core.current(Core.GROUP));
        view("测速").performClick();
        // After the group test, the selected node's row carries a measured delay.
        waitFor("delay shown", () -> view("✔ live  \\d+ ms") != null);
    }

    @Test public void leftTextRoundsDownAndEmptyQrIsNull() {
        // leftText rounds down: 59,999 ms is under a minute, 59 min 59.999 s is 59 minutes, 90
        // minutes is 1 hour, and 47 hours is 1 day.
        assertEquals("不到 1 分钟", Notifier.leftText(59_999));
        assertEquals("59 分钟", Notifier.leftText(59 * 60_000L + 59_999));
        assertEquals("1 小时", Notifier.leftText(90 * 60_000L));
        assertEquals("1 天", Notifier.leftText(47 * 3_600_000L));
        assertNull(Qr.make("", 480));
    }
}
