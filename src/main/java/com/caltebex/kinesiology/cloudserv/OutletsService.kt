package com.caltebex.kinesiology.cloudserv

/**
 * The specification of requests and responses to access the outlets service.
 */
interface OutletsService {
    /**
     * Obtains list of the outlets.
     *
     * @param categories categories to filter the list of the outlets by
     * @param page the page of results to fetch
     * @return filtered list of the outlets
     */
    suspend fun listOutlets(categories: List<String>, page: ListResultPage = ListResultPage.All()): Result<ListResult<Outlet>>

    /**
     * Obtains the description of the particular outlet.
     *
     * @param id identifier of the outlet to describe
     * @return description of the outlet.
     */
    suspend fun viewOutlet(id: Long): Result<Outlet>

}
