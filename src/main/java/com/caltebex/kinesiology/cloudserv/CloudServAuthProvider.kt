package com.caltebex.kinesiology.cloudserv

/**
 * Interface specifying implmentaion required to provide credentials to authenticate the query to the CloudServ API
 */
interface CloudServAuthProvider {

    /**
     * User's access key
     */
    val accessKey: String?

    /**
     * This method is called when CloudServ API returns LoggedIn success/failure response header
     */
    fun cloudServLoggedInResponseHeader(value: Boolean)
}
