/*
 * Stand-in for the com.chentai general helpers (not served).
 */
package com.chentai.util

import java.math.RoundingMode
import java.security.MessageDigest

class Functions {
    static String str2md5(String str) {
        MessageDigest.getInstance('MD5').digest(str.getBytes('utf-8')).encodeHex().toString()
    }

    /** text with each ${name} of values replaced by its value */
    static String parseGString(String text, Map values) {
        text.replaceAll(/\$\{(\w+)\}/) { all, name -> values.containsKey(name) ? values[name].toString() : all }
    }

    static boolean hasInvalidDouble(double... values) {
        values.any { it.isNaN() || it.isInfinite() }
    }

    /** each value as a plain decimal string with scale digits after the point */
    static List<String> scaleDoubleStringList(int scale, double... values) {
        values.collect { new BigDecimal(it).setScale(scale, RoundingMode.HALF_UP).toPlainString() }
    }

    static String humanreadableTimeInterval(long ms) {
        if (ms < 1000) return "${ms}ms"
        if (ms < 60000) return String.format('%.1fs', ms / 1000.0)
        "${ms.intdiv(60000)}m ${(ms % 60000).intdiv(1000)}s"
    }
}
