/*
 * Declares a search page activity whose onCreate only calls the base implementation, so it sets no
 * layout and loads no data.
 */
package com.welvavo.welvavo4android.activity

import android.os.Bundle

/**************************************************************************************************
 * 功能描述：搜索游戏页面
 *************************************************************************************************/
class SearchGameActivity : BaseActivity() {

    /**
     * Activity创建生命周期
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
