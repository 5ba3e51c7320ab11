/*
 * Declares a suspending fetch of a named option list, returning a Result.
 */
package com.caltebex.kinesiology.cloudserv

interface OptionService {
    suspend fun listOptions(listName: String, page: ListResultPage = ListResultPage.All()): Result<ListResult<Option>>
}
