/*
 * Gives role names to Material icon vectors, mostly from the outlined set, so screens pick icons
 * through one object. Each property is a plain reference to an icon from
 * androidx.compose.material.icons. There is no state and no call order to follow. Changing the
 * icon behind a name here changes it wherever that name is used.
 */
package com.caltebex.kinesiology.app.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.DeveloperBoard
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.FrontHand
import androidx.compose.material.icons.outlined.Help
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.VideoFile
import androidx.compose.material.icons.outlined.WorkspacePremium

/**
 * Silences the naming inspection, which would otherwise flag these upper-case val names.
 */
@Suppress("PropertyName")
object BrandIcons {
    /**
     * Each value is an ImageVector that can be passed straight to an Icon composable.
     */
    val ACCOUNT = Icons.Outlined.AccountCircle
    val ARTICLE = Icons.Outlined.Article
    val CLOUD = Icons.Outlined.Cloud
    val COLLEGE_MARK = Icons.Outlined.WorkspacePremium
    /**
     * CIRCLE and CIRCLE_CHECKED form a pair: the same outlined circle, empty and with a check
     * mark.
     */
    val CIRCLE = Icons.Outlined.Circle
    val CIRCLE_CHECKED = Icons.Outlined.CheckCircle
    /**
     * CROSS maps to the Clear icon, not to a separate cross glyph.
     */
    val CROSS = Icons.Outlined.Clear
    val DOWNLOAD = Icons.Outlined.Download
    val EDIT = Icons.Outlined.Edit
    val EMAIL = Icons.Outlined.Email
    /**
     * FAVORITE_OUTLINED and FAVORITE_FILLED give an outline star and a solid star of the same
     * shape.
     */
    val FAVORITE_OUTLINED = Icons.Outlined.StarOutline
    /**
     * This is the only entry taken from Icons.Filled rather than Icons.Outlined.
     */
    val FAVORITE_FILLED = Icons.Filled.Star
    val FINGER_MODE = Icons.Outlined.FrontHand
    val HELP = Icons.Outlined.Help
    val HOME = Icons.Outlined.Home
    val MAP = Icons.Outlined.Map
    val ONLINE_TEST = Icons.Outlined.Book
    val PASSWORD = Icons.Outlined.Password
    val PHONE = Icons.Outlined.Phone
    val PROFILE = Icons.Outlined.Person
    val PURCHASE = Icons.Outlined.ShoppingBag
    val RESTRICTED = Icons.Outlined.Block
    val STORAGE = Icons.Outlined.Save
    val STUDY = Icons.Outlined.MenuBook
    val TRAINING = Icons.Outlined.AccountBalance
    val DEVELOPER = Icons.Outlined.DeveloperBoard
    val VIDEO = Icons.Outlined.VideoFile
}
