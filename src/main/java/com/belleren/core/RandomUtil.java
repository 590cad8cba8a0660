/*
 * Shares one static Random across the program; nextRandomInt returns a value from 0 to max minus
 * 1, and Random throws if max is not positive.
 */
package com.belleren.core;

import java.util.Random;

public class RandomUtil {
    private static Random random = new Random();

    public RandomUtil() {
    }

    public static int nextRandomInt(int max) {
        return random.nextInt(max);
    }
}
