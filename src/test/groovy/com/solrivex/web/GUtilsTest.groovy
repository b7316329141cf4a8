/*
 * Checks the JSON answers of GUtils, read back with JsonSlurper through their ctx member. It
 * covers paging with and without a row filter, the plain, paged, binding-error and rendered OK
 * envelopes, and the log folder map built from appconfig. It also covers the path, number range
 * and folder listing helpers.
 */
package com.solrivex.web

import groovy.json.JsonSlurper
import org.junit.Test

class GUtilsTest {
    static ctx(String json) {
        new JsonSlurper().parseText(json).ctx
    }

    @Test
    void pagingCountsAndSlices() {
        // 25 records in pages of 10 give 3 pages, and page 3 holds 21 to 25.
        def p = ctx(GUtils.uiStrPageRecord((1..25).toList(), 10, 3, null))
        assert [p.total, p.records, p.page, p.rows] == [3, 25, 3, [21, 22, 23, 24, 25]]
        // The closure returns null for even values, leaving 13 odd records; pages of 5 give 3
        // pages, and page 2 is the 6th to 10th odd value, 11 to 19.
        p = ctx(GUtils.uiStrPageRecord((1..25).toList(), 5, 2) { it % 2 ? it : null })
        assert [p.total, p.records, p.rows] == [3, 13, [11, 13, 15, 17, 19]]
        // Page and rows come as request strings: rows '15' over 30 records gives 2 pages, and page
        // '2' starts at 16; with no parameters, all 5 records fit on one page.
        p = ctx(GUtils.uiStrPageRet((1..30).toList(), [page: '2', rows: '15']))
        assert [p.total, p.rows[0], p.rows.size()] == [2, 16, 15]
        p = ctx(GUtils.uiStrPageRet((1..5).toList(), [:]))
        assert [p.total, p.records, p.rows.size()] == [1, 5, 5]
    }

    @Test
    void envelopeForms() {
        assert ctx(GUtils.uiStrRet(0, [7, 8])) == [7, 8]
        // With a third map argument, even an empty one, the list comes back as page 1 of 1.
        assert ctx(GUtils.uiStrRet(0, [7, 8], [:])) == [page: 1, total: 1, records: 2, rows: [7, 8]]
        def b = new JsonSlurper().parseText(GUtils.uiStrBindingError('bad name'))
        assert [b.RC, b.ctx] == [2, ['bad name']]
        def rendered = null
        // The render closure captures the map that uiOkRet renders.
        GUtils.uiOkRet([render: { Map m -> rendered = m }])
        assert rendered.contentType == 'application/json' && ctx(rendered.text) == 'OK'
        try {
            // json2str is expected to refuse a list with IllegalArgumentException.
            GUtils.json2str([1])
            assert false
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    void confLogDirMap() {
        def logs = File.createTempDir(), app = File.createTempDir(), web = File.createTempDir()
        // logdirs holds ';'-separated code, path and pattern entries. Only my_logs is expected to
        // be kept, with '_' turned into '-'; 'gone' (missing folder) and 'short' (code only) are
        // dropped. app and web come from logFile and webServerHome. The cached map is cleared
        // before and after, so this config is read and no other test inherits it.
        GUtils.appconfig = [logdirs: "my_logs, $logs, .*\\.txt; gone, /no/such/dir; short",
                            logFile: "$app/app.log", webServerHome: web.path]
        GUtils.confLogDirMap = null
        try {
            def m = GUtils.getConfLogDirMap()
            assert m.keySet() == ['my-logs', 'app', 'web'] as Set
            assert m['my-logs'] == [code: 'my-logs', path: logs.path, pattern: '.*\\.txt']
            // app takes its folder from logFile with the pattern '.*\.log', and web's path gains a
            // trailing '/'.
            assert m.app == [code: 'app', path: app.path, pattern: '.*\\.log']
            assert m.web.path == web.path + '/'
        } finally {
            GUtils.confLogDirMap = null
            [logs, app, web]*.deleteDir()
        }
    }

    @Test
    void pathsRangesAndDirFiles() {
        assert GUtils.splitFilePath('/opt/app/logs/app.log') == [path: '/opt/app/logs', filename: 'app.log']
        assert GUtils.expandStr('log1', 'log3') == ['log1', 'log2', 'log3']
        // The number between the shared prefix and suffix is counted up: 'a01b' to 'a3b' gives 1
        // to 3 without the leading zero. A falling range (5 to 3) or ends without a number give
        // just the two ends.
        assert GUtils.expandStr('a01b', 'a3b') == ['a1b', 'a2b', 'a3b']
        assert GUtils.expandStr('a5b', 'a3b') == ['a5b', 'a3b']
        assert GUtils.expandStr('x', 'y') == ['x', 'y']
        def dir = File.createTempDir()
        try {
            ['a.log', 'b.txt', 'sub.log/c.log'].each { new File(dir, it).with { parentFile.mkdirs(); text = '' } }
            // Only plain files directly in the folder are expected: the folder sub.log is left out
            // though its name matches, and a missing folder gives an empty list.
            assert GUtils.listDirFiles(dir, '.*\\.log')*.name == ['a.log']
            assert GUtils.listDirFiles(dir.path)*.name.sort() == ['a.log', 'b.txt']
            assert GUtils.listDirFiles(new File(dir, 'none')) == []
        } finally {
            dir.deleteDir()
        }
    }
}
