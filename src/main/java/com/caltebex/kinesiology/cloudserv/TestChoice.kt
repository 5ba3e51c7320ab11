/*
 * Six answer letters, A to F; fromString matches ignoring case and returns null otherwise.
 */
package com.caltebex.kinesiology.cloudserv

enum class TestChoice (val value: String)
{
    A("A"),
    B("B"),
    C("C"),
    D("D"),
    E("E"),
    F("F");

    companion object {

        fun fromString(s: String) : TestChoice?
        {
            return TestChoice.values().firstOrNull { it.value.equals(s, true) }
        }
    }
}
