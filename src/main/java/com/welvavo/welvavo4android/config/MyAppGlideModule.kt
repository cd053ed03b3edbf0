package com.welvavo.welvavo4android.config

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Glide 的注解处理器据此生成 GlideApp
 */
@GlideModule
class MyAppGlideModule : AppGlideModule()
