package com.obvalin.appdata

/**
 * Status codes that the API server puts in a response body.
 */
enum class ApiResponseFlags(val code: Int) {
    ACTION_COMPLETE(200),
    ACTION_COMPLETED(201),
    UPDATE_ASSIGNED_CUSTOM_FIELD(202),
    TASK_ALREADY_COMPLETED(409),
    MANDATORY_FIELDS_MISSING(422),
    UNVEIL_IMAGE_MANDATORY(423)
}
