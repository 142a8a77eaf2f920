/*
 * Returns the selected table-cell colour from ColorsManger's current palette on every call.
 */
package com.zalrebex.project.core.color.managers

import com.zalrebex.project.core.ZFramework.UIColor

internal object TableViewCellSelectedUIColorGetter : () -> UIColor {
    override fun invoke(): UIColor {
        return ColorsManger.color.tableViewCellSelectedColor
    }
}
