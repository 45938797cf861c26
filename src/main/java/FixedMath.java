/**
 * Supplies 16.16 fixed-point arithmetic, where 65536 stands for 1.0. Products and quotients widen
 * to long before shifting, acos interpolates a lookup table, and atan and sqrt use a polynomial
 * and Newton iterations. format, toInt and toFixed move values between fixed point, integers and
 * text. A float arctangent sits beside the fixed-point one.
 */
public final class FixedMath {

    private static final int[] SIN_TABLE = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
            30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
            44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
            55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328,
            62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536};
    /**
     * acos reads indices 0 through 256, so this table needs at least 257 entries; it runs from the
     * result for -1 down to 0 for 1.
     */
    private static final int[] INV_TABLE = {205887, 197690, 194287, 191670, 189460, 187509, 185741, 184113, 182594, 181165,
            179810, 178519, 177282, 176094, 174949, 173841, 172768, 171725, 170710, 169722, 168757, 167813, 166890,
            165986, 165099, 164229, 163374, 162534, 161707, 160893, 160091, 159301, 158522, 157753, 156994, 156244,
            155503, 154771, 154047, 153331, 152622, 151921, 151226, 150538, 149856, 149181, 148511, 147847, 147189,
            146535, 145887, 145244, 144605, 143971, 143341, 142716, 142095, 141478, 140864, 140254, 139648, 139046,
            138446, 137851, 137258, 136668, 136081, 135498, 134917, 134338, 133763, 133190, 132619, 132051, 131485,
            130921, 130360, 129801, 129243, 128688, 128135, 127584, 127034, 126486, 125940, 125396, 124853, 124312,
            123772, 123234, 122697, 122161, 121627, 121094, 120563, 120032, 119503, 118975, 118447, 117921, 117396,
            116872, 116348, 115826, 115304, 114784, 114263, 113744, 113225, 112707, 112190, 111673, 111157, 110641,
            110126, 109611, 109096, 108582, 108068, 107555, 107042, 106529, 106016, 105504, 104992, 104479, 103967,
            103455, 102943, 102431, 101919, 101407, 100895, 100383, 99870, 99357, 98845, 98331, 97818, 97304, 96790,
            96276, 95761, 95246, 94730, 94213, 93697, 93179, 92661, 92142, 91623, 91103, 90582, 90060, 89538, 89015,
            88490, 87965, 87439, 86912, 86384, 85854, 85324, 84792, 84259, 83725, 83189, 82653, 82114, 81575, 81033,
            80491, 79946, 79400, 78852, 78303, 77751, 77198, 76643, 76086, 75526, 74965, 74401, 73836, 73267, 72697,
            72124, 71548, 70970, 70389, 69805, 69218, 68629, 68036, 67440, 66841, 66238, 65632, 65022, 64409, 63792,
            63170, 62545, 61915, 61281, 60643, 59999, 59351, 58698, 58039, 57375, 56706, 56030, 55348, 54660, 53966,
            53264, 52556, 51839, 51115, 50383, 49642, 48893, 48134, 47365, 46585, 45795, 44993, 44179, 43353, 42512,
            41657, 40787, 39900, 38996, 38073, 37130, 36165, 35176, 34161, 33119, 32045, 30938, 29792, 28604, 27368,
            26077, 24722, 23292, 21774, 20145, 18378, 16426, 14216, 11600, 8197, 0};

    private static final int abs(int a) {
        return (a >= 0) ? a : -a;
    }

    static final int mul(int a, int b) {
        // The 64-bit product keeps the high bits until the shift: mul(131072, 98304), 2.0 times
        // 1.5, gives 196608, which is 3.0.
        return (int) (((long)a * b) >> 16);
    }

    static final int div(int a, int b) {
        // A zero divisor gives Integer.MAX_VALUE whatever the sign of a; div(65536, 131072) gives
        // 32768, which is 0.5.
        return b != 0 ? (int)(((long)a << 16) / b) : Integer.MAX_VALUE;
    }

    static final int square(int x) {
        return (int)(((long) x * x) >> 16);
    }

    // table-interpolated arccosine of a 16.16 value in [-1, 1], result in 16.16 radians
    static final int acos(int value) {
        // Adding 1.0 maps [-1, 1] to [0, 2.0], and the shift spreads that over indices 0..256 with
        // a 16-bit fraction. An input of 0 lands on index 128 with no fraction, and 1.0 lands on
        // 256, which the range check turns into 0.
        value = (value + 65536) << 7;
        int i = value >> 16;
        if (i < 0) {
            // Below -1 the result equals the table's first entry, so out-of-range inputs clamp to
            // the ends.
            return 205887;
        } else if (i > 255) {
            return 0;
        } else {
            int base = INV_TABLE[i];
            // Interpolates linearly between neighbouring entries by the low 16 bits.
            return base + (int)(((long)(value & 0xFFFF) * (INV_TABLE[i + 1] - base)) >> 16);
        }
    }

    // 16.16 polynomial arctangent approximation for |x| <= 1
    static final int atan(int x) {
        // The polynomial fits 0..1; atan is odd, so a negative input takes the value at -x.
        if (x < 0) {
            return -atan(-x);
        }
        long v = x;
        return (int) (v * (65536 + (int) (v
                * (682 - (int) (v * (26957 - (int) (v * (14114 - (int) (v * 1886L >> 16)) >> 16)) >> 16)) >> 16)) >> 16);
    }

    // 16.16 square root via Newton iterations
    static final int sqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        int adjusted;
        int shift;
        if (x < 65536) {
            // Below 1.0 the reciprocal (2^32 / x is 1/x in 16.16) is rooted instead and inverted
            // at the end: 16384 (0.25) becomes 262144, whose root 131072 inverts to 32768 (0.5).
            adjusted = (int)(4294967296L / x);
        } else {
            adjusted = x;
        }
        // Values above 2^20 are shifted right by 4, 8 or 12 bits and the root is shifted back left
        // by 2, 4 or 6, since sqrt(a / 2^(2k)) is sqrt(a) / 2^k; the dropped low bits are lost.
        if (adjusted > 1048576) {
            if (adjusted > 16777216) {
                if (adjusted > 268435456) {
                    adjusted >>= 12;
                    shift = 6;
                } else {
                    adjusted >>= 8;
                    shift = 4;
                }
            } else {
                adjusted >>= 4;
                shift = 2;
            }
        } else {
            shift = 0;
        }
        long nominator = ((long) adjusted << 16);
        // Shift binds looser than +, so this is (2.0 + adjusted / 2.0) / 2, a Newton step from
        // 2.0, and three more follow. For x = 4.0 (262144) every step gives exactly 131072, which
        // is 2.0.
        int initial = 131072 + (int)(nominator / 131072L) >> 1;
        int result = initial + (int)(nominator / initial) >> 1;
        result += (int)(nominator / result);
        result = result >> 1;
        result += (int)(nominator / result);
        result = result >> 1;
        result = result << shift;

        if (x < 65536) {
            return (int)(4294967296L / result);
        }
        return result;
    }

    public static final int toInt(int value) {
        // Adding 0.5 before the arithmetic shift rounds halves upward: 98304 (1.5) gives 2, and
        // -98304 (-1.5) gives -1.
        return (value + 32768) >> 16;
    }

    public static final int toFixed(int value) {
        // Only integers from -32768 to 32767 fit; larger magnitudes overflow.
        return value << 16;
    }

    /**
     * The five fraction digits come from (fraction * 100000) >> 16, truncated. Adding 100000 and
     * dropping the leading 1 keeps leading zeros, so 68813 prints 1.05000.
     */
    static final String format(int value) {
        // The sign is written separately, so values between -1 and 0 still print a minus sign. The
        // fraction is written as five decimal digits, so 1.5 prints 1.50000.
        return (value >= 0 ? "" : "-")
            + String.valueOf(abs(value) >> 16)
            + '.'
            + String.valueOf(100000 + (((abs(value) & 0xFFFF) * 100000L) >> 16)).substring(1);
    }

    public static float atan(float x) {
        // The polynomial fits 0..1; atan is odd, so a negative input takes the value at -x.
        // Outside [-1, 1], atan(x) = π/2 − atan(1/|x|) is applied and the sign is restored.
        if (x < 0.0f && x >= -1.0f) {
            return -atan(-x);
        }
        if (x >= -1.0f && x <= 1.0f) {
            return x * (1.0f + x * (0.010413f - x * (0.411333f - x * (0.21537f - x * 0.028779f))));
        }
        float inv = 1.0f / Math.abs(x);
        // For x = 2, inv is 0.5, and the polynomial's value at 0.5 is subtracted from π/2.
        float angle = 1.5707964f - inv * (1.0f + inv * (0.010413f - inv * (0.411333f - inv * (0.21537f - inv * 0.028779f))));
        return x >= 0.0f ? angle : -angle;
    }
}
