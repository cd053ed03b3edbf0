/*
 * Supplies CodeInputActivity with the card-redeem request. Unlike the invite screen, useCard takes
 * the card number before the login token, then the channel_id resource. A new Retrofit client is
 * built on each submit.
 */
package com.welvavo.welvavo4android.activity

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.service.retrofit.CardService

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Redeems a recharge card: its time is added to the membership.
 */
class CardActivity : CodeInputActivity(R.layout.activity_card, R.id.et_card_no, "请输入卡号", "兑换") {

    override fun submit(token: String, code: String) = Retrofit.Builder()
        .baseUrl("https://api.payapp.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(CardService::class.java)
        .useCard(code, token, getString(R.string.channel_id))
}
