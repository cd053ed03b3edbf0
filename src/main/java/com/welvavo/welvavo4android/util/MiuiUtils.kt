package com.welvavo.welvavo4android.util

object MiuiUtils {

    /**
     * MIUI 系统会设置版本名属性
     */
    fun isMiui(): Boolean {
        return !Utils.getSystemProperty("ro.miui.ui.version.name").isNullOrEmpty()
    }

    /**
     * 开发者选项中的“MIUI优化”关闭时，该属性为 false/0
     */
    fun isMiuiOptimizationDisabled(): Boolean {
        val value = Utils.getSystemProperty("persist.sys.miui_optimization")
        return value == "false" || value == "0"
    }
}
