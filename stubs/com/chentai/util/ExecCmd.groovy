/*
 * Stand-in for the com.chentai process runner (not served).
 */
package com.chentai.util

class ExecCmd {
    /** runs cmd with env added to the environment, hands each output line to lineHandler, returns the exit code */
    static int exec(cmd, Closure lineHandler, Map env) {
        def builder = new ProcessBuilder(cmd.toString().trim().split(/\s+/)).redirectErrorStream(true)
        env?.each { k, v -> builder.environment()[k.toString()] = v.toString() }
        def process = builder.start()
        process.inputStream.eachLine { lineHandler(it + '\n') }
        process.waitFor()
    }
}
