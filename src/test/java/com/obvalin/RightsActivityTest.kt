/*
 * A Robolectric test that RightsActivity lists the Rights passed in the "rights" extra in order.
 * It hides the divider only on the first row. Tapping a row finishes the activity with RESULT_OK
 * and that row's type in "right_type".
 */
package com.obvalin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.activities.RightsActivity
import com.obvalin.model.Rights
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RightsActivityTest {
    @Test
    fun listsRightsAndReturnsTheTappedRightsType() {
        // Types 7, 3 and 9 are all different, so the returned value shows which row was tapped.
        val rights = arrayListOf(Rights("View", 7), Rights("Edit", 3), Rights("Move", 9))
        val activity = Robolectric.buildActivity(RightsActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), RightsActivity::class.java).putExtra("rights", rights)).setup().get()
        // The RecyclerView is taken as the content view's first child.
        val list = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView
        val rows = (0 until 3).map { list.layoutManager!!.findViewByPosition(it)!! }
        assertEquals(listOf("View", "Edit", "Move"), rows.map { it.findViewById<TextView>(R.id.tv_right).text.toString() })
        // Only the first row hides its vRights divider.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.vRights).visibility })
        // Tapping "Edit" must return its type, 3.
        rows[1].findViewById<View>(R.id.parent_layout).performClick()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(3, shadowOf(activity).resultIntent.getIntExtra("right_type", -1))
    }
}
