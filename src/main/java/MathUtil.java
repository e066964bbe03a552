import java.util.Random;

public final class MathUtil {
    private static final Random generator = new Random();

    /**
     * A non-negative int, so callers can take % range or & 1 of it.
     */
    public static int random() {
        return generator.nextInt() >>> 1;
    }

    /**
     * The integer square root, rounded down, of a squared distance. Negative input gives 0.
     */
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        return (int) Math.sqrt(value);
    }
}
