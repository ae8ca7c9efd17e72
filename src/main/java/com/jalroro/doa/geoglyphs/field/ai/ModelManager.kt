/*
 * Manages model files for ModelCatalog entries in a "models" folder under app storage. download
 * streams a file over HTTP into a ".part" file, asks only for the missing byte range when a part
 * already exists, and renames the part once all bytes have arrived; import copies from a content
 * Uri instead. Both report through a single progress StateFlow, which delete resets to null.
 * installed treats a file as present once it exceeds 90% of the catalog size, and import relies on
 * that same check.
 */
package com.jalroro.doa.geoglyphs.field.ai

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Handles on-device model files: query, download (resumable),
 * import from file, and delete. Streams with explicit buffers.
 */
class ModelManager(private val context: Context) {
    /**
     * The folder is created once, at construction, so later writes into it find it in place.
     */
    private val dir = File(context.filesDir, "models").apply { mkdirs() }
    private val http = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    data class Progress(
        val modelId: String,
        val done: Long,
        val total: Long,
        val error: String? = null,
        val finished: Boolean = false,
    )

    private val _progress = MutableStateFlow<Progress?>(null)
    val progress: StateFlow<Progress?> = _progress

    fun file(m: LocalModel) = File(dir, m.file)

    /**
     * For example, a sizeBytes of 1_000_000_000 needs a length above 900_000_000.
     */
    fun installed(m: LocalModel): Boolean = file(m).let { it.exists() && it.length() > m.sizeBytes * 0.9 }

    fun installedModels(): List<LocalModel> = ModelCatalog.models.filter(::installed)

    fun deviceRamGb(): Double {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.totalMem / (1024.0 * 1024.0 * 1024.0)
    }

    /**
     * The 0.6 GB slack lets a device reporting 5.5 GB total accept a model with minRamGb 6.
     */
    fun fits(m: LocalModel): Boolean = deviceRamGb() + 0.6 >= m.minRamGb

    fun freeSpaceBytes(): Long = dir.usableSpace

    /** Streams the model from its URL, resuming if partially downloaded. */
    suspend fun download(m: LocalModel) = withContext(Dispatchers.IO) {
        val target = file(m)
        val part = File(dir, "${m.file}.part")
        try {
            // This requires room for the bytes still missing plus a 200 MB margin. For example, a
            // 2 GB model with a 500 MB part needs about 1.7 GB free.
            if (freeSpaceBytes() < m.sizeBytes - part.length() + 200_000_000L) {
                error("Not enough free space: ${m.sizeBytes / 1e9} GB needed")
            }
            val resumeFrom = part.length()
            // The system property "field.models.url" points downloads at a server on this machine
            // (runs and tests): it replaces everything before the file name.
            val url = System.getProperty("field.models.url")?.let { it.trimEnd('/') + "/" + m.url.substringAfterLast('/') } ?: m.url
            val request = Request.Builder().url(url).apply {
                if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
            }.build()
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Download failed (${response.code})")
                // A 206 means the server honoured the Range header. Any other success code starts
                // over and overwrites the part file.
                val append = response.code == 206
                val body = response.body!!
                // On a 206, contentLength counts only the remaining bytes, so resumeFrom is added
                // back. An unknown length falls back to the catalog size.
                val remote = body.contentLength().takeIf { it > 0 }?.let { it + if (append) resumeFrom else 0 }
                    ?: m.sizeBytes
                var done = if (append) resumeFrom else 0L
                var lastReport = 0L
                java.io.FileOutputStream(part, append).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(256 * 1024)
                        // Cancellation ends the loop but keeps the part file, so a later call can
                        // resume.
                        while (isActive) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            done += read
                            if (done - lastReport > 4_000_000L) {   // publish every ~4 MB
                                lastReport = done
                                _progress.value = Progress(m.id, done, remote)
                            }
                        }
                    }
                }
                // A short stream leaves the part file in place, so the next download call
                // continues from it.
                if (done < remote) error("Download interrupted. Tap download again to continue.")
            }
            part.renameTo(target)
            _progress.value = Progress(m.id, target.length(), target.length(), finished = true)
        } catch (e: Exception) {
            // The reported done value is the current part length, so the UI keeps showing partial
            // progress after a failure.
            _progress.value = Progress(m.id, part.length(), m.sizeBytes, error = e.message ?: "Download failed")
        }
    }

    /** Copies the file at [uri] into the models folder. */
    suspend fun import(m: LocalModel, uri: Uri) = withContext(Dispatchers.IO) {
        try {
            val target = file(m)
            context.contentResolver.openInputStream(uri)!!.use { input ->
                target.outputStream().use { out -> input.copyTo(out, bufferSize = 1 shl 20) }
            }
            // Because the size check is the only check, an undersized copy is removed rather than
            // kept as a broken model.
            if (!installed(m)) {
                target.delete()
                error("That file does not look like ${m.file}")
            }
            _progress.value = Progress(m.id, target.length(), target.length(), finished = true)
        } catch (e: Exception) {
            _progress.value = Progress(m.id, 0, m.sizeBytes, error = e.message ?: "Import failed")
        }
    }

    /**
     * Both the finished file and the partial file are removed, so the next download starts from
     * byte zero.
     */
    fun delete(m: LocalModel) {
        file(m).delete()
        File(dir, "${m.file}.part").delete()
        _progress.value = null
    }
}
