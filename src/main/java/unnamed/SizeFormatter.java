package unnamed;

/**
 * Formats a byte count for display.
 */
public final class SizeFormatter
{
    /**
     * Bytes below 1 KB as they are, then KB and MB with one decimal: 512 gives "512 B", 1536 gives
     * "1.5 KB", 3 145 728 gives "3.0 MB".
     */
    public static String formatSize(long bytes)
    {
        if (bytes < 1024)
            return bytes + " B";
        // The decimal is truncated, not rounded: 1535 bytes give "1.4 KB".
        if (bytes < 1024 * 1024)
            return bytes / 1024 + "." + (bytes * 10 / 1024 % 10) + " KB";
        return bytes / (1024 * 1024) + "." + (bytes * 10 / (1024 * 1024) % 10) + " MB";
    }
}
