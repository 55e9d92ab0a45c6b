/*
 * Returns a uniform int in [0, bound) from a new SecureRandom per call.
 */
package kd.bos.permission.cache.util;

import java.security.SecureRandom;

public class NumberUtil {
    public static int getRandomNum(int bound) {
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt(bound);
    }
}
