// Part of the Firebase Storage stand-in: an upload that is already finished, a Task delegating to a
// completed Task, whose progress listeners hear one snapshot with everything transferred.
package com.google.firebase.storage

import android.app.Activity
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

fun interface OnProgressListener<T> { fun onProgress(snapshot: T) }

/**
 * The wrapped task is already finished when this is built, unlike Firebase's UploadTask, which is
 * still running while listeners are added and can be paused or cancelled.
 */
class UploadTask internal constructor(private val done: Task<TaskSnapshot>) : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    /** Called at once with the final snapshot (bytesTransferred == totalByteCount); never for a failed upload. */
    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>): UploadTask = apply {
        if (done.isSuccessful) listener.onProgress(done.result)
    }

    override fun isComplete() = done.isComplete
    override fun isSuccessful() = done.isSuccessful
    override fun isCanceled() = done.isCanceled
    override fun getResult(): TaskSnapshot = done.result
    override fun <X : Throwable> getResult(type: Class<X>): TaskSnapshot = done.getResult(type)
    override fun getException(): Exception? = done.exception
    override fun addOnSuccessListener(l: OnSuccessListener<in TaskSnapshot>) = apply { done.addOnSuccessListener(l) }
    override fun addOnSuccessListener(a: Activity, l: OnSuccessListener<in TaskSnapshot>) = apply { done.addOnSuccessListener(a, l) }
    override fun addOnSuccessListener(e: Executor, l: OnSuccessListener<in TaskSnapshot>) = apply { done.addOnSuccessListener(e, l) }
    override fun addOnFailureListener(l: OnFailureListener) = apply { done.addOnFailureListener(l) }
    override fun addOnFailureListener(a: Activity, l: OnFailureListener) = apply { done.addOnFailureListener(a, l) }
    override fun addOnFailureListener(e: Executor, l: OnFailureListener) = apply { done.addOnFailureListener(e, l) }
    override fun addOnCompleteListener(l: OnCompleteListener<TaskSnapshot>) = apply { done.addOnCompleteListener(l) }
    override fun addOnCompleteListener(a: Activity, l: OnCompleteListener<TaskSnapshot>) = apply { done.addOnCompleteListener(a, l) }
    override fun addOnCompleteListener(e: Executor, l: OnCompleteListener<TaskSnapshot>) = apply { done.addOnCompleteListener(e, l) }
    override fun addOnCanceledListener(l: OnCanceledListener) = apply { done.addOnCanceledListener(l) }
    override fun addOnCanceledListener(a: Activity, l: OnCanceledListener) = apply { done.addOnCanceledListener(a, l) }
    override fun addOnCanceledListener(e: Executor, l: OnCanceledListener) = apply { done.addOnCanceledListener(e, l) }
    override fun <R> continueWith(c: Continuation<TaskSnapshot, R>) = done.continueWith(c)
    override fun <R> continueWith(e: Executor, c: Continuation<TaskSnapshot, R>) = done.continueWith(e, c)
    override fun <R> continueWithTask(c: Continuation<TaskSnapshot, Task<R>>) = done.continueWithTask(c)
    override fun <R> continueWithTask(e: Executor, c: Continuation<TaskSnapshot, Task<R>>) = done.continueWithTask(e, c)
    override fun <R> onSuccessTask(c: SuccessContinuation<TaskSnapshot, R>) = done.onSuccessTask(c)
    override fun <R> onSuccessTask(e: Executor, c: SuccessContinuation<TaskSnapshot, R>) = done.onSuccessTask(e, c)
}
