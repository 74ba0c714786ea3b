// Stand-in for Firebase Storage (not served here): objects are kept in memory by path and their download
// URLs are served by StandInServer on 127.0.0.1. Only the members the app calls.
package com.google.firebase.storage

import android.app.Application
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.FirebaseException
import java.io.File

val Firebase.storage: FirebaseStorage get() = FirebaseStorage.getInstance()

class FirebaseStorage private constructor() {
    val reference: StorageReference get() = StorageReference("")

    /** Maps a download URL handed out by this stand-in back to its reference. */
    fun getReferenceFromUrl(url: String): StorageReference =
        StorageReference(StandInServer.pathOf(url) ?: throw IllegalArgumentException("Not a download URL of this stand-in: $url"))

    companion object {
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance(): FirebaseStorage = instance
    }
}

class StorageException(message: String, val errorCode: Int) : FirebaseException(message) {
    companion object { const val ERROR_OBJECT_NOT_FOUND = -13010 }
}

class StorageReference internal constructor(rawPath: String) {
    private val key = rawPath.split('/').filter { it.isNotEmpty() }.joinToString("/")
    val path: String get() = "/$key"
    val name: String get() = key.substringAfterLast('/')

    fun child(pathString: String) = StorageReference("$key/$pathString")

    fun putBytes(bytes: ByteArray): UploadTask = upload { bytes.copyOf() }

    /** Reads file:// URIs from disk and any other URI through the application's ContentResolver. */
    fun putFile(uri: Uri): UploadTask = upload {
        if (uri.scheme == "file") File(requireNotNull(uri.path)).readBytes()
        else application().contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Cannot open $uri")
    }

    val downloadUrl: Task<Uri> get() =
        if (StandInServer.objects.containsKey(key)) Tasks.forResult(Uri.parse(StandInServer.urlOf(key))) else Tasks.forException(notFound())

    fun delete(): Task<Void> = if (StandInServer.objects.remove(key) != null) Tasks.forResult(null) else Tasks.forException(notFound())

    override fun toString() = "gs://stand-in/$key"

    private fun notFound() = StorageException("Object does not exist at location: $path", StorageException.ERROR_OBJECT_NOT_FOUND)

    /**
     * Keeps the bytes in memory and returns an upload that has already finished, while Firebase
     * Storage uploads in the background.
     */
    private fun upload(read: () -> ByteArray): UploadTask = try {
        require(key.isNotEmpty()) { "Cannot upload to the root reference" }
        val bytes = read()
        StandInServer.objects[key] = bytes
        UploadTask(Tasks.forResult(UploadTask.TaskSnapshot(bytes.size.toLong(), bytes.size.toLong())))
    } catch (e: Exception) {
        UploadTask(Tasks.forException(e as? StorageException ?: StorageException("Upload failed: ${e.message}", -13000)))
    }

    private fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
