/*
 * Shows AppearanceFragment inside AppearanceScreen's container_view, under that screen's toolbar,
 * which has a back arrow. onCreate turns off the transition animation and commits the fragment
 * while allowing state loss. The home button finishes the activity. reload finishes this instance
 * and starts a new one, so the fragment is built again from scratch.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.screens.settings.more.settings.AppearanceFragment
import com.zalrebex.project.screens.ui.AppearanceScreen

class AppearanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = AppearanceScreen(this)
        setContentView(root)
        // With both animations set to 0, the screen appears without a transition, which also
        // applies when reload restarts it.
        overridePendingTransition(0, 0)
        setSupportActionBar(root.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))

        val fragment = AppearanceFragment()
        supportFragmentManager?.beginTransaction()
            ?.replace(R.id.container_view, fragment)
            ?.commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun reload() {
        finish()
        // finish runs first, so only the new instance is left on the back stack.
        startActivity(Intent(this, AppearanceActivity::class.java))
    }
}
