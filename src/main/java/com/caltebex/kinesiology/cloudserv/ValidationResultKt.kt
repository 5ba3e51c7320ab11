/*
 * Names this file's JVM facade class and holds one private, null HeadsUp value.
 */
@file:JvmName("ValidationResultKt")

package com.caltebex.kinesiology.cloudserv

private val x: HeadsUp? = null;
