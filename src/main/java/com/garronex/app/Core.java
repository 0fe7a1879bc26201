/*
 * Runs a local proxy core and an optional tunnel as child processes through Native, writes the
 * core's YAML config, and drives the core over its HTTP control port. writeConfig must run first
 * so that config.yaml exists. start then kills any earlier processes, empties the logs, launches
 * libmihomo.so and waits for its mixed port before it attaches libtun2socks.so to the TUN
 * descriptor. The static pid fields are shared state, and start, stop and ensureRunning are
 * synchronized on the class. Every control call sends SECRET as a Bearer token, so the config has
 * to be written by the same app process that later makes these calls.
 */
package com.garronex.app;

import android.content.Context;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONObject;

/**
 * 内核管理 + 控制端口调用。
 * mihomo 子进程经 Native 拉起；控制端口固定 127.0.0.1:9090。
 */
public class Core {
    public static final int    CHILD_FD = 10;
    /**
     * A new UUID is made each time the class loads; writeConfig puts it in config.yaml and ctrl
     * sends it, so a config written by an earlier process carries a different value.
     */
    public static final String SECRET = java.util.UUID.randomUUID().toString();
    public static final int    SOCKS_PORT = 7891;
    public static final int    CTRL_PORT  = 9090;
    /**
     * -1 means no process; start and stop reset these to -1 after every failure or kill.
     */
    private static int pidCore = -1, pidTunnel = -1;

    public static File workDir(Context c) { File d = new File(c.getFilesDir(), "core"); if (!d.exists()) d.mkdirs(); return d; }
    public static File subFile(Context c) { return new File(workDir(c), "sub.txt"); }
    /**
     * Gives the absolute path of an executable that ships inside the app's native library
     * directory under a .so name.
     */
    public static String bin(Context c, String soName) { return new File(c.getApplicationInfo().nativeLibraryDir, soName).getAbsolutePath(); }

    /** 内核运行日志尾部 */
    public static String lastLog(Context c) {
        try {
            // tunnel.log 不存在或为空时改读 core.log
            File f = new File(workDir(c), "tunnel.log");
            // Prefers the tunnel log and falls back to the core log when the tunnel log is missing
            // or empty, as it is in core-only runs.
            if (!f.exists() || f.length() == 0) { f = new File(workDir(c), "core.log"); }
            if (!f.exists()) return "";
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            long len = raf.length();
            // Reads at most the last 2000 bytes: a 5000-byte file gives start 3000 and a 2000-byte
            // buffer, and an 800-byte file is read whole from 0.
            long start = Math.max(0, len - 2000);
            raf.seek(start);
            byte[] buf = new byte[(int)(len - start)];
            try { raf.readFully(buf); } finally { raf.close(); }
            // The cut can fall inside a multi-byte UTF-8 character, which the decoder turns into a
            // replacement character.
            return new String(buf, "UTF-8");
        } catch (Throwable e) { return ""; }
    }

    /** 当前是否已启动 */
    public static boolean running() {
        if (pidCore <= 0) return false;
        // Per Native, 0 means the child is still alive and 1 means it has exited.
        return Native.pollProcess(pidCore) == 0;
    }

    // ===================== 配置 =====================

    public static void writeConfig(Context c, boolean globalMode) throws Exception {
        // Backslashes become forward slashes before the path is placed inside the quoted YAML
        // string.
        String subPath = subFile(c).getAbsolutePath().replace("\\", "/");
        // provider 模式：节点放独立 sub.txt，主 yaml 不内联节点。
        // 节点更新走 Provider API 热重载（Core.reloadProvider），不需要重建主配置。
        StringBuilder gSelect = new StringBuilder("  - name: " + GROUP + "\n    type: select\n    proxies: ["
            + GROUP_AUTO + ", " + GROUP_FAIL + "]\n    use: [xl]\n");
        // With url-test, the selected node only changes when another node is faster by more than
        // the 60 ms tolerance.
        StringBuilder gUrl = new StringBuilder("  - name: " + GROUP_AUTO + "\n    type: url-test\n"
            + "    use: [xl]\n"
            + "    url: https://www.gstatic.com/generate_204\n    interval: 600\n    tolerance: 60\n");
        StringBuilder gFb = new StringBuilder("  - name: " + GROUP_FAIL + "\n    type: fallback\n"
            + "    use: [xl]\n"
            + "    url: https://www.gstatic.com/generate_204\n    interval: 600\n");

        StringBuilder cfg = new StringBuilder();
        // The mixed port and the controller both listen on loopback only, and the controller
        // requires SECRET.
        cfg.append("mixed-port: ").append(SOCKS_PORT).append("\n")
           .append("allow-lan: false\n").append("bind-address: 127.0.0.1\n").append("mode: rule\n")
           .append("log-level: warning\n").append("ipv6: false\n")
           .append("unified-delay: true\n")
           .append("tcp-concurrent: true\n")
           .append("find-process-mode: off\n")
           .append("external-controller: 127.0.0.1:").append(CTRL_PORT).append("\n").append("secret: \"").append(SECRET).append("\"\n")
           .append("profile:\n  store-selected: true\n  store-fake-ip: false\n")
           .append("dns:\n")
           .append("  enable: true\n")
           .append("  ipv6: false\n")
           .append("  listen: 127.0.0.1:1053\n")
           .append("  enhanced-mode: normal\n")
           .append("  default-nameserver: [223.5.5.5, 119.29.29.29]\n")
           .append("  nameserver: [223.5.5.5, 119.29.29.29, 1.1.1.1]\n")
           .append("  proxy-server-nameserver: [223.5.5.5, 119.29.29.29]\n")
           .append("proxy-providers:\n")
           .append("  xl:\n")
           .append("    type: file\n")
           .append("    path: \"").append(subPath).append("\"\n")
           .append("    health-check:\n")
           .append("      enable: true\n")
           .append("      url: https://www.gstatic.com/generate_204\n")
           .append("      interval: 600\n")
           .append("proxy-groups:\n").append(gSelect).append(gUrl).append(gFb)
           .append("rules:\n")
           .append("  - IP-CIDR,127.0.0.0/8,DIRECT,no-resolve\n")
           .append("  - IP-CIDR,10.0.0.0/8,DIRECT,no-resolve\n")
           .append("  - IP-CIDR,172.16.0.0/12,DIRECT,no-resolve\n")
           .append("  - IP-CIDR,192.168.0.0/16,DIRECT,no-resolve\n")
           .append("  - IP-CIDR,100.64.0.0/10,DIRECT,no-resolve\n")
           .append("  - IP-CIDR6,fc00::/7,DIRECT,no-resolve\n")
           .append("  - MATCH,").append(globalMode ? GROUP : "DIRECT").append("\n");
        // This overwrites any earlier config.yaml; start reads it from the same work directory.
        File cf = new File(workDir(c), "config.yaml");
        java.io.FileOutputStream fos = new java.io.FileOutputStream(cf); fos.write(cfg.toString().getBytes("UTF-8")); fos.flush(); fos.close();
    }

    // ===================== 进程 =====================
    public synchronized static boolean start(Context c, int tunFd) {
        // Stopping first kills and reaps any processes from an earlier run, so pid fields never
        // point at stale children.
        stop();
        if (!Native.ok()) return false;
        File wd = workDir(c);
        String mihomoLog = new File(wd, "core.log").getAbsolutePath();
        String t2sLog = new File(wd, "tunnel.log").getAbsolutePath();
        // 直接把日志文件截空
        try {
            new java.io.FileOutputStream(mihomoLog, false).close();
            new java.io.FileOutputStream(t2sLog, false).close();
        } catch (Exception e) {}
        // Passing -1 for both descriptors gives the core no inherited fd; its output goes to
        // core.log.
        pidCore = Native.spawnProcess(new String[]{
            bin(c, "libmihomo.so"), "-d", wd.getAbsolutePath(), "-f", new File(wd, "config.yaml").getAbsolutePath()
        }, -1, -1, mihomoLog);
        if (pidCore <= 0) { pidCore = -1; return false; }
        // If the core exits or the port stays closed for 20 s, stop kills the core so no
        // half-started process is left behind.
        if (!waitPort(SOCKS_PORT, 20000)) { stop(); return false; }
        if (tunFd >= 0) {
            // tunFd is placed at CHILD_FD in the child, and the device argument names that same
            // number, so the two must stay equal.
            pidTunnel = Native.spawnProcess(new String[]{
                bin(c, "libtun2socks.so"), "--device", "fd://" + CHILD_FD,
                "--proxy", "socks5://127.0.0.1:" + SOCKS_PORT, "--mtu", "1500", "--loglevel", "warn"
            }, tunFd, CHILD_FD, t2sLog);
            // A tunnel that fails to start also tears down the already running core, so start
            // returns false with nothing running.
            if (pidTunnel <= 0) { pidTunnel = -1; stop(); return false; }
        }
        return true;
    }

    public synchronized static void stop() {
        // The tunnel is stopped before the core, and each pid is reaped before it is cleared.
        if (pidTunnel > 0) { Native.killProcess(pidTunnel); reap(pidTunnel); pidTunnel = -1; }
        if (pidCore > 0) { Native.killProcess(pidCore); reap(pidCore); pidCore = -1; }
    }
    private static void reap(int pid) {
        // 等进程真正退出（最多约 1 秒）
        for (int i = 0; i < 20; i++) {
            // Returns as soon as the child reports that it has exited; after 20 polls 50 ms apart
            // it gives up quietly.
            if (Native.pollProcess(pid) == 1) return;
            try { Thread.sleep(50); } catch (InterruptedException e) {}
        }
    }

    public synchronized static boolean ensureRunning(Context c) {
        if (running()) return true;
        // Always writes a global-mode config; if writing fails, start still runs with whatever
        // config.yaml is already on disk.
        try { writeConfig(c, true); } catch (Exception e) { }
        // -1 starts the core alone, without a tunnel.
        return start(c, -1);
    }

    private static boolean waitPort(int port, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Stops waiting at once if the core has already exited, instead of probing a dead port
            // until the deadline.
            if (pidCore > 0 && Native.pollProcess(pidCore) == 1) return false;
            Socket s = new Socket();
            // Each probe may block for 400 ms and a failure adds a 250 ms pause, so a 20000 ms
            // wait makes roughly 30 or more attempts.
            try { s.connect(new InetSocketAddress("127.0.0.1", port), 400); s.close(); return true; }
            catch (Exception e) { try { s.close(); } catch (Exception x) {} try { Thread.sleep(250); } catch (InterruptedException ie) {} }
        }
        return false;
    }

    // ===================== 控制端口 =====================
    private static String ctrl(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CTRL_PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(3000);
        // The 20 s read timeout is longer than the 8000 ms delay tests, which the core runs before
        // it replies.
        c.setReadTimeout(20000);
        c.setRequestProperty("Authorization", "Bearer " + SECRET);
        c.setRequestProperty("Content-Type", "application/json");
        // A null body sends nothing, while an empty string turns output on and writes zero bytes,
        // as reloadProvider does.
        if (body != null) {
            c.setDoOutput(true);
            java.io.OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8")); os.flush(); os.close();
        }
        int code = c.getResponseCode();
        // For error codes the error stream is read, so the core's message ends up in the thrown
        // exception text.
        java.io.InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        if (is != null) { byte[] b = new byte[4096]; int n; while ((n = is.read(b)) > 0) bo.write(b, 0, n); is.close(); }
        String out = new String(bo.toByteArray(), "UTF-8");
        if (code >= 400) throw new Exception("内核接口 " + code + " " + out);
        return out;
    }
    public static JSONObject proxies() throws Exception { return new JSONObject(ctrl("GET", "/proxies", null)); }
    private static String seg(String s) {
        try {
            // URLEncoder turns spaces into plus signs, so they are rewritten as %20 for path use:
            // "a b" becomes "a%20b". The same encoding protects the test URL in query strings.
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) { return ""; }
    }
    // PUT /proxies/{group} body={"name":NODE}，失败会抛出异常
    public static void select(String group, String node) throws Exception {
        JSONObject body = new JSONObject().put("name", node);
        ctrl("PUT", "/proxies/" + seg(group), body.toString());
    }
    // PUT /providers/proxies/xl —— 就地热重载节点
    public static boolean reloadProvider() {
        // Asks the core to reread sub.txt; it returns false on any failure, including when the
        // core is not running.
        try { ctrl("PUT", "/providers/proxies/xl", ""); return true; }
        catch (Throwable e) { return false; }
    }
    // 依次尝试各测速地址，返回第一个有结果的
    private static final String[] TEST_URLS = new String[]{
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
        "http://www.gstatic.com/generate_204"
    };
    /**
     * Matched by index with TEST_URLS, so the first two URLs get 8000 ms and the third gets 6000
     * ms.
     */
    private static final int[] TEST_TIMEOUTS = new int[]{8000, 8000, 6000};
    public static final String GROUP      = "\u8282\u70b9\u9009\u62e9";
    public static final String GROUP_AUTO = "\u81ea\u52a8\u9009\u62e9";
    public static final String GROUP_FAIL = "\u6545\u969c\u8f6c\u79fb";
    public static JSONObject groupDelays(String group) throws Exception {
        String lastErr = "";
        // URLs are tried in order, and the first one that gives at least one positive delay wins.
        for (int i = 0; i < TEST_URLS.length; i++) {
            try {
                String out = ctrl("GET", "/group/" + seg(group) + "/delay?timeout=" + TEST_TIMEOUTS[i]
                    + "&url=" + seg(TEST_URLS[i]), null);
                JSONObject j = new JSONObject(out);
                // 兼容两种返回：{node:ms} 或 {delay:{node:ms}}
                JSONObject map = j.optJSONObject("delay");
                // A reply without a delay object is treated as the node-to-delay map itself.
                if (map == null) map = j;
                JSONObject pick = new JSONObject();
                java.util.Iterator<String> ks = map.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    int v = map.optInt(k, -1);
                    // Zero, negative or non-numeric values are dropped through the -1 default:
                    // {"a":120,"b":0} becomes {"a":120}.
                    if (v > 0) pick.put(k, v);
                }
                if (pick.length() > 0) return pick;
                lastErr = "返回无数据: " + out;
            } catch (Throwable e) { lastErr = e.getMessage() == null ? String.valueOf(e) : e.getMessage(); }
        }
        // Reports the error from the last URL tried, or a fixed message when that error text was
        // empty.
        throw new Exception(lastErr.isEmpty() ? "测速接口无响应" : lastErr);
    }
    public static int delay(String node) {
        // Gives -1 when every test URL failed.
        return (Integer) delayEx(node)[0];
    }
    public static Object[] delayEx(String node) {
        // [0]=int ms, [1]=String err|""
        String lastErr = "";
        for (int i = 0; i < TEST_URLS.length; i++) {
            try {
                String out = ctrl("GET", "/proxies/" + seg(node) + "/delay?timeout=" + TEST_TIMEOUTS[i]
                    + "&url=" + seg(TEST_URLS[i]), null);
                JSONObject j = new JSONObject(out);
                // A missing or non-positive delay counts as a failure, and the next URL is tried.
                int d = j.optInt("delay", -1);
                if (d > 0) return new Object[]{d, ""};
                lastErr = "返回无延迟: " + out;
            } catch (Throwable e) { lastErr = e.getMessage() == null ? String.valueOf(e) : e.getMessage(); }
        }
        // The error from the last attempt is returned together with -1.
        return new Object[]{-1, lastErr};
    }
    /**
     * Reads the group's current selection from its "now" field; any failure or a missing group
     * gives an empty string.
     */
    public static String current(String group) { try { JSONObject p = proxies().optJSONObject("proxies"); if (p == null) return ""; JSONObject g = p.optJSONObject(group); return g == null ? "" : g.optString("now", ""); } catch (Throwable e) { return ""; } }
}
