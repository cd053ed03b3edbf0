/*
 * Groups a category name with its CategoriesChild entries, and either may be null.
 */
package com.welvavo.welvavo4android.model

data class Categories(var cat_name: String?=null,
                      var list: List<CategoriesChild>?=null
)
