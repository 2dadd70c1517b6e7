package app.util;

public abstract class ScaleUtil {

    /**
     * Returns the factor from current to value clamped into range: current 2, value 8, max 4 gives
     * 2.
     */
    public static float clampScale(float current, float value, float minValue, float maxValue) {
        if (value < minValue) {
            return minValue / current;
        } else if (value > maxValue) {
            return maxValue / current;
        } else {
            return value / current;
        }
    }

}
