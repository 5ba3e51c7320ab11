/*
 * Loads one enrollment and its unit attachments through the repository and turns them into Compose
 * state for a study screen: details, courseware, student aids, assessments and a shortened video
 * list. load collects each enrollment result, updates details and the favorite top-bar action,
 * then collects the unit's attachments and hands both to mapAttachments. mapAttachments also
 * publishes the full video and web-link lists through shared fields on VideosViewModel and
 * WebLinksViewModel. reload repeats load for the current enrollment id with caching off.
 */
package com.caltebex.kinesiology.study

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.app.TopBarManager
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.attachments.Attachment
import com.caltebex.kinesiology.cloudserv.ArticleKey
import com.caltebex.kinesiology.cloudserv.Enrollment
import com.caltebex.kinesiology.cloudserv.EnrollmentStatus
import com.caltebex.kinesiology.cloudserv.EnrollmentTestStatus
import com.caltebex.kinesiology.cloudserv.UnitAttachment
import com.caltebex.kinesiology.cloudserv.UnitAttachmentType
import com.caltebex.kinesiology.cloudserv.UnitTinyArticle
import com.caltebex.kinesiology.common.BaseViewModel
import com.caltebex.kinesiology.common.UserFavoriteEnrollmentIdsStore
import com.caltebex.kinesiology.common.UserSession
import com.caltebex.kinesiology.video.VideosViewModel
import com.caltebex.kinesiology.video.VimeoPreviewer
import com.caltebex.kinesiology.weblinks.WebLinksViewModel
import kotlinx.coroutines.launch

class EnrollmentViewModel(
    private val repository: EnrollmentRepository = EnrollmentRepository(),
    private val favoriteEnrollmentIdsStore: UserFavoriteEnrollmentIdsStore = UserSession,
): BaseViewModel(), BaseViewModel.ReloadSupport {

    data class Details(
        val enrollmentId: Long? = null,
        val title: String = "",
        val unitDescriptionHtmlB64: String? = null,
    )

    /**
     * Only load assigns this, and reload reads its enrollmentId to know what to fetch again.
     */
    var details by mutableStateOf(Details())
        private set

    var courseware by mutableStateOf<List<Attachment>>(listOf())
    var studentAids by mutableStateOf<List<Attachment>>(listOf())
    var assessments by mutableStateOf<List<Attachment>>(listOf())
    var truncatedVideos by mutableStateOf<List<Attachment>>(listOf())
    var webLinks by mutableStateOf<List<Attachment>>(listOf())

    /**
     * Every emission of the enrollment flow replaces details and starts a fresh attachment fetch.
     * The loading flag is cleared on an error, when there is no unit id, or after each attachment
     * result is mapped.
     */
    fun load(id: Long, loadCached: Boolean) {
        setLoading(true)
        viewModelScope.launch {
            repository.fetchEnrollment(id, loadCached).collect { result ->
                result.exceptionOrNull()?.also {
                    showError(it.localizedMessage)
                    setLoading(false)
                    // This ends handling of this emission only; the flow keeps collecting later
                    // results.
                    return@collect
                }
                val enrollment = result.getOrNull()

                details = Details(
                    enrollmentId = enrollment?.id,
                    title = enrollment?.let { titleWithCode(it) } ?: "?",
                    unitDescriptionHtmlB64 = enrollment?.unitEmbedded?.descriptionHtmlB64
                )
                // Must run after details is assigned, because setTopBarActions reads
                // details.enrollmentId.
                setTopBarActions()

                val unitId = enrollment?.unitEmbedded?.id
                if (unitId == null) {
                    setLoading(false)
                    return@collect
                }

                repository.fetchUnitAttachments(unitId, loadCached).collect { attachmentsResult ->
                    attachmentsResult.exceptionOrNull()?.also {
                        showError(it.localizedMessage)
                        setLoading(false)
                        return@collect
                    }
                    // A non-null unitId implies a non-null enrollment. A result with no exception
                    // is taken to hold a value, so a success carrying null would throw here.
                    mapAttachments(enrollment!!, attachmentsResult.getOrNull()!!)
                    setLoading(false)
                }
            }
        }
    }

    private fun setTopBarActions() {
        val enrollmentId = details.enrollmentId
        if (enrollmentId == null) {
            return
        }
        // The click handler changes this copy, stores it, and rebuilds the action. The rebuild
        // reads a new copy from the store, so the icon and isFavorite follow the saved state.
        val favoriteEnrollmentIds: MutableSet<Long> = favoriteEnrollmentIdsStore.favoriteEnrollmentIds.toMutableSet()
        val isFavorite: Boolean = enrollmentId in favoriteEnrollmentIds
        TopBarManager.actions = listOf(
            TopBarManager.Action(
                text = null,
                icon = if (isFavorite) BrandIcons.FAVORITE_FILLED else BrandIcons.FAVORITE_OUTLINED,
                iconContentDescription = if (isFavorite) "Un-favorite" else "Favorite",
                onClick = {
                    if (isFavorite) {
                        favoriteEnrollmentIds.remove(enrollmentId)
                    }
                    else {
                        favoriteEnrollmentIds.add(enrollmentId)
                    }
                    favoriteEnrollmentIdsStore.storeFavoriteEnrollmentIds(favoriteEnrollmentIds)
                    setTopBarActions()
                },
            )
        )
    }

    private fun mapAttachments(enrollment: Enrollment, attachments: List<UnitAttachment>) {
        val courseware = mutableListOf<Attachment>()
        val studentAids = mutableListOf<Attachment>()
        for (attachment in attachments) {
            // A null or unrecognised type and any other enum value, CERTIFICATE included, fall to
            // else and are dropped.
            when (attachment.type?.let { UnitAttachmentType.fromString(it) }) {
                UnitAttachmentType.TEXTBOOK -> courseware += attachment.attachmentForDocument()
                UnitAttachmentType.ACTIVITIESJOURNAL -> courseware += attachment.attachmentForDocument()
                UnitAttachmentType.STUDYAID -> studentAids += attachment.attachmentForDocument()
                else -> { /* Ignored. */ }
            }
        }

        // Tiny articles without an id or name are skipped by mapNotNull.
        enrollment.unitEmbedded?.articlesTiny?.mapNotNull {
            it.attachmentForTinyArticle()
        }?.also {
            studentAids.addAll(it)
        }

        val webLinks = mutableListOf<Attachment.Link>()
        val videos = mutableListOf<Attachment.Video>()
        enrollment.unitEmbedded?.externalLinks?.forEach { externalLink ->
            val externalLinkName = externalLink.name ?: "?"
            val externalLinkUri = externalLink.value?.let {
                // A parse failure leaves the URI null, so the link is skipped entirely.
                try {
                    Uri.parse(it)
                } catch (e: Exception) {
                    null
                }
            }
            val url = externalLinkUri?.toString()
            // URLs that VimeoPreviewer recognises become videos. Any other link is kept only when
            // its scheme contains "http", which matches both http and https.
            if (url != null && VimeoPreviewer.urlType(url) != null) {
                videos += externalLinkUri.attachmentForVideo(externalLinkName)
            }
            else if (externalLinkUri != null) {
                externalLinkUri.attachmentForExternalLink(externalLinkName)?.also {
                    webLinks += it
                }
            }
        }

        if (webLinks.isNotEmpty()) {
            // One WebLinks entry stands for all links; the individual links are reached through
            // WebLinksViewModel.sharedAttachments.
            studentAids += Attachment.WebLinks()
        }

        if (videos.size > 1) {
            videos.sortBy { it.name }
        }

        this.courseware = courseware
        this.studentAids = studentAids

        // With 10 videos, the first 7 sorted entries plus a MoreVideos entry give 8 items. With
        // exactly 7 videos there is no MoreVideos entry.
        truncatedVideos = mutableListOf<Attachment>()
            .also { list ->
                videos.subList(0, videos.size.coerceAtMost(MAX_TRUNCATED_VIDEOS)).forEach {
                    list.add(it)
                }
                if (videos.size > MAX_TRUNCATED_VIDEOS) {
                    list.add(Attachment.MoreVideos())
                }
            }

        // The complete sorted lists go here, not the truncated one, so the linked screens can show
        // every item.
        VideosViewModel.sharedAttachments = videos
        WebLinksViewModel.sharedAttachments = webLinks

        // Assessments keep the order college mark, online test, certificate; each one is added
        // only if its helper returns non-null.
        assessments = mutableListOf<Attachment>().also { list ->
            enrollment.attachmentForCollegeMark()?.also { list.add(it) }
            enrollment.attachmentForOnlineTest()?.also { list.add(it) }
            enrollment.attachmentForCertificate()?.also { list.add(it) }
        }
    }

    private fun UnitAttachment.attachmentForDocument(): Attachment {
        // Only the TEXTBOOK, ACTIVITIESJOURNAL and STUDYAID branches of mapAttachments call this.
        // A study aid therefore gets a null title, and the null branch is not reached from those
        // paths.
        val title = type?.let { when(UnitAttachmentType.fromString(it)) {
            UnitAttachmentType.TEXTBOOK -> "Textbook"
            UnitAttachmentType.ACTIVITIESJOURNAL -> "Journal"
            UnitAttachmentType.STUDYAID -> null
            UnitAttachmentType.CERTIFICATE -> "Certificate"
            null -> throw NotImplementedError()
        } }
        return Attachment.Document(this, null, title)
    }

    private fun UnitTinyArticle.attachmentForTinyArticle(): Attachment? {
        // The elvis returns leave the function with null if the id or the name is missing.
        return Attachment.Article(
            key = id?.let {ArticleKey.Id(it)} ?: return null,
            name = name ?: return null
        )
    }

    private fun Uri.attachmentForExternalLink(linkName: String) =
        if (scheme?.contains("http") == true)
            Attachment.Link(this, linkName)
        else
            null

    private fun Uri.attachmentForVideo(name: String) =
        Attachment.Video(this, name)

    /**
     * Both hasCollegeMark must be true and the status must parse to an EnrollmentStatus;
     * collegeMark itself is passed through even if null.
     */
    private fun Enrollment.attachmentForCollegeMark(): Attachment? {
        if (unitEmbedded?.hasCollegeMark != true) {
            return null
        }
        return status?.let { EnrollmentStatus.fromString(it) }?.let {
            Attachment.CollegeMark(it, collegeMark)
        }
    }

    /**
     * Needs hasOnlineTest true, an enrollment id, and a test status that parses; if any of these
     * is missing, no test entry is made.
     */
    private fun Enrollment.attachmentForOnlineTest(): Attachment? {
        return if (unitEmbedded?.hasOnlineTest == true)
            id?.let { enrollmentId ->
                testStatus?.let { EnrollmentTestStatus.fromString(it) }?.let {
                    Attachment.OnlineTest(enrollmentId, it)
                }
            }
        else
            null
    }

    /**
     * Needs canDownloadCertificate exactly true and a non-null id.
     */
    private fun Enrollment.attachmentForCertificate(): Attachment? {
        return if (canDownloadCertificate == true)
            id?.let(Attachment::Certificate)
        else
            null
    }

    override fun reload() {
        // Does nothing until a load has set an enrollment id; the reload skips the cache by
        // passing false.
        details.enrollmentId?.let { load(it, false) }
    }

    companion object {
        const val MAX_TRUNCATED_VIDEOS = 7

        /**
         * For a code of "KIN101" and a title of "Anatomy" this gives "KIN101 Anatomy". With only a
         * title it gives "Anatomy", and with neither it gives an empty string.
         */
        fun titleWithCode(enrollment: Enrollment): String {
            return listOfNotNull(
                enrollment.unitEmbedded?.code,
                enrollment.unitEmbedded?.title)
                .joinToString(" ")
        }
    }
}
