package com.obvalin.model

import com.obvalin.appdata.Constants.ActionEvent
import java.io.Serializable

/**
 * One image of a field: imageUrl is the stored value or local path, serverUrl the uploaded copy.
 */
class ImageListItem(var imageUrl: String, var caption: String? = "", var event: ActionEvent = ActionEvent.NONE) : Serializable {
    constructor(imageUrl: String, event: ActionEvent) : this(imageUrl, "", event)

    var serverUrl: String? = null
    var position = 0
}
