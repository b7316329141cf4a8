/*
 * Stand-in for the com.chentai file helpers (not served).
 */
package com.chentai.util

import java.util.zip.CRC32

class FileUtils {
    /** name with its extension replaced by ext ('.ser'), or ext appended when it has none */
    static String renameFileExtName(String name, String ext) {
        int dot = name.lastIndexOf('.')
        (dot == -1 ? name : name.substring(0, dot)) + ext
    }

    static byte[] readBinaryFile(File file) {
        file.bytes
    }

    static long getFileCRC32(File file) {
        def crc = new CRC32()
        file.eachByte(8192) { byte[] buf, int len -> crc.update(buf, 0, len) }
        crc.value
    }

    static void copyFile(File from, File to) {
        to.bytes = from.bytes
    }
}
