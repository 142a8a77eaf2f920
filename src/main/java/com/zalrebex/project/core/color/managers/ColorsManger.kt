/*
 * Keeps the active colour palette for the current appearance mode, a cache of colour-getter
 * lambdas keyed by colour, and the set of registered view configurators. A mode change empties the
 * cache, reloads color from the mode, and tells every registered configurator to reset. The cache
 * and the set are guarded by this object's monitor.
 */
package com.zalrebex.project.core.color.managers

import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.color.colors.IColor
import com.zalrebex.project.core.color.configurators.ViewColorsConfigurator
import com.zalrebex.project.core.color.enums.AppAppearanceMode

object ColorsManger {
    private var _appAppearanceMode: AppAppearanceMode? = null

    /**
     * Falls back to light while no mode is stored, so the palette set in init is the light one.
     */
    private val appAppearanceMode: AppAppearanceMode
        get() {
            return _appAppearanceMode ?: AppAppearanceMode.light
        }

    private lateinit var colorsMap: HashMap<UIColor, () -> UIColor>

    private lateinit var viewColorsSet: HashSet<ViewColorsConfigurator>

    lateinit var color: IColor

    init {
        setAppAppearanceMode()
        color = appAppearanceMode.color
        colorsMap = hashMapOf<UIColor, () -> UIColor>()
        viewColorsSet = hashSetOf()
    }

    fun setAppAppearanceMode() {

    }

    /**
     * Runs the change handler only on a real switch; the first assignment, from null, only records
     * the mode.
     */
    private fun setAppAppearanceMode(mode: AppAppearanceMode) {
        val previousMode = _appAppearanceMode
        _appAppearanceMode = mode
        if (previousMode != mode && previousMode != null) {
            appApperanceModeDidChanged()
        }
    }

    fun isLightMode(): Boolean {
        return appAppearanceMode == AppAppearanceMode.light
    }

    fun getColorCompetition(color: UIColor): (() -> UIColor)? {
        synchronized(this) { return colorsMap[color] }
    }

    fun addColorToColorsMap(color: UIColor, competition: () -> UIColor) {
        synchronized(this) {
            colorsMap[color] = competition
        }
    }

    fun addViewColorConfigurator(viewColorsConfigurator: ViewColorsConfigurator) {
        synchronized(this) {
            viewColorsSet.add(viewColorsConfigurator)
        }
    }

    fun removeViewColorConfigurator(viewColorsConfigurator: ViewColorsConfigurator) {
        synchronized(this) {
            viewColorsSet.remove(viewColorsConfigurator)
        }
    }

    /**
     * color is refreshed before configurators reset, so they read the new palette.
     */
    fun appApperanceModeDidChanged() {
        synchronized(this) {
            colorsMap.clear()
        }
        color = appAppearanceMode.color
        Color.instance.appApearanceModeDidCahnged()
        resetAllColors()
    }

    fun resetAllColors() {
        // Copies the set under the lock and calls resetColors outside it, so configurators can
        // register or unregister during a reset.
        synchronized(this) { viewColorsSet.toList() }.forEach {
            it.resetColors()
        }
    }
}
