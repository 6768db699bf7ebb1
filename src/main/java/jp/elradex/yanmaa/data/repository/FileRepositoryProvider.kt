/*
 * Builds a new FileRepository on each call, chosen from the shared storageMode and
 * googleDriveClient values, so both must be set before getRepository is called.
 */
package jp.elradex.yanmaa.data.repository

import android.content.Context
import jp.elradex.yanmaa.data.StorageAccessHelper
import jp.elradex.yanmaa.data.drive.GoogleDriveClient

/**
 * ストレージモードに応じたFileRepositoryを提供
 */
object FileRepositoryProvider {
    
    var storageMode: StorageMode = StorageMode.LOCAL
    var googleDriveClient: GoogleDriveClient? = null
    
    fun getRepository(context: Context): FileRepository {
        return when (storageMode) {
            StorageMode.LOCAL -> {
                LocalFileRepository(StorageAccessHelper(context))
            }
            StorageMode.GOOGLE_DRIVE -> {
                // In Drive mode, a null client throws IllegalStateException instead of falling
                // back to local storage.
                val client = googleDriveClient 
                    ?: throw IllegalStateException("Google Drive not authenticated")
                GoogleDriveFileRepository(client)
            }
        }
    }
}
