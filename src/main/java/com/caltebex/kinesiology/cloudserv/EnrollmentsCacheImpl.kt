/*
 * Stores and reads enrollments, enrollment lists and unit attachment lists by string key under the
 * given root, with each method handing off to the generic loadObject or saveObject inherited from
 * ObjectCacheImpl.
 */
package com.caltebex.kinesiology.cloudserv

import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File

class EnrollmentsCacheImpl(root: File) : EnrollmentsCache, ObjectCacheImpl(root) {

    override suspend fun loadEnrollment(key: String): Enrollment? = loadObject<Enrollment>(key)

    /**
     * The type argument given to loadObject sets the type the stored value is read as, and it
     * matches the type the paired save method writes.
     */
    override suspend fun loadEnrollments(key: String): List<Enrollment>? = loadObject<List<Enrollment>>(key)

    override suspend fun loadUnitAttachments(key: String): List<UnitAttachment>? = loadObject<List<UnitAttachment>>(key)

    override suspend fun saveEnrollments(key: String, enrollments: List<Enrollment>) = saveObject(key, enrollments)

    override suspend fun saveEnrollment(key: String, enrollment: Enrollment) = saveObject(key, enrollment)

    override suspend fun saveUnitAttachments(key: String, attachments: List<UnitAttachment>) = saveObject(key, attachments)

}
