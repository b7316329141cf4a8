/*
 * Start of RegionParser: RegionParserMain <file.ctl> <report.txt> [debug]
 */
package com.solrivex.seachart

class RegionParserMain {
    static void main(String[] args) {
        def parser = new RegionParser(args.length > 2 && args[2] == 'debug')
        println "Records: ${parser.parse(new File(args[0]), new File(args[1]))}"
    }
}
