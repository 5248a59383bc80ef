/*
 * Stand-in for Agera's Result, which no registry here serves: only the factories this library calls
 * and the readers its example and tests use. An absent value and a failure without a throwable are
 * both failed results.
 */
package com.google.android.agera

class Result<T> private constructor(private val value: T?, val failure: Throwable?) {

    fun failed(): Boolean = value == null

    fun get(): T = value ?: throw IllegalStateException("failed result", failure)

    companion object {
        @JvmStatic
        fun <T> present(value: T): Result<T> = Result(value!!, null)

        @JvmStatic
        fun <T> absentIfNull(value: T?): Result<T> = Result(value, null)

        @JvmStatic
        fun <T> failure(failure: Throwable): Result<T> = Result(null, failure)

        @JvmStatic
        fun <T> failure(): Result<T> = Result(null, null)
    }
}
