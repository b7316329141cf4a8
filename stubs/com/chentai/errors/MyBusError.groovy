/*
 * Stand-in for the com.chentai business error (not served): an error whose message the user gets.
 */
package com.chentai.errors

class MyBusError extends RuntimeException {
    MyBusError(String message) {
        super(message)
    }
}
