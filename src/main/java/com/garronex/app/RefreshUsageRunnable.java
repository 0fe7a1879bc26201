/*
 * Holds one usage snapshot and, when run, passes every value unchanged to MainActivity.showUsage,
 * so it is meant to be posted to the activity's UI thread; it keeps a strong reference to the
 * activity until it runs.
 */
package com.garronex.app;

/** refreshUsage 的结果回调，把用量数据交给 MainActivity。 */
public final class RefreshUsageRunnable implements Runnable {
    private final MainActivity activity;
    private final long usedDown;
    private final String expireText;
    private final String planName;
    private final long total;
    private final int days;
    private final int percent;
    private final long usedUp;
    private final long expireAt;

    public RefreshUsageRunnable(MainActivity a, String plan, String exp, long up, long down, long tot, long exAt, int d, int pct) {
        activity = a;
        planName = plan;
        expireText = exp;
        usedUp = up;
        usedDown = down;
        total = tot;
        expireAt = exAt;
        days = d;
        percent = pct;
    }

    @Override
    public void run() {
        activity.showUsage(planName, expireText, usedUp, usedDown, total, expireAt, days, percent);
    }
}
