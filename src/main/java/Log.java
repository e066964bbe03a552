/**
 * A short text typed on the phone keys, such as the player's name. entries holds its chars and
 * count says how many are in use, up to capacity.
 */
public final class Log {
    /**
     * Multi-tap characters by key, keys 0 to 9.
     */
    static final char[][] table = {
            {' ', '0'}, {'.', ',', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'},
            {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'},
            {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}
    };
    final int capacity;
    final char[] entries;
    int count;
    // The key whose character is still being chosen, or -1 while nothing is pending.
    int pendingIndex = -1;
    int pendingTicks;

    public Log(int capacity, String text) {
        this.capacity = capacity;
        entries = new char[capacity];
        count = Math.min(text.length(), capacity);
        text.getChars(0, count, entries, 0);
    }

    public String getText() {
        return new String(entries, 0, count);
    }
}
