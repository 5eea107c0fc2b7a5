/*
 * Redraws the console dashboard on a fixed period. Each tick asks the supplier for a freshly built
 * dashboard string and hands it to ConsoleView.renderDashboard. The ticks run on one daemon
 * thread, so a heartbeat that is never stopped doesn't keep the JVM alive; stop ends it.
 */
package com.quameno.smarttrade.app;

import java.util.function.Supplier;

public class HeartbeatRenderer {
    private final Supplier<String> dashboardSupplier;
    private final ConsoleView consoleView;
    private final Object lifecycleMonitor = new Object();
    private volatile Thread heartbeatThread;
    private volatile boolean running;

    public HeartbeatRenderer(Supplier<String> dashboardSupplier, ConsoleView consoleView) {
        this.dashboardSupplier = dashboardSupplier;
        this.consoleView = consoleView;
    }

    public void start(long periodMillis) {
        synchronized (lifecycleMonitor) {
            if (running && heartbeatThread != null && heartbeatThread.isAlive()) {
                return;
            }
            long period = Math.max(1L, periodMillis);
            running = true;
            heartbeatThread = new Thread(() -> loop(period), "smart-trade-heartbeat");
            heartbeatThread.setDaemon(true);
            heartbeatThread.start();
        }
    }

    /**
     * The thread is not interrupted, so a dashboard being built (which may be waiting on the
     * exchange) finishes quietly; the loop ends at its next check.
     */
    public void stop() {
        synchronized (lifecycleMonitor) {
            running = false;
        }
    }

    private void loop(long periodMillis) {
        while (running && heartbeatThread == Thread.currentThread()) {
            try {
                consoleView.renderDashboard(dashboardSupplier.get());
            } catch (RuntimeException e) {
                consoleView.printError("Dashboard refresh failed: " + e.getMessage());
            }
            try {
                Thread.sleep(periodMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
