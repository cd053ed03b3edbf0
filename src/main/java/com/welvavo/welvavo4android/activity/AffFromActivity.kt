/*
 * Supplies CodeInputActivity with the invite-binding request. Each submit builds a fresh Retrofit
 * UserService and sends the login token, the typed code and the channel_id string resource, in
 * that order.
 */
package com.welvavo.welvavo4android.activity

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.service.retrofit.UserService

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Binds the invite code of the friend who brought the user in.
 */
class AffFromActivity : CodeInputActivity(R.layout.activity_aff_from, R.id.et_aff_code, "请输入邀请码", "绑定") {

    override fun submit(token: String, code: String) = Retrofit.Builder()
        .baseUrl("https://api.speedapp.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(UserService::class.java)
        .bindUserAffFrom4Mobile(token, code, getString(R.string.channel_id))
}
