/*
 * Groups the circular items, categories and news lists, and each may be null.
 */
package com.welvavo.welvavo4android.model

data class GameLibraryModel(var circular: List<Circular>?=null,
                            var categories: List<Categories>? = null,
                            var news: List<News>?=null
)
