/*
 * Locates cached annotation, certificate and document files and reads or saves document passwords,
 * keyed by id and optional revision.
 */
package com.caltebex.kinesiology.attachments

import java.io.File

interface AttachmentCache {
   fun annotationsFile(attachmentId:Long,revision:Int?):File
   fun certificateFile(enrollmentId:Long):File
   fun documentFile(attachmentId:Long,revision:Int?):File
   fun documentPassword(attachmentId:Long,revision: Int?):String?
   fun saveDocumentPassword(attachmentId: Long, revision: Int?,value:String)
}
