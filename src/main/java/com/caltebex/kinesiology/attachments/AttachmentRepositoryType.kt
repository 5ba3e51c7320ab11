/*
 * Names the three repository kinds passed to the attachments grid factory.
 */
package com.caltebex.kinesiology.attachments

enum class AttachmentRepositoryType {
    UNIT,
    FINGERMODE,
    PRODUCT
}
