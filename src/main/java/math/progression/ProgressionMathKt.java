/*
 * Last-element arithmetic for stepped int and long ranges. modInt and modLong give a remainder in
 * [0, other), differenceModulo subtracts two such remainders, and progressionLast uses that to
 * move the end back onto the step grid from the start.
 */
package math.progression;

public abstract class ProgressionMathKt {

    /* (a mod step - b mod step) mod step */
    public static final int differenceModulo(int difference, int divisor, int step) {
        // Each operand is reduced first, so the subtraction stays within (-step, step). Example:
        // (7, 2, 3) gives 1 - 2 = -1, which becomes 2.
        return modInt(modInt(difference, step) - modInt(divisor, step), step);
    }

    public static final long differenceModuloLong(long difference, long divisor, long step) {
        return modLong(modLong(difference, step) - modLong(divisor, step), step);
    }

    /* Last element reached from rangeStart towards rangeEnd with the given step */
    public static final int progressionLastInt(int rangeStart, int rangeEnd, int step) {
        if (step <= 0) {
            // Inside step <= 0, this test is true only when step is zero.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (rangeStart <= rangeEnd) {
                return rangeEnd;
            }
            // Example: (10, 1, -3) gives 1 + 0 = 1, the last term of 10, 7, 4, 1.
            return rangeEnd + differenceModulo(rangeStart, rangeEnd, -step);
        }
        if (rangeStart >= rangeEnd) {
            return rangeEnd;
        }
        // Example: (1, 11, 3) gives 11 - 1 = 10, the last term of 1, 4, 7, 10.
        return rangeEnd - differenceModulo(rangeEnd, rangeStart, step);
    }

    public static final long progressionLastLong(long rangeStart, long rangeEnd, long step) {
        if (step <= 0) {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (rangeStart <= rangeEnd) {
                return rangeEnd;
            }
            return rangeEnd + differenceModuloLong(rangeStart, rangeEnd, -step);
        }
        if (rangeStart >= rangeEnd) {
            return rangeEnd;
        }
        return rangeEnd - differenceModuloLong(rangeEnd, rangeStart, step);
    }

    /* Non-negative remainder */
    public static final int modInt(int $this$mod, int other) {
        int result = $this$mod % other;
        // Java's % keeps the dividend's sign, so -1 % 3 = -1 is shifted to 2. other must be
        // positive.
        if (result < 0) {
            return result + other;
        }
        return result;
    }

    public static final long modLong(long $this$mod, long other) {
        long result = $this$mod % other;
        if (result < 0) {
            return result + other;
        }
        return result;
    }
}
