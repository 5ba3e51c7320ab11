/*
 * Application class that exposes the app's cache and files directories through static properties
 * and builds Coil's image loader. Code must not read cacheDir or filesDir before onCreate runs,
 * because lateinit throws until they are assigned.
 */
package com.caltebex.kinesiology.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.caltebex.kinesiology.common.LocalFolder
import java.io.File

    open class KinesiologyApp : Application(), ImageLoaderFactory {
        override fun onCreate() {
            super.onCreate()
            Companion.cacheDir = applicationContext.cacheDir
            Companion.filesDir = applicationContext.filesDir
        }

        /**
         * The memory cache may use a quarter of available memory. The disk cache uses the offline
         * folder, capped at 2% of disk space.
         */
        override fun newImageLoader() =
            ImageLoader.Builder(this)
                .crossfade(true)
                .memoryCache {
                    MemoryCache.Builder(this)
                        .maxSizePercent(0.25)
                        .build()
                }
                .diskCache {
                    DiskCache.Builder()
                        .directory(LocalFolder.OFFLINE.file)
                        .maxSizePercent(0.02)
                        .build()
                }
                .build()

        companion object {
            lateinit var cacheDir: File
                private set
            lateinit var filesDir: File
                private set
        }
    }
