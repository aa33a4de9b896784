/*
 * Logging by tag: debug and info take text, error a throwable.
 */
package com.belnevio.navi.base.logging

interface Logger2 {
    fun debug(tag: String, message: String)

    fun info(tag: String, message: String)

    fun error(tag: String, throwable: Throwable)
}
