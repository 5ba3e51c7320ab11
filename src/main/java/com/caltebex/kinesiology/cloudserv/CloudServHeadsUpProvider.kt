/*
 * Exposes one nullable HeadsUp, so callers must handle its absence.
 */
package com.caltebex.kinesiology.cloudserv

interface CloudServHeadsUpProvider {
    val headsUp: HeadsUp?
}
