/*
 * Sets up the VPN and starts the core. Each start command builds a fresh TUN on a worker thread,
 * routing all IPv4 traffic except this app's own, writes the config for the chosen mode and passes
 * the descriptor to Core.start. On any failure the TUN is closed and the service stops itself.
 * Revoke and destroy stop the core and close the TUN.
 */
package com.garronex.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

/** VPN 服务：建立 TUN，按所选模式写配置并拉起内核与 tun2socks（描述符交给 Core.start）。 */
public class TunService extends VpnService {
    public static final String EXTRA_GLOBAL = "global";
    private ParcelFileDescriptor tun;

    @Override
    public int onStartCommand(Intent it, int flags, int startId) {
        // A null intent or a missing extra both mean global mode.
        boolean global = it == null || it.getBooleanExtra(EXTRA_GLOBAL, true);
        new Thread(() -> {
            try {
                close();
                // 排除本应用自身，内核自己的连接不会绕回隧道
                tun = new Builder().setSession(getString(R.string.app_name)).setMtu(1500)
                    .addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0)
                    .addDisallowedApplication(getPackageName()).establish();
                Core.writeConfig(this, global);
                // A successful start returns here and keeps the TUN open for the service's
                // lifetime.
                if (tun != null && Core.start(this, tun.getFd())) return;
            } catch (Throwable e) { }
            close();
            stopSelf();
        }).start();
        return START_NOT_STICKY;
    }

    private void close() {
        try { if (tun != null) tun.close(); } catch (Throwable e) { }
        tun = null;
    }

    @Override public void onRevoke() { Core.stop(); close(); super.onRevoke(); }
    @Override public void onDestroy() { Core.stop(); close(); super.onDestroy(); }
}
