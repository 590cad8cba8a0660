/*
 * Measures elapsed time with System.nanoTime, but elapsedMillis changes only when update is
 * called, so callers call update, for example once per frame, and then read or format the value.
 * start zeroes the accumulated base. pause stores the last updated value as the base, and resume
 * restarts the clock from that base, so paused time is left out provided update is not called
 * between pause and resume.
 */
package com.belleren.core;

public class Stopwatch {
    private long startNanos;
    private long accumulatedMillis;
    private long elapsedMillis;

    public Stopwatch() {
    }

    public static String formatMinutesSeconds(int millis) {
        // Minutes wrap at 60 and hours are dropped: 3,725,000 ms is 3725 s, which formats as
        // 02:05.
        int totalSeconds = millis / 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds / 60 % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    public static String formatHoursMinutesSeconds(int millis) {
        long totalSeconds = millis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        // Hours wrap at 24, so a full day of milliseconds formats as 00:00:00.
        long hours = totalSeconds / 3600 % 24;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }


    public long getElapsedMillis() {
        return this.elapsedMillis;
    }

    public int getElapsedMillisInt() {
        // The cast keeps only the low 32 bits, so values beyond the int range come out wrong.
        return (int) this.elapsedMillis;
    }

    public void start() {
        this.startNanos = System.nanoTime();
        // start does not reset elapsedMillis, so the old value can still be read until the first
        // update.
        this.accumulatedMillis = 0;
    }

    public void resume() {
        this.startNanos = System.nanoTime();
        this.elapsedMillis = this.accumulatedMillis;
    }

    public void pause() {
        this.accumulatedMillis = this.elapsedMillis;
    }

    public void update() {
        // Nanoseconds are converted to whole milliseconds by truncating division.
        long durationMillis = (System.nanoTime() - this.startNanos) / 1000000;
        this.elapsedMillis = this.accumulatedMillis + durationMillis;
    }

    public String toString() {
        long millis = this.elapsedMillis % 1000;
        long totalSeconds = this.elapsedMillis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600 % 24;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }

    public String getFormattedTime() {
        long totalSeconds = this.elapsedMillis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        long hours = totalSeconds / 3600 % 24;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public String getFormattedMinutes() {
        long totalSeconds = this.elapsedMillis / 1000;
        long seconds = totalSeconds % 60;
        long minutes = totalSeconds / 60 % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
