/*
 * Defines the closed set of attachment kinds, so a `when` over Attachment can cover all of them.
 * Some kinds carry content by URI or article key, and others carry enrollment state or ids.
 */
package com.caltebex.kinesiology.attachments

import android.net.Uri
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.CloudServAttachmentModel
import com.caltebex.kinesiology.cloudserv.EnrollmentStatus
import com.caltebex.kinesiology.cloudserv.EnrollmentTestStatus

sealed class Attachment {
   data class Document(val model: CloudServAttachmentModel,val restrictionMessage:String?,val altTitle:String?):Attachment()
   /**
    * Holds only a defaulted Int, because a Kotlin data class needs at least one constructor
    * property. Any two instances made with the default compare equal.
    */
   data class MoreVideos(val unused: Int = 0):Attachment()
   data class Video(val url: Uri, val name: String): Attachment()
   data class WebLinks(val unused: Int = 0): Attachment()
   data class Link(val url: Uri, val name: String): Attachment()
   data class Article(val key: ArticleKey, val name: String): Attachment()
   data class OnlineTest(val enrollmentId:Long,val testStatus:EnrollmentTestStatus):Attachment()
   data class CollegeMark(val status:EnrollmentStatus,val percent:Int?):Attachment()
   data class Certificate(val enrollmentId:Long):Attachment()
}
