package com.obvalin.retrofit2

/**
 * Form fields; each value is sent as its text (a JSONArray as its JSON).
 */
class CommonParams private constructor(val map: HashMap<String, String>) {
    class Builder {
        private val map = HashMap<String, String>()

        fun add(key: String, value: Any?): Builder {
            map[key] = value?.toString() ?: ""
            return this
        }

        fun build() = CommonParams(HashMap(map))
    }
}
