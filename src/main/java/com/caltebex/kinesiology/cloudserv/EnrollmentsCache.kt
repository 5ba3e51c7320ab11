/*
 * Pairs each load with a save of the same type under a string key; all six methods suspend.
 */
package com.caltebex.kinesiology.cloudserv

/**
 * Keyed storage for Enrollments and Unit attachments.
 */
interface EnrollmentsCache {
    /**
     * A null result lets an implementation report that nothing is stored for the key.
     */
    suspend fun loadUnitAttachments(key: String): List<UnitAttachment>?
    suspend fun saveUnitAttachments(key: String, attachments: List<UnitAttachment>)
    suspend fun loadEnrollment(key: String): Enrollment?
    suspend fun saveEnrollment(key: String, enrollment: Enrollment)
    suspend fun loadEnrollments(key: String): List<Enrollment>?
    suspend fun saveEnrollments(key: String, enrollments: List<Enrollment>)
}
