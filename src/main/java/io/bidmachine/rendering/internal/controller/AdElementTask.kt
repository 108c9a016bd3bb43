/*
 * Runs an ad element's execute call as a cancelable task, logging any failure instead of letting
 * it leave runTask.
 */
package io.bidmachine.rendering.internal.controller

import io.bidmachine.rendering.internal.AdElement
import io.bidmachine.rendering.internal.ExceptionLogger
import io.bidmachine.rendering.utils.taskmanager.CancelableTask

class AdElementTask(private val adElement: AdElement) : CancelableTask() {
    override fun runTask() {
        try {
            adElement.execute()
        } catch (t: Throwable) {
            ExceptionLogger.log(t)
        }
    }
}
