/*
 * Clamps an int or float into the inclusive range low to high, returning low below it and high
 * above it.
 */
package com.synolix.livemusic.CustomTab;

class MathUtils {
    static int constrain(int amount, int low, int high) {
        return (amount < low) ? low : ((amount > high) ? high : amount);
    }

    static float constrain(float amount, float low, float high) {
        return (amount < low) ? low : ((amount > high) ? high : amount);
    }
}
