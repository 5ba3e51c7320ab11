/*
 * Nullable id and version shared by CloudServ models, including attachment models.
 */
package com.caltebex.kinesiology.cloudserv

interface CloudServModel {
    val id:      Long?
    val version: Int?
}
