/**
 * Detects whether this device likely needs a simpler startup mode and records
 * that the check has run. Any failure of the timing leaves normal mode intact.
 */
public final class PerformanceProbe {

    /**
     * Runs the probe once unless already evaluated, returns true when simple
     * mode was enabled by this call, false otherwise.
     */
    public static boolean evaluateDevice() {
        final byte[] marker = AppUtils.loadRecord("perf_eval");
        // Any non-empty marker counts as evaluated. Later calls return false even if an earlier
        // call enabled simple mode.
        if (marker != null && marker.length > 0) return false;
        final long elapsedMs = measureHashTime();
        // The marker is saved before the result is applied, so the probe runs at most once,
        // including after a failed measurement.
        AppUtils.saveRecord("perf_eval", new byte[] { (byte) '1' });
        // Sealing 2048 bytes taking over 300 ms counts as a slow device.
        if (elapsedMs > 300L) {
            Settings.setSimpleMode(true);
            // A slow device also gets background and large sync turned off.
            Settings.setBackgroundSync(false);
            Settings.setLargeSync(false);
            return true;
        }
        return false;
    }

    private static long measureHashTime() {
        try {
            // The inputs serve only as workload, and the sealed output is discarded.
            final byte[] data = new byte[2048];
            final byte[] key = new byte[32];
            final byte[] nonce = new byte[12];
            final byte[] aad = new byte[0];
            final long start = System.currentTimeMillis();
            ChaCha20Poly1305.seal(data, key, nonce, aad);
            return System.currentTimeMillis() - start;
        } catch (Throwable t) {
            // A failure yields 0, which is below the threshold, so normal mode stays.
            return 0L;
        }
    }
}
