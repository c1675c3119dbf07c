/*
 * Collects fields for a JSON body; a null value becomes an empty string, and build copies the map
 * so later adds leave it unchanged.
 */
package com.obvalin.retrofit2

/**
 * A JSON body; lists stay JSON arrays.
 */
class CommonParamJson private constructor(val map: HashMap<String, Any>) {
    class Builder {
        private val map = HashMap<String, Any>()

        fun add(key: String, value: Any?): Builder {
            map[key] = value ?: ""
            return this
        }

        fun build() = CommonParamJson(HashMap(map))
    }
}
