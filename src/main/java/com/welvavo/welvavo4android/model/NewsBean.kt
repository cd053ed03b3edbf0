/*
 * Groups a list of News items with a separate total count.
 */
package com.welvavo.welvavo4android.model

data class NewsBean(

    val data:List<News>,
    val total:Int

)
