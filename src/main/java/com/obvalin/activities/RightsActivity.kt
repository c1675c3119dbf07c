/*
 * Lists the rights from the "rights" extra in a RecyclerView. RightsAdapter calls
 * onFleetRightSelected with the tapped value. That value is returned as "right_type" with
 * RESULT_OK, and the screen closes.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.adapter.RightsAdapter
import com.obvalin.model.Rights
import com.obvalin.structure.BaseActivity

/**
 * Lists the "rights" it is given; a tap returns that right's type as "right_type".
 */
class RightsActivity : BaseActivity(), RightsAdapter.OnItemListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        val rights = intent.getSerializableExtra("rights") as ArrayList<Rights>
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = RightsAdapter(this, rights)
        setContentView(recyclerView)
    }

    override fun onFleetRightSelected(value: Int) {
        setResult(RESULT_OK, Intent().putExtra("right_type", value))
        finish()
    }
}
