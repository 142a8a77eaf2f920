/*
 * Shows the data-and-storage settings screen. It measures per-conversation cache sizes on a
 * background thread, then hands the total to the UI and the size list plus a jid-keyed
 * conversation map to a CacheFragment. The UI delegate calls replaceFragment to open the
 * cache-usage or auto-load-media subscreens in a container, each pushed onto the back stack. Back
 * and Up pop that stack, restore the main views and recompute the total. keepMediaDialog reads and
 * writes the keep-media duration under "LIVE_DURATION_SETTINGS" in the configuration service.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.ComponentCallbacks
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.AlertDialogUtils

import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity(), DataStorageActivityUi.DataStorageActivityUiDelegate {

    /**
     * Set in onCreate; most methods dereference it with !!, so they rely on onCreate having run.
     */
    private var ui: DataStorageActivityUi? = null
    /**
     * Created once in onCreate and reused on every opening, so the size list and conversation map
     * given to it stay in place between visits.
     */
    var cacheFragment: CacheFragment? = null
    /**
     * Replaced by a fresh instance each time a Wi-Fi or mobile-network screen opens; Up saves
     * seek-bar progress on whichever instance was created last.
     */
    var autoLoadFragment: AutoLoadMediaFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = DataStorageActivityUi(this)
        setContentView(ui)
        ui?.delegate = this
        // Must exist before the background thread posts its result, because that callback writes
        // the size list and conversation map into it.
        cacheFragment = CacheFragment()

        // Compute cache sizes off the main thread, then show them on the UI thread
        thread {
            val totalCacheSizeList = ConversationSize.getList()
            val totalSize = ConversationSize.getTotalSize(totalCacheSizeList)
            runOnUiThread {
                // Assigning runs the custom setter, which already sets the size text and the
                // fragment's list; the lines below repeat those effects.
                caches = totalCacheSizeList
                ui!!.cacheProgress!!.visibility = View.GONE
                ui!!.cacheSize!!.visibility = View.VISIBLE
                ui!!.cacheSize!!.text = ZangiEngineUtils.fileSizeToReadableStr(totalSize)
                cacheFragment?.conversationSizeList = caches

                // A jid with no stored conversation is skipped, so the map can hold fewer entries
                // than the size list.
                val conversationMap = HashMap<String, Conversation>()
                for (size in totalCacheSizeList) {
                    val conversation = ZangiEngine.getInstance().storageService.getConversationItemByChat(size.jid)
                    if (conversation != null) conversationMap[size.jid] = conversation
                }

                cacheFragment!!.mConversationListMap = conversationMap
                // Enabled only after the fragment has both its size list and its conversation map.
                ui?.cacheUsage?.isEnabled = true
            }
        }
        // Throws if the activity's theme provides no action bar.
        val menu = supportActionBar!!
        menu.setHomeButtonEnabled(true)
        menu.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Recomputes every size synchronously on the calling thread, unlike onCreate, which measures
     * in the background.
     */
    private fun setTotalCacheSize() {
        val totalSize = ZangiEngineUtils.fileSizeToReadableStr(ConversationSize.getTotalSize(ConversationSize.getList()))
        ui!!.cacheSize!!.text = totalSize
    }

    /**
     * Assigning null stores it but leaves the label and the fragment's list unchanged.
     */
    var caches: List<ConversationSize>? = null
        set(size) {
            field = size
            if (size == null) return
            if (ui != null) ui!!.cacheSize!!.text = ZangiEngineUtils.fileSizeToReadableStr(ConversationSize.getTotalSize(caches))
            cacheFragment?.conversationSizeList = size
        }


    override fun onResume() {
        super.onResume()
        title = getString(R.string.data_storage)
    }

    /**
     * i is the container view id. simpleName is CacheFragment's class name, which also serves as
     * that fragment's back-stack tag.
     */
    override fun replaceFragment(i: Int, fragmentType: DataStorageActivityUi.FragmentTyp) {
        val simpleName = if (cacheFragment != null) CacheFragment::class.java.name else null
        val manager = supportFragmentManager
        when (fragmentType) {
            DataStorageActivityUi.FragmentTyp.CASHEUSAGE -> {
                // With flag 0, the stack is popped down to the entry with this name, and that
                // entry is kept. A new transaction is added only when no such entry exists.
                if (!manager.popBackStackImmediate(simpleName, 0)){
                    if (cacheFragment != null) replaceFragment(cacheFragment!!, simpleName!!, i, manager)
                }
            }
            DataStorageActivityUi.FragmentTyp.VIAWIFI -> {
                // The lookup uses the cache fragment's tag with the inclusive flag. A new
                // auto-load fragment is created only when that pop finds no entry.
                if (!manager.popBackStackImmediate(simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                    autoLoadFragment = AutoLoadMediaFragment()
                    var bundle = Bundle()
                    // connectionType 1 is passed for the Wi-Fi screen, and 0 for the
                    // mobile-network screen below.
                    bundle.putInt("connectionType", 1)
                    autoLoadFragment?.arguments = bundle
                    replaceFragment(autoLoadFragment!!, AutoLoadMediaFragment::class.java.name, i, manager)
                }
            }
            DataStorageActivityUi.FragmentTyp.VIMOBILENETWORK -> {
                if (!manager.popBackStackImmediate(simpleName, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                    autoLoadFragment = AutoLoadMediaFragment()
                    var bundle = Bundle()
                    bundle.putInt("connectionType", 0)
                    autoLoadFragment?.arguments = bundle
                    replaceFragment(autoLoadFragment!!, AutoLoadMediaFragment::class.java.name, i, manager)
                }
            }
        }
    }

    /**
     * commitAllowingStateLoss still commits after the activity state has been saved, but the
     * change may be lost if that state is restored.
     */
    private fun replaceFragment(fragment: Fragment, tag: String, i: Int, manager: FragmentManager) {
        val transaction = manager.beginTransaction()
        transaction.replace(i, fragment)
        transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }

    override fun keepMediaDialog() {
        val alertDialog = AlertDialogUtils.getAlertDialog(this)
        alertDialog.setTitle(resources.getString(R.string.keep_media))
        alertDialog.setCancelable(true)

        val array = arrayOfNulls<CharSequence>(4)
        array[0] = resources.getString(R.string.three_days)
        array[1] = resources.getString(R.string.one_week)
        array[2] = resources.getString(R.string.one_month)
        array[3] = resources.getString(R.string.forever)


        // Defaults to FOREVER when nothing has been stored.
        val duration = ZangiEngine.getInstance().configurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)

        // Any stored value outside these four checks the first item; for example, an unknown value
        // of 5 shows "three days" selected.
        val index = when (duration) {
            LiveDuration.KeepMediaEnums.THREE_DAY.value -> 0
            LiveDuration.KeepMediaEnums.ONE_WEEK.value -> 1
            LiveDuration.KeepMediaEnums.ONE_MONTH.value -> 2
            LiveDuration.KeepMediaEnums.FOREVER.value -> 3
            else -> 0
        }

        // The item order must match both the array above and the when branches below.
        alertDialog.setSingleChoiceItems(array, index)
        { dialog, i ->
            when (i) {
                0 -> {
                    ZangiEngine.getInstance().configurationService.putLong(
                        "LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.THREE_DAY.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.three_days)
                }
                1 -> {
                    ZangiEngine.getInstance().configurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_WEEK.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.one_week)
                }
                2 -> {
                    ZangiEngine.getInstance().configurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.ONE_MONTH.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.one_month)
                }
                3 -> {
                    ZangiEngine.getInstance().configurationService.putLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
                    ui!!.keepMediaMode!!.text = resources.getString(R.string.forever)
                }
            }
            // Each choice is saved the moment it is tapped, and the dialog then closes without a
            // confirm step.
            dialog.dismiss()
        }

        val dialog = alertDialog.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window = dialog.window
        // The width comes from AlertDialogUtils, and the height of -2 is WRAP_CONTENT. This is set
        // after show().
        window!!.setLayout(AlertDialogUtils.getAlertSize(), -2)
    }

    /**
     * When a subscreen is open, back pops one entry and swaps the container views. Unlike Up, it
     * does not save seek-bar progress.
     */
    override fun onBackPressed() {
        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            ui!!.containerFragment!!.visibility = View.GONE
            ui!!.containerViews!!.visibility = View.VISIBLE
            setTotalCacheSize()
            setTitle(R.string.data_storage)
            return
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val manager = supportFragmentManager
            if (manager.backStackEntryCount > 0) {
                // Checks the type of the first attached fragment, but saves progress on the
                // autoLoadFragment field.
                val fragment = supportFragmentManager.fragments[0]
                if (fragment != null && fragment is AutoLoadMediaFragment) {
                    autoLoadFragment?.saveSeekBarProgress()
                }
                supportFragmentManager.popBackStack()
                ui!!.containerFragment!!.visibility = View.GONE
                ui!!.containerViews!!.visibility = View.VISIBLE
                setTotalCacheSize()
                setTitle(R.string.data_storage)
                return true
            }
            // Up with an empty back stack behaves like the back button.
            super.onBackPressed()
            return true
        }
        // Every other menu item is reported as handled without further processing.
        return true
    }

    /**
     * Shows a short toast, and super is not called, so the callback is not passed on.
     */
    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        Toast.makeText(this,"Callback",Toast.LENGTH_SHORT).show()

    }

}
