package com.caltebex.kinesiology.cloudserv

import java.net.URLEncoder

object CloudServ {
    val ROOT_PATH = System.getProperty("cloudserv.root", "https://cloudserv.example/server")

    /**
     * Example: module files, action get, params id=7 gives ROOT_PATH/files?action=get&id=7. Keys
     * are inserted as given; values are URL-encoded, so a "+" or "%" in one reaches the server as
     * itself.
     */
    fun actionPath(module: String, action: String, params: Map<String, String>?): String {
        val extraParams = params
            ?.map { (k, v)-> "$k=${URLEncoder.encode(v, "utf-8")}" }
            ?.joinToString("&")
        // A null params map adds nothing after the action.
        return if (extraParams != null) {
            "$ROOT_PATH/$module?action=$action&$extraParams"
        } else {
            "$ROOT_PATH/$module?action=$action"
        }
    }
}
