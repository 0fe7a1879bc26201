/*
 * Posts the trial or plan expiry reminder. planExpiring first makes sure the channel exists, which
 * matters on Android O and later, and then checks POST_NOTIFICATIONS, which Android 13 and later
 * require. It posts under the fixed ID_PLAN, so a later call replaces the earlier notification,
 * and a tap opens MainActivity. Every failure is swallowed, so a caller gets no error.
 */
package com.garronex.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 状态栏通知管理。
 *   · 免费试用 / 套餐快到期前提醒
 * 用户可通过系统设置→应用→通知 单独关。
 */
public class Notifier {
    public static final String CH_PLAN = "garronex_plan";
    public static final int ID_PLAN = 1001;

    /** 调用一次即可，幂等 */
    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // An existing channel is left untouched, so repeated calls do nothing and do not reset
            // the user's channel settings.
            if (nm.getNotificationChannel(CH_PLAN) != null) return;
            NotificationChannel ch = new NotificationChannel(CH_PLAN,
                "套餐与试用提醒", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("试用或套餐快到期时提醒你，避免连接中断");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /** 是否允许通知（Android 13+ 需要 POST_NOTIFICATIONS 权限） */
    public static boolean allowed(Context c) {
        // Below Android 13, notifications need no runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try {
            return c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    /** Activity 内申请通知权限（仅 Android 13+） */
    public static void askPermission(Activity a, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (allowed(a)) return;
        try {
            a.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, requestCode);
        } catch (Exception ignored) {}
    }

    /** 发一条"试用/套餐即将到期"通知。点击进入 App。 */
    public static void planExpiring(Context c, String planName, long leftMs) {
        ensureChannel(c);
        if (!allowed(c)) return;
        String left = leftText(leftMs);
        // A null or blank plan name falls back to a generic phrase; any other name is trimmed.
        String pn = (planName == null || planName.trim().isEmpty()) ? "你的套餐" : planName.trim();
        String title = "试用还剩 " + left;
        String text = pn + " 快到期了，现在升级正式套餐，连接不中断。";
        try {
            Intent it = new Intent(c, MainActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 2001 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts;
            // FLAG_IMMUTABLE is required on Android 12 and later.
            PendingIntent pi = PendingIntent.getActivity(c, 2001, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(c, CH_PLAN);
            else b = new Notification.Builder(c);
            b.setSmallIcon(R.drawable.ic_paw)
             .setContentTitle(title)
             .setContentText(text)
             .setStyle(new Notification.BigTextStyle().bigText(text))
             .setAutoCancel(true)
             .setContentIntent(pi)
             .setWhen(System.currentTimeMillis())
             .setShowWhen(true);
            // 通知强调色
            b.setColor(0xFFB52121);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(ID_PLAN, b.build());
        } catch (Exception ignored) {}
    }

    public static String leftText(long leftMs) {
        // Values are rounded down to whole units: 30000 ms gives minute 0, which is under a
        // minute; 5400000 ms gives 90 minutes and so 1 hour; 259200000 ms gives 72 hours and so 3
        // days.
        if (leftMs <= 0) return "不到 1 分钟";
        long min = leftMs / 60000L;
        if (min < 1) return "不到 1 分钟";
        if (min < 60) return min + " 分钟";
        long h = min / 60; if (h < 24) return h + " 小时";
        long d = h / 24; return d + " 天";
    }
}
