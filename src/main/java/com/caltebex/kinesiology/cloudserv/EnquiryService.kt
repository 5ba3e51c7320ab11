/*
 * Suspending submission of an Enquiry, returning its validation outcome wrapped in a Result.
 */
package com.caltebex.kinesiology.cloudserv

interface EnquiryService {

    suspend fun addEnquiry(enquiry: Enquiry): Result<ValidationResult<ValidationResultMessage>>
}
