package ng.facededup.live

import android.os.Build
import android.os.Debug
import org.json.JSONObject
import java.io.File

/** Device integrity signals: root traces, test-signed build, emulator and an attached debugger. */
internal object IntegrityScanner {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su",
    )

    fun scan(): JSONObject = JSONObject().apply {
        put("root_suspected", suPaths.any { File(it).exists() })
        put("test_keys", Build.TAGS?.contains("test-keys") == true)
        put("emulator_suspected", Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE in setOf("goldfish", "ranchu") || Build.PRODUCT.contains("sdk"))
        put("debugger_attached", Debug.isDebuggerConnected())
    }
}
