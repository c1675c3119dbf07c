/*
 * Base for fragments; lifecycleActivity is the host activity, null while detached.
 */
package com.obvalin.structure

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

open class BaseFragmentX : Fragment() {
    val lifecycleActivity: FragmentActivity? get() = activity
}
