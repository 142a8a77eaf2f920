/*
 * Builds a data-and-storage settings screen in code as a RelativeLayout with two stacked layers: a
 * vertical list of setting rows and an empty container that hosts a fragment. The init block
 * builds the list first and then the container. Helper methods write into shared nullable fields,
 * so each helper relies on the fields created before it. Tapping the Wi-Fi, mobile network or
 * cache row hides the list, shows the container and asks the delegate to place a fragment of the
 * matching type in it. Tapping the keep-media row only asks the delegate for a dialog; that row
 * reads its current value from the engine's configuration service once, at construction.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.LiveDuration

/**
 * The view holds no fragments or dialogs itself; everything beyond layout goes to the delegate.
 * The cache size, progress and keep-media text views are public fields, which is how code outside
 * this class can reach them after construction.
 */
class DataStorageActivityUi(context: Context) : RelativeLayout(context) {
    /**
     * Callbacks the view fires on row taps. With no delegate set, taps on the three navigation
     * rows still swap the visible layer, but nothing fills the container.
     */
    interface DataStorageActivityUiDelegate {
        fun keepMediaDialog()
        /**
         * In this class fragmentId is always R.id.container_cache_usage_fragment, the id of
         * containerFragment, and fragmentType tells which of the three rows was tapped.
         */
        fun replaceFragment(fragmentId: Int, fragmentType: FragmentTyp)
    }

    /**
     * One value per navigating row: CASHEUSAGE for the cache row, VIAWIFI for the Wi-Fi row and
     * VIMOBILENETWORK for the mobile network row.
     */
    enum class FragmentTyp {
        CASHEUSAGE,
        VIAWIFI,
        VIMOBILENETWORK
    }

    /**
     * Set by the owner after construction; every call goes through a safe call, so a null delegate
     * silently drops the event.
     */
    var delegate: DataStorageActivityUiDelegate? = null
    /**
     * Vertical list of all setting rows. It is created at the start of createContainerViews, and
     * the row builders add to it with safe calls, so a builder called before it exists would add
     * nothing.
     */
    var containerViews: LinearLayout? = null
    var mainView: RelativeLayout? = null
    var viaFiFiAndMobileNetworkLayout: RelativeLayout? = null
    var viaWiFi: TextView? = null
    var viMobileNetwork: TextView? = null
    var keepMedia: RelativeLayout? = null
    var cacheUsage: RelativeLayout? = null
    var cacheProgress: ProgressBar? = null
    var keepMediaMode: TextView? = null
    var cacheSize: TextView? = null
    /**
     * Full-size layer that hosts the delegate's fragment. The click listeners dereference it with
     * !!, which holds because init creates it before any tap can happen.
     */
    var containerFragment: RelativeLayout? = null
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this value is
     * ready before the init block below builds the rows that read it. The direction is fixed for
     * the life of the view.
     */
    val isRTL = OrientationManager.isRtl()
    /**
     * A vertical LinearLayout stacks its children in the order they are added, so the call order
     * here sets the screen order: autoload section, keep media, delete info text, cache row, cache
     * info text.
     */
    private fun createContainerViews() {
        containerViews = LinearLayout(context)
        containerViews?.orientation = LinearLayout.VERTICAL
        val containerViewsLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        containerViews?.layoutParams = containerViewsLP
        containerViews?.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.background_color
            )
        )
        createViaWiFiAndMobileNetworkLayout()
        createKeepMedia()
        // Explanatory text under the keep-media row; it has no click listener.
        val infoLabel = TextView(context)
        infoLabel.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // In right-to-left layouts the left and right padding values are swapped, so the wide
        // long-text margin always sits on the end side and the normal page margin on the start
        // side.
        if (isRTL) {
            infoLabel.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        } else {
            infoLabel.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        }
        infoLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        infoLabel.text = resources.getString(R.string.data_delete_from_storage_info)
        infoLabel.textSize = 14f
        infoLabel.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.additional_text_color_in_settings_page
            )
        )
        containerViews?.addView(infoLabel)
        createCacheUsage()
        val cacheInfoLabel = TextView(context)
        cacheInfoLabel.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // Same start/end padding swap as the delete info label above.
        if (isRTL) {
            cacheInfoLabel.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        } else {
            cacheInfoLabel.setPadding(
                resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
                resources.getDimensionPixelOffset(R.dimen.alert_dialog_style_6_text_top_margin),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_long_text_right_margin_style_6),
                resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
            )
        }
        cacheInfoLabel.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        cacheInfoLabel.text = resources.getString(R.string.detailed_information_about_cache)
        cacheInfoLabel.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.additional_text_color_in_settings_page
            )
        )
        containerViews?.addView(cacheInfoLabel)
        // The list is added to this view before createContainerFragment runs, so it is the lower
        // child and the container is drawn on top of it.
        addView(containerViews)
    }

    /**
     * The cache row shows a title on the start side and, on the end side, either a progress
     * spinner or the size text. It starts with the spinner visible and the size hidden, and
     * nothing in this class swaps them.
     */
    private fun createCacheUsage() {
        cacheUsage = RelativeLayout(context)
        val cacheUsageLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        cacheUsage!!.layoutParams = cacheUsageLP
        cacheUsage?.id = R.id.cache_container
        // A disabled view does not fire its click listener. setOnClickListener below makes the row
        // clickable but does not enable it, so taps do nothing until isEnabled is set to true from
        // outside this class.
        cacheUsage?.isEnabled = false
        cacheUsage?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )
        cacheUsage?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Hides the list and reveals the fragment layer, then asks the delegate for the cache
        // usage fragment to fill it.
        cacheUsage?.setOnClickListener {
            containerFragment!!.visibility = VISIBLE
            containerViews!!.visibility = GONE
            delegate?.replaceFragment(R.id.container_cache_usage_fragment, FragmentTyp.CASHEUSAGE)
        }
        val cacheTitle = TextView(context)
        val cacheTitleLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // START and END rules exist only from API 17 (JELLY_BEAN_MR1), so older devices fall back
        // to LEFT and RIGHT, which ignore layout direction. The same check is repeated for every
        // start/end rule below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cacheTitleLP.addRule(ALIGN_PARENT_START)
        } else {
            cacheTitleLP.addRule(ALIGN_PARENT_LEFT)
        }
        // The title is placed to the left of the size text and cut to one line with an ellipsis
        // when it is too long.
        cacheTitleLP.addRule(LEFT_OF, R.id.cache_size)
        cacheTitle.layoutParams = cacheTitleLP
        cacheTitle.id = R.id.cache
        cacheTitle.text = resources.getString(R.string.cache_usage)
        cacheTitle.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.color_black_text_color
            )
        )
        cacheTitle.textSize = 16f
        cacheTitle.isSingleLine = true
        cacheTitle.ellipsize = TextUtils.TruncateAt.END
        cacheUsage?.addView(cacheTitle)
        cacheSize = TextView(context)
        val cacheSizeLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        cacheSizeLP.addRule(RIGHT_OF, R.id.cache_size)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cacheSizeLP.addRule(ALIGN_PARENT_END)
        } else {
            cacheSizeLP.addRule(ALIGN_PARENT_RIGHT)
        }
        cacheSize?.layoutParams = cacheSizeLP
        cacheSize?.gravity = Gravity.END
        cacheSize?.id = R.id.cache_size
        cacheSize?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.app_main_blue_color
            )
        )
        cacheSize?.textSize = 16f
        // Hidden at first, while the spinner occupies the end side.
        cacheSize?.visibility = GONE
        cacheSize?.isSingleLine = true
        cacheSize?.ellipsize = TextUtils.TruncateAt.END
        cacheUsage?.addView(cacheSize)
        cacheProgress = ProgressBar(context)
        val cacheProgressLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cacheProgressLP.addRule(ALIGN_PARENT_END)
        } else {
            cacheProgressLP.addRule(ALIGN_PARENT_RIGHT)
        }
        // Aligning top and bottom to the title gives the spinner exactly the title's height, so it
        // does not make the row taller.
        cacheProgressLP.addRule(ALIGN_BOTTOM, R.id.cache)
        cacheProgressLP.addRule(ALIGN_TOP, R.id.cache)
        cacheProgress?.layoutParams = cacheProgressLP
        cacheProgress?.id = R.id.cache_progress
        cacheProgress?.visibility = VISIBLE
        cacheUsage?.addView(cacheProgress)
        containerViews?.addView(cacheUsage)
    }

    /**
     * Full-size layer with the id passed to replaceFragment. It starts visible but has no
     * background or children, so the list behind it shows until a fragment is placed there.
     */
    private fun createContainerFragment() {
        containerFragment = RelativeLayout(context)
        val containerFragmentyLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        containerFragment?.layoutParams = containerFragmentyLP
        containerFragment?.id = R.id.container_cache_usage_fragment
        containerFragment?.visibility = VISIBLE
        addView(containerFragment)
    }

    /**
     * The keep-media row shows its title on the start side and the currently stored lifetime on
     * the end side. Tapping it only calls delegate.keepMediaDialog and does not swap layers.
     */
    private fun createKeepMedia() {
        keepMedia = RelativeLayout(context)
        keepMedia!!.id = R.id.keep_media_container
        val keepMediaLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        keepMediaLP.addRule(BELOW, R.id.via_wi_fi_and_mobile_network)
        keepMedia?.layoutParams = keepMediaLP
        keepMedia?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )
        keepMedia?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        keepMedia?.setOnClickListener { delegate?.keepMediaDialog() }
        val keepMediaTitle = TextView(context)
        keepMediaTitle.id = R.id.keep_media
        val keepMediaTitleLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // The title ends before the mode text and is aligned top and bottom to it, so both share
        // one line height.
        keepMediaTitleLP.addRule(LEFT_OF, R.id.keep_media_current_mode)
        keepMediaTitleLP.addRule(ALIGN_BOTTOM, R.id.keep_media_current_mode)
        keepMediaTitleLP.addRule(ALIGN_TOP, R.id.keep_media_current_mode)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            keepMediaTitleLP.addRule(ALIGN_PARENT_START)
        } else {
            keepMediaTitleLP.addRule(ALIGN_PARENT_LEFT)
        }
        keepMediaTitle.layoutParams = keepMediaTitleLP
        keepMediaTitle.text = resources.getString(R.string.keep_media)
        keepMediaTitle.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.primary_text_color_in_settings_page
            )
        )
        keepMediaTitle.textSize = 16f
        keepMediaTitle.isSingleLine = true
        keepMedia?.addView(keepMediaTitle)
        keepMediaMode = TextView(context)
        keepMediaMode!!.id = R.id.keep_media_current_mode
        val keepMediaModeLP = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            keepMediaModeLP.addRule(ALIGN_PARENT_END)
        } else {
            keepMediaModeLP.addRule(ALIGN_PARENT_RIGHT)
        }
        keepMediaMode?.layoutParams = keepMediaModeLP
        keepMediaMode?.gravity = Gravity.END
        keepMediaMode?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.app_main_blue_color
            )
        )
        keepMediaMode?.textSize = 16f
        // Show the currently saved media lifetime, defaulting to forever
        val conf = ZangiEngine.getInstance().configurationService
        val keepMediaModeValue = conf.getLong(
            "LIVE_DURATION_SETTINGS",
            LiveDuration.KeepMediaEnums.FOREVER.value
        )
        // Only the four known values get a label; any other stored value leaves the mode text
        // empty. For example, a stored value equal to ONE_WEEK.value shows the one_week string.
        if (keepMediaModeValue == LiveDuration.KeepMediaEnums.THREE_DAY.value) {
            keepMediaMode?.text = resources.getString(R.string.three_days)
        } else if (keepMediaModeValue == LiveDuration.KeepMediaEnums.ONE_WEEK.value) {
            keepMediaMode?.text = resources.getString(R.string.one_week)
        } else if (keepMediaModeValue == LiveDuration.KeepMediaEnums.ONE_MONTH.value) {
            keepMediaMode?.text = resources.getString(R.string.one_month)
        } else if (keepMediaModeValue == LiveDuration.KeepMediaEnums.FOREVER.value) {
            keepMediaMode?.text = resources.getString(R.string.forever)
        }
        keepMedia?.addView(keepMediaMode)
        // Added to the list after the autoload section, which createContainerViews builds first.
        containerViews?.addView(keepMedia)
    }

    /**
     * The mobile network row sits under the section title inside the autoload section and opens
     * the VIMOBILENETWORK fragment.
     */
    private fun createViaMobileNetwork() {
        viMobileNetwork = TextView(context)
        viMobileNetwork?.id = R.id.via_mobile_network
        val viMobileNetworkLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // This BELOW rule works because the parent is a RelativeLayout and the title carries this
        // id. The Wi-Fi row in turn anchors below this row's id, so mobile network appears above
        // Wi-Fi.
        viMobileNetworkLP.addRule(BELOW, R.id.via_wi_fi_and_mobile_network_title)
        viMobileNetwork?.layoutParams = viMobileNetworkLP
        viMobileNetwork?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        viMobileNetwork?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        viMobileNetwork?.text = resources.getString(R.string.via_mobile_network)
        viMobileNetwork?.textSize = 16f
        viMobileNetwork?.gravity = Gravity.CENTER_VERTICAL
        viMobileNetwork?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.primary_text_color_in_settings_page
            )
        )
        // Same layer swap as the cache row, but this row is never disabled, as views are enabled
        // by default, so it responds at once.
        viMobileNetwork?.setOnClickListener {
            containerFragment!!.visibility = VISIBLE
            containerViews!!.visibility = GONE
            delegate?.replaceFragment(
                R.id.container_cache_usage_fragment,
                FragmentTyp.VIMOBILENETWORK
            )
        }
        viaFiFiAndMobileNetworkLayout?.addView(viMobileNetwork)
    }

    /**
     * The Wi-Fi row is the last line of the autoload section. It gets no id, since nothing anchors
     * to it.
     */
    private fun createViaWiFi() {
        viaWiFi = TextView(context)
        val viaWiFiLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viaWiFiLP.addRule(BELOW, R.id.via_mobile_network)
        viaWiFi?.layoutParams = viaWiFiLP
        viaWiFi?.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_bottom_margin)
        )
        viaWiFi?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        viaWiFi?.text = resources.getString(R.string.via_wi_fi)
        viaWiFi?.textSize = 16f
        viaWiFi?.gravity = Gravity.CENTER_VERTICAL
        viaWiFi?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.primary_text_color_in_settings_page
            )
        )
        // Swaps layers and asks the delegate for the VIAWIFI fragment in the same container.
        viaWiFi?.setOnClickListener {
            containerFragment!!.visibility = VISIBLE
            containerViews!!.visibility = GONE
            delegate?.replaceFragment(R.id.container_cache_usage_fragment, FragmentTyp.VIAWIFI)
        }
        viaFiFiAndMobileNetworkLayout?.addView(viaWiFi)
    }

    /**
     * Builds the autoload section. Children are added as title, mobile network, then Wi-Fi, each
     * later one anchoring below the id of the one before. The section joins the list only after it
     * is filled.
     */
    private fun createViaWiFiAndMobileNetworkLayout() {
        viaFiFiAndMobileNetworkLayout = RelativeLayout(context)
        viaFiFiAndMobileNetworkLayout?.id = R.id.via_wi_fi_and_mobile_network
        val viaFiFiAndMobileNetworkLayoutLP =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viaFiFiAndMobileNetworkLayout?.layoutParams = viaFiFiAndMobileNetworkLayoutLP
        createViaWiFiAndMobileNetworkTitle()
        createViaMobileNetwork()
        createViaWiFi()
        containerViews?.addView(viaFiFiAndMobileNetworkLayout)
    }

    /**
     * Section heading. It uses the file-size text color rather than the primary row color and
     * carries the id the mobile network row anchors below.
     */
    private fun createViaWiFiAndMobileNetworkTitle() {
        val viaWiFiAndMobileNetworkTitle = TextView(context)
        viaWiFiAndMobileNetworkTitle.id = R.id.via_wi_fi_and_mobile_network_title
        val viaWiFiAndMobileNetworkTitleLP =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viaWiFiAndMobileNetworkTitle.layoutParams = viaWiFiAndMobileNetworkTitleLP
        viaWiFiAndMobileNetworkTitle.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.file_size_text_color
            )
        )
        viaWiFiAndMobileNetworkTitle.setPadding(
            resources.getDimensionPixelOffset(R.dimen.settings_pages_left_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text),
            resources.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin)
        )
        viaWiFiAndMobileNetworkTitle.textSize = 16f
        viaWiFiAndMobileNetworkTitle.text = resources.getString(R.string.autoload_media)
        viaFiFiAndMobileNetworkLayout?.addView(viaWiFiAndMobileNetworkTitle)
    }

    /**
     * Runs after all property initializers above. The list is built before the container so the
     * container ends up as the upper child.
     */
    init {
        val mainViewLP = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams = mainViewLP
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createContainerViews()
        createContainerFragment()
    }
}
