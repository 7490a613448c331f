/*
 * Implements exp, natural log, atan and acos with plain double arithmetic: the argument is reduced
 * to a small range where a power series converges fast, then the reduction is undone. acos is
 * built on atan, and each function handles NaN, infinities and out-of-range input before the
 * series runs.
 */
package unnamed;

/**
 * The functions of java.lang.Math that CLDC 1.1 lacks, by range reduction and series.
 */
public final class MathUtil {

    private static final double LN2 = 0.6931471805599453;
    private static final double SQRT3 = 1.7320508075688772;

    public static double exp(double x) {
        // x != x is true only for NaN.
        if (x != x) {
            return x;
        }
        // Above about 709.78, e^x exceeds the largest double, and below about -745.1 it falls
        // under the smallest subnormal.
        if (x > 709.8) {
            return Double.POSITIVE_INFINITY;
        }
        if (x < -745.2) {
            return 0.0;
        }
        // e^x = 2^k * e^r with |r| <= ln2 / 2
        int k = (int) Math.floor(x / LN2 + 0.5);
        // Example exp(1): k = floor(1.4427 + 0.5) = 1, r = 1 - 0.6931 = 0.3069, e^r ≈ 1.3591,
        // doubled ≈ 2.7183.
        double r = x - k * LN2;
        double sum = 1.0, term = 1.0;
        // The Taylor terms r^n/n! shrink fast for |r| ≤ 0.35; the loop also stops when a term
        // underflows to zero.
        for (int n = 1; n < 30 && term != 0.0; n++) {
            term *= r / n;
            sum += term;
        }
        // Scaling by 2^k through repeated doubling or halving keeps the value exact apart from
        // overflow or underflow at the extremes.
        for (; k > 0; k--) {
            sum *= 2.0;
        }
        for (; k < 0; k++) {
            sum /= 2.0;
        }
        return sum;
    }

    public static double log(double x) {
        if (x != x || x < 0.0) {
            return Double.NaN;
        }
        if (x == 0.0) {
            return Double.NEGATIVE_INFINITY;
        }
        if (x == Double.POSITIVE_INFINITY) {
            return x;
        }
        // x = m * 2^k with m in [1, 2)
        int k = 0;
        // Example log(10): halving three times gives m = 1.25 and k = 3.
        while (x >= 2.0) {
            x /= 2.0;
            k++;
        }
        while (x < 1.0) {
            x *= 2.0;
            k--;
        }
        // ln m = 2 atanh(z), z = (m - 1) / (m + 1) <= 1/3
        double z = (x - 1.0) / (x + 1.0);
        double z2 = z * z, power = z, sum = 0.0;
        for (int n = 1; n < 60; n += 2) {
            sum += power / n;
            power *= z2;
        }
        // For m = 1.25, z = 0.25/2.25 ≈ 0.1111 and 2·atanh(z) ≈ 0.2231; adding 3·ln2 ≈ 2.0794
        // gives 2.3026.
        return 2.0 * sum + k * LN2;
    }

    public static double atan(double x) {
        if (x != x) {
            return x;
        }
        if (x < 0.0) {
            // atan is odd, so only x ≥ 0 goes on to the series.
            return -atan(-x);
        }
        if (x > 1.0) {
            return Math.PI / 2 - atan(1.0 / x);
        }
        // atan x = pi/6 + atan((x sqrt3 - 1) / (sqrt3 + x)) brings x below tan(pi/12)
        if (x > 0.2679491924311227) {
            // One step maps, for example, x = 1 to about 0.268, which is past the threshold again,
            // so it recurses once more to about 0.0003.
            return Math.PI / 6 + atan((x * SQRT3 - 1.0) / (SQRT3 + x));
        }
        double x2 = x * x, power = x, sum = 0.0;
        for (int n = 1; n < 40; n += 2) {
            // n & 2 is 0 for n = 1, 5, 9 and so on, giving the alternating signs of x − x³/3 +
            // x⁵/5 − …
            sum += ((n & 2) == 0 ? power : -power) / n;
            power *= x2;
        }
        return sum;
    }

    public static double acos(double x) {
        if (x != x || x > 1.0 || x < -1.0) {
            return Double.NaN;
        }
        // At x = -1 the formula below would divide by zero, so pi is returned directly; x = 1
        // gives 2·atan(0) = 0.
        if (x == -1.0) {
            return Math.PI;
        }
        // acos x = 2 atan(sqrt((1 - x) / (1 + x)))
        return 2.0 * atan(Math.sqrt((1.0 - x) / (1.0 + x)));
    }
}
