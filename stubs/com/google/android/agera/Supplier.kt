/*
 * Stand-in for Agera's Supplier, which no registry here serves: only what this library calls.
 */
package com.google.android.agera

interface Supplier<T> {
    fun get(): T
}
