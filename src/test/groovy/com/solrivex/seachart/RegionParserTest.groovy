/*
 * Drives RegionParser over .ctl files built byte by byte in a temporary folder, both directly and
 * through RegionParserMain with standard output captured. The builder writes the little-endian
 * layout that the parser reads, with a GBP tail or one of two USD tails after each record. Reports
 * are then checked against the records written, refused files by their IllegalStateException
 * message, and debug mode by its printed skipped bytes.
 */
package com.solrivex.seachart

import org.junit.After
import org.junit.Test

import java.nio.ByteBuffer
import java.nio.ByteOrder

class RegionParserTest {
    File dir = File.createTempDir()
    /**
     * The out folder does not exist beforehand, so these tests expect the parser to create the
     * report's parent folder.
     */
    File report = new File(dir, 'out/report.txt')

    @After
    void clean() {
        dir.deleteDir()
    }

    /** builds a .ctl file in the layout that RegionParser reads */
    File ctl(String type, int magic, List records, int ctlMagic = 9) {
        // 8192 bytes holds the few short records written here; more or longer records would
        // overflow the buffer.
        def buf = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        // fixed writes s as UTF-16LE into a zeroed field of len bytes, for example 'CN300001'
        // fills 16 of 44 bytes; text writes a character count, then two bytes per character.
        def fixed = { String s, int len -> def b = new byte[len]; def t = s.getBytes('UTF-16LE'); System.arraycopy(t, 0, b, 0, t.length); buf.put(b) }
        def text = { String s -> buf.putInt(s.length()); buf.put(s.getBytes('UTF-16LE')) }
        // The header is a magic int (9 is accepted, 7 is refused), a 20-byte chart name, padding,
        // one magic byte that picks the USD tail, then the 3-byte file type and the record count.
        buf.putInt(ctlMagic)
        buf.put(Arrays.copyOf('Sample chart'.bytes, 20)).put(new byte[16]).put((byte) magic).put(new byte[7])
        buf.put(type.bytes).put(new byte[4]).putInt(records.size())
        records.each { r ->
            fixed(r.number, 44)
            buf.put(new byte[4])
            text(r.title)
            buf.put(new byte[5])
            text('UN3')
            // Scale 0, as in the second record, is expected in the report as 'chartScale: --'. All
            // vertex counts are written before any vertex.
            buf.putInt(r.scale).putInt(r.polygons.size())
            r.polygons.each { buf.putInt(it.size()) }
            // Vertices are stored as floats in the order given, [22, 114], yet the report is
            // expected to print '114.000000 22.000000', with the two swapped.
            r.polygons.each { p -> p.each { buf.putFloat(it[0] as float).putFloat(it[1] as float) } }
            // GBP records end in 117 bytes, a count of 2 and 39 bytes; USD with magic 100 ends in
            // UN5 as an 18-byte field and UN6 as a length byte of 3 with 'ABC'; other USD records
            // end in a count of two chart names, each after a zero int.
            if (type == 'GBP') {
                buf.put(new byte[117]).putInt(2).put(new byte[2 * 15 + 9])
            } else if (magic == 100) {
                buf.put(new byte[4]); fixed('CODE5', 18); buf.put((byte) 3); buf.put('ABC'.getBytes('UTF-16LE'))
            } else {
                buf.put(new byte[16]).putInt(2)
                ['CHART1', 'CHART2'].each { buf.putInt(0); fixed(it, 18) }
            }
        }
        def f = new File(dir, "${type}.ctl")
        // Only the bytes written are kept, so the file ends right after the last record.
        f.bytes = Arrays.copyOf(buf.array(), buf.position())
        f
    }

    static final RECORDS = [
        [number: 'CN300001', title: 'Pearl River', scale: 90000, polygons: [[[22, 114], [22.5, 114], [22.5, 114.5], [22, 114]]]],
        [number: 'CN300002', title: 'No limit', scale: 0, polygons: []]
    ]

    /**
     * Swaps System.out for a UTF-8 stream around RegionParserMain.main and restores it in finally,
     * so the 'Records: n' line and debug output can be read back even if main throws.
     */
    String run(String... args) {
        def out = new ByteArrayOutputStream()
        def old = System.out
        System.out = new PrintStream(out, true, 'UTF-8')
        try {
            RegionParserMain.main(args)
        } finally {
            System.out = old
        }
        out.toString('UTF-8')
    }

    @Test
    void parsesGbpCatalogue() {
        assert run(ctl('GBP', 0, RECORDS).path, report.path).trim() == 'Records: 2'
        def text = report.text
        assert text.contains('Chartname: Sample chart') && text.contains('File type: GBP')
        assert text.contains('chartNumber: CN300001') && text.contains('chartTitle: Pearl River')
        assert text.contains('chartScale: 1 : 90000') && text.contains('chartScale: --')
        assert text.contains('chartPolygon(index=1, vertexnum=4): 114.000000 22.000000, 114.000000 22.500000')
        // A bare relative name has no parent folder; the report written there must match the one
        // in out/.
        def bare = new File('RegionParserTest-report.txt')
        try {
            assert run(ctl('GBP', 0, RECORDS).path, bare.path).trim() == 'Records: 2' && bare.text == text
        } finally {
            bare.delete()
        }
    }

    @Test
    void parsesBothUsdLayouts() {
        new RegionParser().parse(ctl('USD', 100, RECORDS), report)
        assert report.text.contains('UN5(string): CODE5') && report.text.contains('UN6(string): ABC')
        // parse returns the record count.
        assert new RegionParser().parse(ctl('USD', 1, RECORDS), report) == 2
        // Both records list CHART1 and CHART2, so the line is expected twice.
        assert report.text.findAll('charts: CHART1, CHART2').size() == 2
    }

    @Test
    void refusesOtherFiles() {
        // Each case pairs the exact message with a file: header magic 7, and file type EUR.
        ['Not ctl file': ctl('GBP', 0, RECORDS, 7), 'Unsupport filetype: EUR': ctl('EUR', 0, [])].each { message, file ->
            try {
                new RegionParser().parse(file, report)
                assert false
            } catch (IllegalStateException e) {
                assert e.message == message
            }
        }
    }

    @Test
    void debugPrintsSkippedBytes() {
        def out = run(ctl('USD', 1, RECORDS[0..0]).path, report.path, 'debug')
        // Debug output is expected to show each skipped block with its length, as hex and, for 4
        // bytes, as an int.
        assert out.contains('... Skip[16] - Hex=00 00') && out.contains('... Skip[4] - Int=0')
    }
}
