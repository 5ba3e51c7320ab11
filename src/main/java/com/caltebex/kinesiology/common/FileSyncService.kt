package com.caltebex.kinesiology.common

import java.io.File

/**
 * Abstraction over remote file storage.
 */
interface FileSyncService {

  /**
   * Synchronizes the remote item named [itemName] into [file].
   */
  suspend fun syncFile(itemName: String, file: File)

  /**
   * Checks whether a remote file exists for the given item name.
   */
  fun remoteFileExists(itemName: String): Boolean
}
