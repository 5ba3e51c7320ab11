/*
 * Builds file names under one root directory and password keys for the user password store. Each
 * name starts with prefix, and a null revision is written as 0, so null and revision 0 share one
 * file and key.
 */
package com.caltebex.kinesiology.attachments

import com.caltebex.kinesiology.common.UserPasswordStore
import java.io.File

class AttachmentCacheImpl (
   private val root:File,
   private val prefix:String,
   private val userPasswordStore: UserPasswordStore
   ):AttachmentCache {
   /**
    * Creates root when it is absent; mkdir makes only that last directory, not any missing
    * parents.
    */
   init {
      if (!root.exists()) {
         root.mkdir()
      }
   }
   override fun annotationsFile(attachmentId:Long,revision:Int?):File =File(root, annotationsFilename(attachmentId,revision))
   override fun certificateFile(enrollmentId: Long): File = File(root, certificateFilename(enrollmentId))
   /**
    * With prefix "u", attachment 42 and no revision this gives uDocument-42-0-Password, the
    * document file name with -Password in place of .pdf.
    */
   private fun   documentPasswordKey(attachmentId:Long,revision: Int?):String= "${prefix}Document-$attachmentId-${revision ?:0}-Password"
   private fun   annotationsFilename(attachmentId:Long,revision: Int?):String= "${prefix}Annotations-$attachmentId-${revision ?:0}.xfdf"
   private fun certificateFilename(enrollmentId: Long):String= "${prefix}Certificate-$enrollmentId.pdf"
   private fun documentFilename(attachmentId:Long,revision: Int?) = "${prefix}Document-$attachmentId-${revision ?:0}.pdf"

   override fun documentPassword(attachmentId:Long,revision: Int?): String? = userPasswordStore.password(documentPasswordKey(attachmentId,revision))
   override fun documentFile(attachmentId:Long,revision: Int?):File=File(root, documentFilename(attachmentId,revision))
   override fun saveDocumentPassword(attachmentId: Long, revision: Int?, value: String) {
      userPasswordStore.storePassword(documentPasswordKey(attachmentId,revision),value)
   }
}
