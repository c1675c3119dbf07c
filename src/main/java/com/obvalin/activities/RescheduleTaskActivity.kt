package com.obvalin.activities

import android.os.Bundle
import com.obvalin.fragment.RescheduleTaskFragment
import com.obvalin.structure.BaseActivity

/**
 * Shows the connected tasks ("task_list", "is_show_reason_dialog_enabled") for rescheduling and
 * closes with RESULT_OK once they are rescheduled.
 */
class RescheduleTaskActivity : BaseActivity(), RescheduleTaskFragment.TaskReschedule {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = RescheduleTaskFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun onTaskRescheduled() {
        setResult(RESULT_OK)
        finish()
    }

    /** This screen has no slider to hide. */
    override fun hideSlider() {}
}
