// Part of the documents provider stand-in (LocalDocumentsProvider): a Robolectric shadow of the platform's
// DocumentsProvider. DocumentFile asks with the pre-O query form, which the platform's final overload refuses;
// as on a device, it is answered through the Bundle form. Registered in src/test/resources/robolectric.properties.
package jp.elradex.yanmaa.stubs

import android.database.Cursor
import android.net.Uri
import android.os.CancellationSignal
import android.provider.DocumentsProvider
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var provider: DocumentsProvider

    @Implementation
    fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null, null)

    @Implementation
    fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?,
        cancellationSignal: CancellationSignal?
    ): Cursor? = provider.query(uri, projection, null, cancellationSignal)
}
