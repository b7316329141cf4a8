/*
 * Stand-in for the com.chentai zip helpers (not served).
 */
package com.chentai.util

import java.nio.charset.Charset
import java.util.zip.ZipFile

class ZipUtils {
    /** extracts every file of zipFile under targetDir, adding each to files; charset null means UTF-8 */
    static void unZip(File zipFile, File targetDir, List files, String charset) {
        def zip = new ZipFile(zipFile, Charset.forName(charset ?: 'UTF-8'))
        try {
            zip.entries().findAll { !it.directory }.each { entry ->
                def target = new File(targetDir, entry.name)
                target.parentFile.mkdirs()
                zip.getInputStream(entry).withStream { target.bytes = it.bytes }
                files << target
            }
        } finally {
            zip.close()
        }
    }
}
