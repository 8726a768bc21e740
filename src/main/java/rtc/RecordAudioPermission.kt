/*
 * Tells whether the context currently holds the RECORD_AUDIO runtime permission.
 */
package rtc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object RecordAudioPermission {
    fun isGranted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
}
