package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Prediction;

import java.util.Arrays;

/**
 * Discrete number set defined by 2 usages:
 * <li>{@code 1-3} It must one of 1, 2 or 3</li>
 * <li>{@code 1,3,5} It must one of 1, 3 or 5</li>
 */
abstract class Range {
    static final int NONE = -1;
    int min;
    int max;

    /**
     * Spaces are removed first, so "1, 3" and "1 - 3" parse the same way. A comma selects the
     * discrete form, otherwise the text is split on "-". Pieces that are not numbers make
     * Integer.parseInt throw.
     */
    static Range parse(String range) {
        range = range.replace(" ", "");
        return range.contains(",") ? new DiscreteRange(range.split(",")) :
                new ContinuousRange(range.split("-"));
    }

    boolean inRange(int value) {
        return value >= min && value <= max;
    }

    abstract boolean contains(int value);

    /**
     * Returns a value not less than the expected {@param value}. Return
     * {@link Range#NONE} when the expected is above the maximum.
     *
     * @return A value not less than the expected, or {@link Range#NONE}.
     */
    abstract int floorValue(int value);

    /**
     * Ceil to the min value which is greater than or equal to the expected {@param value}. Return
     * {@link Range#NONE} when no such one.
     *
     * @return The minimum value in the range which is bigger than the expected.
     */
    abstract int ceilValue(int value);

    public static class ContinuousRange extends Range {

        /**
         * Only the first and last pieces are read, so "5" gives min = max = 5.
         */
        ContinuousRange(String[] data) {
            this.min = Integer.parseInt(data[0]);
            this.max = Integer.parseInt(data[data.length - 1]);
        }

        @Override
        boolean contains(int value) {
            return inRange(value);
        }

        @Override
        int floorValue(int value) {
            return value > max ? NONE : value;
        }

        @Override
        int ceilValue(int value) {
            // For 1-3: ceilValue(0) is 1, ceilValue(2) is 2 and ceilValue(4) is NONE.
            return value > max ? NONE : Math.max(value, min);
        }

        @NonNull
        @Override
        public String toString() {
            return "Continuous{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }

    public static class DiscreteRange extends Range {
        private final int[] values;

        DiscreteRange(String[] data) {
            values = new int[data.length];
            for (int i = 0; i < data.length; i++) {
                values[i] = Integer.parseInt(data[i]);
            }
            // Sorting lets findFirst return the smallest match and findLast the largest, and makes
            // min and max the two ends.
            Arrays.sort(values);
            min = values[0];
            max = values[values.length - 1];
        }

        private int findFirst(Prediction<Integer> predictor) {
            for (int i : this.values) {
                if (predictor.test(i)) {
                    return i;
                }
            }
            return NONE;
        }

        private int findLast(Prediction<Integer> predictor) {
            for (int i = this.values.length - 1; i > -1; i--) {
                if (predictor.test(this.values[i])) {
                    return this.values[i];
                }
            }
            return NONE;
        }

        @Override
        boolean contains(final int value) {
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer item) {
                    return value == item;
                }
            }) != NONE;
        }

        @Override
        int floorValue(final int value) {
            // The scan runs from the top, so this returns the largest value not less than the
            // input. For {1,3,5}, 2 gives 5 and 6 gives NONE.
            return findLast(new Prediction<Integer>() {
                @Override
                public boolean test(Integer item) {
                    return value <= item;
                }
            });
        }

        @Override
        int ceilValue(final int value) {
            // The scan runs from the bottom, so this returns the smallest value not less than the
            // input. For {1,3,5}, 2 gives 3 and 6 gives NONE.
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer item) {
                    return value <= item;
                }
            });
        }

        @NonNull
        @Override
        public String toString() {
            return "Discrete{" +
                    "range=" + Arrays.toString(values) +
                    '}';
        }
    }
}
