// Stand-in for Amplify Android 1.x core (com.amplifyframework.core.Action): the no-value callback shape.
package com.amplifyframework.core

fun interface Action {
    fun call()
}
