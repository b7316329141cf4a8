/*
 * Checks AVCSExtractor against the sample AVCS catalogue, copied into a fresh temporary folder
 * before each test, so the .ser cache files expected beside the input never land in the sample
 * folder and are deleted afterwards. The tests cover parsed counts and links, reuse of the cache,
 * zip input and the error message for a bad scale.
 */
package com.solrivex.seachart

import org.junit.After
import org.junit.Before
import org.junit.Test

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AVCSExtractorTest {
    File dir
    File xml

    @Before
    void copySample() {
        dir = File.createTempDir()
        xml = new File(dir, 'avcs_catalogue.xml')
        xml.bytes = new File('sample/map/data/seachart/avcs_catalogue.xml').bytes
    }

    @After
    void clean() {
        dir.deleteDir()
    }

    @Test
    void extractsCatalogue() {
        def c = AVCSExtractor.extract(xml.path, null)
        assert [c.ENCUnits.size(), c.unitOfSale.size(), c.fileMDId] == [4, 6, 'AVCS-SAMPLE-0001']
        // A minX above 1e7 expects the polygon in metres, since no longitude in degrees goes past
        // 180.
        assert c.ENCUnits.CN300001.polygon.envelopeInternal.minX > 1e7
        assert c.ENCUnits.CN300001.properties.prices*.currency == ['GBP', 'GBP']
        assert c.unitOfSale['PAYSF-HK'].subunits*.id == ['CN400002', 'CN500003']
        assert c.unitsByType['AVCS Units Harbour']*.id.sort() == ['CN500003', 'PAYSF-HK']
        assert new File(dir, 'avcs_catalogue.ser').exists()
        // Handing back the catalogue just read from the same unchanged file is expected to give
        // null rather than a new catalogue.
        assert AVCSExtractor.extract(xml, c) == null
    }

    @Test
    void reusesCacheOfSameFile() {
        AVCSExtractor.extract(xml, null)
        def stamp = xml.lastModified()
        // Zeroing the content while keeping its length and modification time leaves XML that
        // cannot parse, so getting the original file id back shows the answer came from the .ser
        // cache.
        xml.bytes = new byte[xml.length()]
        xml.lastModified = stamp
        assert AVCSExtractor.extract(xml, null).fileMDId == 'AVCS-SAMPLE-0001'
    }

    @Test
    void extractsZip() {
        def zip = new File(dir, 'avcs.zip')
        zip.withOutputStream { out ->
            def z = new ZipOutputStream(out)
            z.putNextEntry(new ZipEntry('inner.xml'))
            z << xml.bytes
            z.close()
        }
        // With the plain XML deleted, the four ENC units can only come from the zip's entry, and
        // the cache is expected to be named after the zip.
        xml.delete()
        assert AVCSExtractor.extract(zip, null).ENCUnits.size() == 4
        assert new File(dir, 'avcs.ser').exists()
    }

    @Test
    void badScaleNamesTheEnc() {
        // Only the first 90000 scale becomes 'x', so exactly one ENC is broken and the error must
        // name it.
        xml.write(xml.getText('UTF-8').replaceFirst('<Scale>90000', '<Scale>x'), 'UTF-8')
        try {
            AVCSExtractor.extract(xml, null)
            assert false
        } catch (RuntimeException e) {
            assert e.message == 'Error at ENC CatalogueNumber=CN300001'
        }
    }
}
