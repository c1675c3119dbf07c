/*
 * A right's label and its numeric type; Serializable so a list of them can travel as an intent
 * extra.
 */
package com.obvalin.model

import java.io.Serializable

class Rights(val rightText: String, val rightType: Int) : Serializable
