/*
 * Nullable attachment metadata; extending CloudServModel makes implementers also expose its id and
 * version.
 */
package com.caltebex.kinesiology.cloudserv

interface CloudServAttachmentModel : CloudServModel {
    val code:                String?
    val fileName:            String?
    val name:                String?
    val type:                String?
    val fileSize:            Long?
    val revision:            Int?
    val permissionToPrint:   Boolean?
}
