/*
 * Keeps a list of ColorModel records for one view and replays them onto it. The constructor holds
 * the view weakly and registers this instance with ColorsManger. colorDidChanged stores, per color
 * type and control state, the competition callback ColorsManger returns for a color, always with
 * ZRange.zero. resetColors pushes each record back through the view's setColor, reapplies saved
 * attributed text, then calls appAppearanceModeDidChanged.
 */
package com.zalrebex.project.core.color.configurators

import com.zalrebex.project.core.Categories.setUserInterfaceStyleIfNedded
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.ZAttributedString
import com.zalrebex.project.core.ZFramework.ZRange
import com.zalrebex.project.core.color.enums.ColorType
import com.zalrebex.project.core.color.managers.ColorsManger
import com.zalrebex.project.core.color.models.ColorModel

import java.lang.ref.WeakReference

class ViewColorsConfigurator {
    /**
     * The view is held weakly, so once it is gone every later call through get() does nothing.
     */
    var view: WeakReference<IViewColorsConfigurator>? = null
    var colorModelsArray = ArrayList<ColorModel>()
    var tempAttributedTextMap = HashMap<UIControlState, ZAttributedString?>()

    constructor(view: IViewColorsConfigurator) {
        this.view = WeakReference(view)
        (view as? android.view.View)?.setUserInterfaceStyleIfNedded()
        ColorsManger.addViewColorConfigurator(this)
    }

    private fun resetAttributedTextForegroundColor(colorModel: ColorModel, state: UIControlState) {

    }

    private fun getColorModel(type: ColorType, range: ZRange, state: UIControlState): ColorModel? {
        if (colorModelsArray.size == 0) { return null }
        val model = colorModelsArray.firstOrNull { model -> model.colorType == type && model.range == range && model.state == state }
        return model
    }

    private fun deleteColorModel(type: ColorType, state: UIControlState, range: ZRange = ZRange.zero) {
        colorModelsArray.removeAll { model -> model.colorType == type && model.range == range && model.state == state }
    }

    /**
     * Returns true when no record exists and false when the recorded callback already yields an
     * equal color. Otherwise the old record is removed first, so colorDidChanged never stacks two
     * records for one type and state; for example, a recorded red followed by blue replaces red.
     */
    private fun isNeedAddColor(type: ColorType, color: UIColor, state: UIControlState, range: ZRange = ZRange.zero): Boolean {
        val colorModel = this.getColorModel(type, range, state)

        if (colorModel == null) {
            return true
        } else {
            if (colorModel.colorCompetition.invoke() == color) { return false }
            this.deleteColorModel(colorModel.colorType, state, colorModel.range)
            return true
        }
    }

    /**
     * Only a null string has an effect: it drops the foreground-color record for that state at
     * ZRange.zero. A non-null string changes nothing.
     */
    fun attributedTextDidChanged(string: ZAttributedString?, state: UIControlState = UIControlState.none) {
        if (string == null) {
            this.deleteColorModel(ColorType.attributedTextForegroundColor, state)
        }
    }

    /**
     * A null color clears the record for this type and state instead of storing anything.
     */
    fun colorDidChanged(type: ColorType, color: UIColor?, state: UIControlState) {
        if (color == null) {
            deleteColorModel(type = type, state = state)
            return
        }

        val colorCompetition = ColorsManger.getColorCompetition(color)
        // This runs even when colorCompetition is null, so a color ColorsManger cannot map still
        // removes the previously recorded model.
        val need = isNeedAddColor(type, color, state)
        if (need && colorCompetition != null) {
            colorModelsArray.add(ColorModel(colorCompetition, type, ZRange.zero, state))
        }
    }
    /**
     * Shorthand for the UIControlState.none case.
     */
    fun colorDidChanged(type: ColorType, color: UIColor?) {
        colorDidChanged(type, color, UIControlState.none)
    }

    fun resetColors() {
        (this.view?.get() as? android.view.View)?.setUserInterfaceStyleIfNedded()
        // Records are replayed in insertion order. Saved attributed text is reapplied after all of
        // them, and the appearance callback runs last.
        this.colorModelsArray.forEach {
            if (it.colorType == ColorType.attributedTextForegroundColor) {
                val attribureText = this.view?.get()?.getAttributedText(it.state)
                // Foreground color is applied directly only when the view has no attributed text
                if (attribureText != null && attribureText.length != 0) { return@forEach }
            }

            this.view?.get()?.setColor(it)
        }

        updateAttributedTextIfNedded()

        this.view?.get()?.appAppearanceModeDidChanged()
    }

    /**
     * Forgets every record and all saved text without touching the view or the ColorsManger
     * registration made in the constructor.
     */
    fun resetAll() {
        colorModelsArray.clear()
        tempAttributedTextMap.clear()
    }

    private fun updateAttributedTextIfNedded() {
        tempAttributedTextMap.forEach { (state, a) -> view?.get()?.setAttributedText(a!!, state) }
    }
}
