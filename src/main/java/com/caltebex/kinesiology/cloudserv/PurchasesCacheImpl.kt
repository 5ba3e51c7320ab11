/*
 * Saves and loads purchase lists and product attachment lists under string keys by handing them to
 * the inherited ObjectCacheImpl, which is rooted at the given directory. Each override passes its
 * arguments straight to saveObject or loadObject.
 */
package com.caltebex.kinesiology.cloudserv

import com.caltebex.kinesiology.common.ObjectCacheImpl
import java.io.File

class PurchasesCacheImpl(root : File) : PurchasesCache, ObjectCacheImpl(root) {

    // saveObject / loadObject already switch to Dispatchers.IO
    override suspend fun savePurchases(key : String, value : List<Purchase>) {
        saveObject(key, value)
    }

    override suspend fun loadPurchases(key : String) : List<Purchase>? {
        // The type that loadObject loads is taken from the declared return type, and its nullable
        // result is returned unchanged.
        return loadObject(key)
    }

    override suspend fun saveProductAttachments(key: String, value: List<ProductAttachment>) {
        saveObject(key, value)
    }

    override suspend fun loadProductAttachments(key: String): List<ProductAttachment>? {
        return loadObject(key)
    }



}
