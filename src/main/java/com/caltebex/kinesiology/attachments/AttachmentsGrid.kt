/*
 * Lays out a list of attachments as rows of fixed-size cards and turns taps into navigation,
 * external intents or view-model calls. AttachmentsGrid reads the view model's items and works out
 * the column count from the screen width. It then picks a CardFor* helper for each attachment
 * subtype, and every helper ends in AttachmentCard. The view model supplies the per-item loading
 * and annotated flags and the thumbnails. Documents and certificates share one activity launcher
 * whose results go back to the view model, and viewModel.load runs from an effect started after
 * the first composition.
 */
package com.caltebex.kinesiology.attachments

import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.caltebex.kinesiology.app.theme.BrandColors
import com.caltebex.kinesiology.app.theme.BrandIcons
import com.caltebex.kinesiology.app.theme.defaultPadding
import com.caltebex.kinesiology.app.theme.defaultPaddingDp
import com.caltebex.kinesiology.cloudserv.CloudServAttachmentModel
import com.caltebex.kinesiology.cloudserv.EnrollmentStatus
import com.caltebex.kinesiology.cloudserv.EnrollmentTestStatus
import com.caltebex.kinesiology.explore.navigateToArticleScreen
import com.caltebex.kinesiology.study.navigateToOnlineTestScreen
import com.caltebex.kinesiology.video.navigateToVideosScreen
import com.caltebex.kinesiology.video.routeForPresentingVideo
import com.caltebex.kinesiology.weblinks.navigateToWebLinksScreen
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Base card dimension in dp: the long side of each card image is this value, the short side is 75%
 * of it (120 gives 90), and captions are drawn this wide.
 */
private const val ATTACHMENT_CARD_SIZE = 120

/** Displays attachments. Sets the [attachments] to [viewModel] initially and then reactively listens to its [AttachmentsGridViewModel.items]. */
@Composable
fun AttachmentsGrid(navController: NavController, attachments: List<Attachment>, viewModel: AttachmentsGridViewModel) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Compute how many cards fit on a row.
        val maxColumns = calculateMaxColumns()
        // Observe attachments from viewModel.
        val items = viewModel.items
        // Create grid of rows.
        val rows = ceil(items.size.toDouble() / maxColumns).toInt()
        // Set up intent launcher.
        val context = LocalContext.current
        // The launcher is remembered across recompositions and shared by document and certificate
        // cards; each ActivityResult it receives is passed unchanged to
        // viewModel.documentIntentFinished.
        val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            viewModel.documentIntentFinished(it)
        }
        // The row count is rounded up from items.size / maxColumns: 7 items with 3 columns give 3
        // rows, and the last row holds one card.
        for (rowIndex in 0 until rows) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (columnIndex in 0 until maxColumns) {
                    // Slots are filled in row-major order, so with 3 columns, row 1 column 2 is
                    // item 5; slots past the end of items in the last row are skipped, leaving
                    // that row shorter and start-aligned.
                    val attachmentIndex = rowIndex * maxColumns + columnIndex
                    if (attachmentIndex < items.size) {
                        // The spacer goes only before the second and later cards of a row, so it
                        // separates cards without indenting the first one.
                        if (columnIndex > 0) {
                            Spacer(modifier = Modifier.width(defaultPaddingDp))
                        }
                        val item = items[attachmentIndex]
                        when (val attachment = item.attachment) {
                            is Attachment.CollegeMark -> {
                                when (attachment.status) {
                                    // An NYC mark gets a card only when percent is non-null,
                                    // because its caption shows the percentage.
                                    EnrollmentStatus.NYC -> if (attachment.percent != null) {
                                        CardForCollegeMark(attachment.status, attachment.percent, onClick = {
                                            // No action.
                                        })
                                    }
                                    EnrollmentStatus.COMPETENT, EnrollmentStatus.RPL -> {
                                        // Percent may be null here; these captions do not use it.
                                        CardForCollegeMark(attachment.status, attachment.percent, onClick = {
                                            // No action.
                                        })
                                    }
                                }
                            }
                            is Attachment.OnlineTest -> {
                                // Every online test gets a card, but a tap navigates only for
                                // PASS, FAIL_REDO, FAIL_PENDING and READY; taps on other statuses
                                // do nothing.
                                CardForOnlineTest(attachment.testStatus, onClick = {
                                    if (attachment.testStatus == EnrollmentTestStatus.PASS || attachment.testStatus == EnrollmentTestStatus.FAIL_REDO
                                        || attachment.testStatus == EnrollmentTestStatus.FAIL_PENDING || attachment.testStatus == EnrollmentTestStatus.READY) {
                                        navController.navigateToOnlineTestScreen(attachment.enrollmentId, attachment.testStatus)
                                    }
                                })
                            }
                            is Attachment.Document -> {
                                // A restricted document is still drawn, with its thumbnail
                                // replaced by the restricted icon. A tap on it sends the
                                // restriction message to viewModel.onError, if set, instead of
                                // building an intent.
                                CardForDocument(attachment.model, viewModel.bitmapForDocument(context, item), item.loading, item.annotated,
                                    attachment.restrictionMessage != null, attachment.altTitle, onClick = {
                                        // Check if document is restricted.
                                        val restrictionMessage = attachment.restrictionMessage
                                        if (restrictionMessage == null) {
                                            // The view model hands back the prepared Intent
                                            // through this callback, and launching it through
                                            // documentLauncher routes the result to
                                            // documentIntentFinished.
                                            viewModel.prepareDocumentIntent(item, context) {
                                                documentLauncher.launch(it)
                                            }
                                        }
                                        else {
                                            viewModel.onError?.invoke(restrictionMessage)
                                        }
                                    })
                            }
                            is Attachment.Link -> {
                                // Opens the link's URI with ACTION_VIEW from the nav controller's
                                // context, with no launch options.
                                CardForLink(attachment.name, onClick = {
                                    val intent = Intent(Intent.ACTION_VIEW, attachment.url)
                                    ContextCompat.startActivity(navController.context, intent, null)
                                })
                            }
                            is Attachment.Article -> {
                                CardForArticle(attachment.name, onClick = {
                                    navController.navigateToArticleScreen(attachment.key)
                                })
                            }
                            is Attachment.Video -> {
                                // When routeForPresentingVideo returns null for the URL, the tap
                                // is ignored.
                                CardForVideo(attachment.name, viewModel.bitmapForVideo(context, item), onClick = {
                                    routeForPresentingVideo(attachment.url.toString())?.let { route ->
                                        navController.navigate(route)
                                    }
                                })
                            }
                            is Attachment.WebLinks -> {
                                CardForWebLinks(onClick = {
                                    navController.navigateToWebLinksScreen()
                                })
                            }
                            is Attachment.MoreVideos -> {
                                CardForMoreVideos(onClick = {
                                    navController.navigateToVideosScreen()
                                })
                            }
                            is Attachment.Certificate -> {
                                // Certificates use the same launcher path as documents but have no
                                // restriction check.
                                CardForCertificate(viewModel.bitmapForCertificate(context, item), item.loading, item.annotated, onClick = {
                                    viewModel.prepareCertificateIntent(item, context) {
                                        documentLauncher.launch(it)
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
    }
    // Load attachment data.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the grid enters composition; a later change to
        // the attachments argument does not reload while the grid stays composed.
        viewModel.load(attachments)
    }
}

/**
 * Reads LocalConfiguration, so the column count is recomputed when the configuration changes, for
 * example on rotation.
 */
@Composable
private fun calculateMaxColumns(): Int {
    return LocalConfiguration.current.screenWidthDp.let {
        // Each column takes a card plus one gap, and the result is clamped to 3..6. If
        // defaultPaddingDp were 8, a 411 dp screen would give 411 / 128 = 3 columns, and a 900 dp
        // screen would give 7, cut to 6. Three columns are used even when they do not fit the
        // width.
        min(max(it / (ATTACHMENT_CARD_SIZE + defaultPaddingDp.value.toInt()), 3), 6)
    }
}

@Composable
private fun CardForArticle(name: String, onClick: () -> Unit) {
    AttachmentCard(title = name, vector = BrandIcons.ARTICLE, onClick = onClick)
}

@Composable
private fun CardForDocument(model: CloudServAttachmentModel, bitmap: Bitmap?, loading: Boolean, annotated: Boolean, restricted: Boolean, altTitle: String?, onClick: () -> Unit) {
    // fileSize is treated as bytes and shown in units of 1048576 with two decimals, in the default
    // locale's number format. For example, 3145728 with revision 4 gives "3.00Mb, Rev 4". If both
    // are null, the list is empty, takeIf yields null and no caption line is drawn.
    val caption = listOfNotNull(
        model.fileSize?.let { "%.2fMb".format(Locale.getDefault(), it / 1048576.0) },
        model.revision?.let { "Rev $it" },
    )
            .takeIf { it.isNotEmpty() }
            ?.joinToString(separator = ", ")
    // altTitle, when present, replaces the model name. A restricted document drops its bitmap so
    // that the RESTRICTED vector is shown instead.
    AttachmentCard(
        title = altTitle ?: model.name,
        caption = caption,
        bitmap = if (restricted) null else bitmap,
        vector = if (restricted) BrandIcons.RESTRICTED else BrandIcons.DOWNLOAD,
        loading = loading,
        annotated = annotated,
        onClick = onClick
    )
}

@Composable
private fun CardForCertificate(bitmap: Bitmap?, loading: Boolean, annotated: Boolean, onClick: () -> Unit) {
    // The title is fixed and there is no caption, so the card shows only the thumbnail or the
    // download icon.
    AttachmentCard(
        title = "Certificate",
        bitmap = bitmap,
        vector = BrandIcons.DOWNLOAD,
        loading = loading,
        annotated = annotated,
        onClick = onClick,
    )
}

@Composable
private fun CardForLink(title: String, onClick: () -> Unit) {
    AttachmentCard(title = title, vector = BrandIcons.CLOUD, onClick = onClick)
}

@Composable
private fun CardForCollegeMark(status: EnrollmentStatus, percent: Int?, onClick: () -> Unit) {
    // The when is used as an expression over an enum with no else branch, so it must name every
    // EnrollmentStatus entry; adding an entry requires a caption here. A null NYC percent would
    // read "0%", and 65 reads "65%".
    AttachmentCard(title = "College Mark", caption = status.let {
        when (it) {
            EnrollmentStatus.COMPETENT -> "Competent"
            EnrollmentStatus.NYC -> "${percent?:0}%"
            EnrollmentStatus.RPL -> "RPL"
        }
    }, vector = BrandIcons.COLLEGE_MARK, onClick = {
        onClick()
    })
}

@Composable
private fun CardForOnlineTest(status: EnrollmentTestStatus, onClick: () -> Unit) {
    // This expression also has to cover every EnrollmentTestStatus entry; both failure states
    // share the caption "Not achieved".
    AttachmentCard(title = "Online Test", caption = status.let {
        when (it) {
            EnrollmentTestStatus.PASS -> "Passed"
            EnrollmentTestStatus.PENDING -> "Pending"
            EnrollmentTestStatus.NOT_REQ -> "Not Required"
            EnrollmentTestStatus.NOT_REQ_RPL -> "Not Required RPL"
            EnrollmentTestStatus.FAIL_PENDING, EnrollmentTestStatus.FAIL_REDO -> "Not achieved"
            EnrollmentTestStatus.READY -> "Ready"
        }
    }, vector = BrandIcons.ONLINE_TEST, onClick = onClick)
}

@Composable
private fun CardForVideo(title: String, bitmap: Bitmap?, onClick: () -> Unit) {
    // Video thumbnails use the landscape shape, 120 wide by 90 high.
    AttachmentCard(title = title, bitmap = bitmap, vector = BrandIcons.VIDEO, landscapeImage = true, onClick = onClick)
}

@Composable
private fun CardForWebLinks(onClick: () -> Unit) {
    // These cards pass no bitmap, so they always show their tinted vector in a landscape card.
    AttachmentCard(title = "Web Links", vector = BrandIcons.CLOUD, landscapeImage = true, onClick = onClick)
}

@Composable
private fun CardForMoreVideos(onClick: () -> Unit) {
    AttachmentCard(title = "More", vector = BrandIcons.VIDEO, landscapeImage = true, onClick = onClick)
}

@Composable
private fun AttachmentCard(
    title: String? = null,
    caption: String? = null,
    bitmap: Bitmap? = null,
    vector: ImageVector?,
    loading: Boolean = false,
    annotated: Boolean = false,
    landscapeImage: Boolean = false,
    onClick: () -> Unit) {
    // Portrait cards are 90 wide by 120 high, and landscape cards swap that to 120 by 90; 120 *
    // 0.75 is exactly 90, so toInt loses nothing.
    val imageWidth = if (landscapeImage) ATTACHMENT_CARD_SIZE else (ATTACHMENT_CARD_SIZE * 0.75).toInt()
    val imageHeight = if (landscapeImage) (ATTACHMENT_CARD_SIZE * 0.75).toInt() else ATTACHMENT_CARD_SIZE
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The outer box centres the progress spinner over the card. The inner TopEnd box pins the
        // annotation icon to the card's top-right corner.
        Box(contentAlignment = Alignment.Center) {
            Box(contentAlignment = Alignment.TopEnd) {
                // Padding comes before size, so the 4 dp margin lies outside the card: a portrait
                // card takes 98 by 128 dp, and only the inner area is clickable.
                Card(modifier = Modifier
                    .padding(4.dp)
                    .size(imageWidth.dp, imageHeight.dp)
                    .clickable(onClick = onClick),
                    backgroundColor = Color.White,
                    elevation = 8.dp
                ) {
                    if (bitmap != null) {
                        // Coil's async painter draws the bitmap the view model supplies; the title
                        // doubles as the accessibility description.
                        Image(rememberAsyncImagePainter(bitmap), contentDescription = title)
                    }
                    else {
                        // With no bitmap, the vector is drawn inset by defaultPadding and tinted
                        // with the placeholder colour. DOWNLOAD is used if the vector is null.
                        Image(imageVector = vector ?: BrandIcons.DOWNLOAD, contentDescription = title, modifier = Modifier.padding(defaultPadding), colorFilter = ColorFilter.tint(BrandColors.Placeholder))
                    }
                }
                // The annotation badge is drawn after the card, so it sits on top of it.
                if (annotated) {
                    Image(imageVector = Icons.Outlined.Edit, contentDescription = "Annotated", colorFilter = ColorFilter.tint(Color.Blue))
                }
            }
            if (loading) {
                CircularProgressIndicator()
            }
        }
        // The title is kept to the image width so long names wrap under the card; "?" is shown
        // when no title is given.
        Text(modifier = Modifier.width(imageWidth.dp), text = title ?: "?", textAlign = TextAlign.Center, style = MaterialTheme.typography.caption)
        caption?.let {
            // The caption is always 120 dp wide, so under a 90 dp portrait card it can be wider
            // than the title above it.
            Text(modifier = Modifier.width(ATTACHMENT_CARD_SIZE.dp), text = caption, color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.caption)
        }
    }
}
