/*
 * Holds the details of an existing session as an immutable value. Several flags are plain Int
 * fields, while the stream key, course list and both assignees may be null.
 */
package co.valmera.app.data.model.antmedia.getExistingSession

import co.valmera.app.data.model.liveClasses.AssigneeData
import co.valmera.app.data.model.liveClasses.Course

/**
 * This class has no serialization annotations, so when Gson reads it inside the response model,
 * each property name must match its JSON key exactly.
 */
data class ExistingData(
    val batchCode: String,
    val durationAllotted: String,
    val durationLeft: String,
    val entityId: Int,
    val expectedDuration: Long,
    val expectedStudents: Int,
    val isSchedule: Int,
    val isWeb: Int,
    val maxStudents: Int,
    val percentage: Double,
    val scheduleTime: Long,
    val showVideoOnWeb: Int,
    val title: String,
    val tutorUserId: Int,
    val type: Int,
    val streamKey : String?,
    val isTextAnimationEnabled :Int,
    val isLocalLogEnabled: Int,
    val courses: ArrayList<Course>? = null,
    val defaultAssignee: AssigneeData? = null,
    val currentUser: AssigneeData? = null
)
