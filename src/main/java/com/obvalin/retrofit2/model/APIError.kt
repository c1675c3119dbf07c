/*
 * Holds the text of a failed call, which ResponseResolver hands to failure().
 */
package com.obvalin.retrofit2.model

class APIError<T>(val message: String)
