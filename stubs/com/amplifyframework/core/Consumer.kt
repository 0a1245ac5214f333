// Stand-in for Amplify Android 1.x core (com.amplifyframework.core.Consumer): the result callback shape.
package com.amplifyframework.core

fun interface Consumer<T> {
    fun accept(value: T)
}
