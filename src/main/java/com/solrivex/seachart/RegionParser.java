/*
 * Reads a binary chart-catalog file, whose integers and floats are little-endian, and writes a
 * readable text report of it to another file, returning the record count it found. parse checks a
 * leading magic int and a three-letter type tag (GBP or USD), then reads each record in turn:
 * chart number, title, scale denominator and polygon vertex lists, then a tail whose layout
 * depends on the tag and on one header byte. The inner stream class does the little-endian reads
 * through one shared 2048-byte scratch buffer, which limits the size of every string or hex read.
 * skipOrPrint either discards bytes or, when debug is set, dumps them to standard output. Reads
 * must follow the file's field order exactly.
 */
package com.solrivex.seachart;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class RegionParser {
    /**
     * When true, skipped regions are read and printed to standard output instead of discarded; the
     * report file itself is the same either way.
     */
    private final boolean debug;

    public RegionParser() { this(false); }

    public RegionParser(boolean debug) {
        this.debug = debug;
    }

    public int parse(File file, File output) throws Exception {

        // Creates any missing parent directories so that FileOutputStream can open a nested output
        // path; the result of mkdirs is ignored.
        if (!output.getAbsoluteFile().getParentFile().exists())
            output.getAbsoluteFile().getParentFile().mkdirs();

        // Both streams are try-with-resources, so a validation exception thrown midway still
        // flushes and closes the report, leaving partial output on disk.
        try (PrintStream printer = new PrintStream(
                new BufferedOutputStream(new FileOutputStream(output)))) {

            try (LittleEndianDataInputStream in = new LittleEndianDataInputStream(new FileInputStream(file))) {

                final int CTL_MAGIC = in.readIntLE();
                if (CTL_MAGIC != 9)
                    throw new IllegalStateException("Not ctl file");

                // 航道图名称
                String chartname = in.readString(20, "utf-8");
                printer.println("Chartname: " + chartname);

                // FILE_MAGIC is one raw byte (0 to 255, or -1 at end of stream) between two
                // skipped blocks; later it picks which USD tail layout is used.
                in.skipOrPrint(16);
                final int FILE_MAGIC = in.read();
                in.skipOrPrint(7);
                String filetype = in.readString(3, "utf-8");


                if (!"GBP".equals(filetype) && !"USD".equals(filetype))
                    throw new IllegalStateException("Unsupport filetype: " + filetype);

                // 1 for USD and 0 for GBP; the check above already rejected every other tag.
                final int FILE_TYPE_CODE = "USD".equals(filetype) ? 1 : 0; // 文件类型

                printer.println("File type: " + filetype);

                in.skipOrPrint(4);

                // The count is not range-checked: a negative value runs no records and is returned
                // as it is.
                int filerecnum = in.readIntLE();
                printer.println("File record num: " + filerecnum);

                for (int i = 0; i < filerecnum; i++) {

                    printer.println("\n-----------------------( " + (i + 1) + " )-----------------------");

                    // 海图号 (UTF-16)
                    String chartnumber = in.readString(44, "utf-16le");
                    printer.println("chartNumber: " + chartnumber);

                    printer.println("UN1: " + in.readHexString(4));

                    // 海图名称
                    int titlelen = in.readIntLE();
                    // The length counts UTF-16 code units, so it covers 2 bytes each; the cap of
                    // 1024 keeps 2048 bytes within the scratch buffer, e.g. 10 reads 20 bytes.
                    if (titlelen <= 0 || titlelen > 1024)
                        throw new IllegalStateException("Bad title length: " + titlelen);

                    String charttitle = in.readString(titlelen * 2, "utf-16le");
                    printer.println("chartTitle: " + charttitle);

                    printer.println("UN2: " + in.readHexString(5));

                    // This second length has no check of its own; readString still throws if its
                    // doubled value is negative or above 2048.
                    titlelen = in.readIntLE(); // 编码长度值
                    printer.println("UN3(string): " + in.readString(titlelen * 2, "utf-16le"));

                    int scaledeno = in.readIntLE(); // 比例尺分母
                    if (scaledeno < 0)
                        throw new IllegalStateException("Bad scale denominator: " + scaledeno);

                    // A denominator of 0 means no scale and prints as "--".
                    printer.println("chartScale: " + (scaledeno != 0 ? ("1 : " + scaledeno) : "--"));

                    // 多边形的数量
                    int polygonnum = in.readIntLE();
                    if (polygonnum < 0 || polygonnum > 1000)
                        throw new IllegalStateException("Bad polygonnum: " + polygonnum);

                    if (polygonnum > 0) {

                        // count of vertex (多边形顶点数量)
                        int[] polygonvernumlist = new int[polygonnum];
                        // All vertex counts come first as one block, followed by the coordinate
                        // blocks in the same order.
                        for (int n = 0; n < polygonnum; n++)
                            polygonvernumlist[n] = in.readIntLE();

                        for (int n = 0; n < polygonnum; n++) {
                            printer.print(String.format("chartPolygon(index=%d, vertexnum=%d): ", (n + 1), polygonvernumlist[n]));
                            // j steps by 2 up to twice the count, so the loop runs once per vertex
                            // and reads one 8-byte lat/lon pair each time; e.g. vertexnum 4 gives
                            // len 8 and j = 0, 2, 4, 6, reading 32 bytes.
                            for (int j = 0, len = polygonvernumlist[n] * 2; j < len; j+=2) {
                                double lat = in.readFloatLE();
                                if (lat > 90 || lat < -90)
                                    throw new IllegalStateException("Bad lat: " + lat);

                                double lon = in.readFloatLE();
                                if (lon > 180 || lon < -180)
                                    throw new IllegalStateException("Bad lon: " + lon);

                                // Longitude is printed before latitude, the reverse of the order
                                // in which they are stored.
                                printer.print(String.format("%.6f %.6f, ", lon, lat));
                            }

                            printer.println();
                        }
                    }

                    if (FILE_TYPE_CODE == 1) {

                        // For USD with any FILE_MAGIC other than 100, the tail is 16 raw bytes,
                        // then a counted list of entries of 22 bytes each; continue skips the
                        // other tail layout.
                        if (FILE_MAGIC != 100) {

                            printer.println("UN4: " + in.readHexString(16)); // 4个INT32

                            StringBuilder sb = new StringBuilder();
                            int encodedlen = in.readIntLE();
                            while (encodedlen-- > 0) {

                                // Without debug this skips 4 bytes, and in debug it reads them as
                                // an int, so either way 4 bytes are used.
                                in.skipOrPrint(4, "int"); // 数字

                                String encoded = in.readString(18, "utf-16le"); // 9个字 Unicode编码
                                sb.append(encoded).append(", ");
                            }

                            // Removes the trailing ", " after the last entry; an empty list prints
                            // as "charts: ".
                            if (sb.length() > 0) sb.setLength(sb.length() - 2);
                            printer.println("charts: " + sb.toString());
                            continue;
                        }

                        printer.println("UN4: " + in.readHexString(4)); // 1个INT32

                        printer.println("UN5(string): " + in.readString(18, "utf-16le")); // 9个字 Unicode编码

                        // This length is a single byte (0 to 255), unlike the 4-byte lengths used
                        // before; at end of stream -1 doubles to -2 and checkLength throws.
                        titlelen = in.read();
                        printer.println("UN6(string): " + in.readString(titlelen * 2, "utf-16le"));
                    } else {

                        // The GBP tail is 117 bytes, then a count times 15 bytes, then 9 more
                        // bytes.
                        in.skipOrPrint(117); // 元数据
                        titlelen = in.readIntLE(); // 编码长度值
                        in.skipOrPrint(titlelen * 15); // 每项15字节
                        in.skipOrPrint(9);
                    }
                }

                return filerecnum;
            }
        }
    }

    /**
     * An inner class, not a static nested one, so that skipOrPrint can read the outer debug flag;
     * byte4 and buffer are reused by every read.
     */
    private class LittleEndianDataInputStream extends DataInputStream {
        public LittleEndianDataInputStream(InputStream in) { super(in); }

        private final byte[] byte4 = new byte[4];
        private final byte[] buffer = new byte[2048];

        /**
         * DataInputStream.readInt is big-endian, so the bytes are wrapped in a little-endian
         * buffer instead; e.g. 09 00 00 00 gives 9.
         */
        public int readIntLE() throws IOException {
            this.readFully(byte4);
            ByteBuffer bb = ByteBuffer.wrap(byte4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            return bb.getInt();
        }

        public float readFloatLE() throws IOException {
            this.readFully(byte4);
            ByteBuffer bb = ByteBuffer.wrap(byte4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            return bb.getFloat();
        }

        /**
         * Decodes exactly len bytes, then cuts at the first NUL so zero-padded fixed-width fields
         * keep only their text; e.g. a 44-byte UTF-16LE field holding "AB" returns "AB".
         */
        public String readString(int len, String charsetname) throws IOException {
            checkLength(len);
            this.readFully(buffer, 0, len);
            return trimZeros(new String(buffer, 0, len, charsetname));
        }

        public String readHexString(int len) throws IOException {
            checkLength(len);
            this.readFully(buffer, 0, len);
            return bytesToHex(buffer, 0, len);
        }

        private void checkLength(int len) {
            if (len < 0 || len > buffer.length)
                throw new IllegalStateException("Bad length: " + len);
        }

        public void skipOrPrint(int len) throws IOException { skipOrPrint(len, ""); }

        /**
         * The "int" case reads 4 bytes whatever len is; the default case dumps in chunks of at
         * most 2048 bytes, so len 5000 reads 2048, 2048 and then 904.
         */
        public void skipOrPrint(int len, String type) throws IOException {

            if (debug) {
                switch (type) {
                    case "int":
                        System.out.println("... Skip[" + len + "] - Int=" + this.readIntLE());
                        break;
                    case "string":
                        System.out.println("... Skip[" + len + "] - String=" + readString(len, "utf-16le"));
                        break;
                    default:
                        StringBuilder hex = new StringBuilder();
                        for (int n = len; n > 0; n -= buffer.length)
                            hex.append(' ').append(readHexString(Math.min(n, buffer.length)));
                        System.out.println("... Skip[" + len + "] - Hex=" + hex.toString().trim());
                }
            } else {
                skipBytes(len);
            }
        }

    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The loop treats len as an end index; every caller passes offset 0, so it is also the byte
     * count. Each byte becomes two uppercase hex digits and a space, and the last space is
     * removed; e.g. 0x0A, 0xFF gives "0A FF".
     */
    private static String bytesToHex(byte[] bytes, int offset, int len) {
        if (len <= 0)
            return "";
        StringBuffer sb = new StringBuffer();
        for (int j = offset; j < len; j++) {
            // The mask keeps negative bytes from sign-extending, so both nibbles index within 0 to
            // 15.
            int v = bytes[j] & 0xFF;
            sb.append(hexArray[v >>> 4]);
            sb.append(hexArray[v & 0x0F]);
            sb.append(' ');
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private static String trimZeros(String str) {
        int pos = str.indexOf(0);
        return pos == -1 ? str : str.substring(0, pos);
    }

}
