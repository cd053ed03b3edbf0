/*
 * Shows who is signed in and a menu of account screens and optional web links, both read from
 * local state in User and Settings4Mobile. initData fills the header and rebuilds the menu
 * adapter. It runs when the view is created and again on each UserInfoLocalChangedEvent. Tapping
 * the header opens login or the profile screen, depending on whether a user is stored.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MessageActivity
import com.welvavo.welvavo4android.activity.MyActivity
import com.welvavo.welvavo4android.activity.PayChargeActivity
import com.welvavo.welvavo4android.activity.ShareActivity
import com.welvavo.welvavo4android.activity.tft.SummonerActivity
import com.welvavo.welvavo4android.model.Settings4Mobile
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.ui.settings.SettingsActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The "我的" tab: the signed-in user and the menu of the account screens and web links.
 */
class ProfileFragment : Fragment() {

    companion object {
        /**
         * Puts from into the arguments bundle under the key "from".
         */
        fun newInstance(from: String): ProfileFragment {
            val fragment = ProfileFragment()
            val bundle = Bundle()
            bundle.putString("from", from)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Posted whenever the locally stored user changes (fetched, signed in or signed out).
         */
        class UserInfoLocalChangedEvent
    }

    /**
     * The fragment stays registered from onCreate to onDestroy, longer than its view lives, so
     * events can arrive while no view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ll_user_info).setOnClickListener {
            if (User.getLoginUser() == null) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else {
                startActivity(Intent(requireContext(), MyActivity::class.java))
            }
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_profile_menu)
        // The adapter is attached in initData, not here.
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        initData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoLocalChangedEvent(event: UserInfoLocalChangedEvent) {
        // This check is needed because initData calls requireView, which throws when there is no
        // view, as between onDestroyView and onDestroy.
        if (view != null) {
            initData()
        }
    }

    private fun initData() {
        val user = User.getLoginUser()
        val tvUserName = requireView().findViewById<TextView>(R.id.tv_user_name)
        val tvUserExpire = requireView().findViewById<TextView>(R.id.tv_user_expire)
        if (user != null) {
            tvUserName.text = user.userName
            // An expired membership hides the date; otherwise expireTime4Display supplies it.
            tvUserExpire.text = if (user.isExpired()) "会员 已过期" else "到期时间: ${user.expireTime4Display()}"
        } else {
            tvUserName.text = "未登录"
            tvUserExpire.text = "点击登录"
        }
        // A new adapter is built each time, so the menu entries follow the latest stored settings.
        requireView().findViewById<RecyclerView>(R.id.rv_profile_menu).adapter = ProfileAdapter(profileMenus())
    }

    /**
     * The web entries come from the settings the splash screen stored; an entry without a url is left out.
     */
    private fun profileMenus(): List<ProfileMenu> {
        // settings may be null when none are stored; then every optional entry is skipped.
        val settings = Settings4Mobile.getSettings4Mobile()
        // Order: these four, then the optional invite and reservation entries, 战绩查询, the optional
        // help entry, and 设置 last. With no settings the list has 6 entries; with every option
        // present it has 9.
        val menus = mutableListOf(
            ProfileMenu(android.R.drawable.ic_menu_myplaces, null, "我的信息", null, MyActivity::class.java, null),
            ProfileMenu(android.R.drawable.ic_dialog_email, null, "消息中心", null, MessageActivity::class.java, null),
            ProfileMenu(android.R.drawable.ic_menu_add, null, "充值中心", null, PayChargeActivity::class.java, null),
            ProfileMenu(android.R.drawable.ic_menu_share, null, "我要分享", null, ShareActivity::class.java, null)
        )
        if (!settings?.aff_url.isNullOrEmpty()) {
            // The title falls back to 邀请好友 when aff_title is null, and aff_description becomes the
            // subtitle.
            menus.add(ProfileMenu(android.R.drawable.ic_menu_send, null, settings?.aff_title ?: "邀请好友",
                settings?.aff_description, null, settings?.aff_url))
        }
        // This entry needs the flag to be true and a non-empty url. The smart cast after the ==
        // true check lets the rest read settings without a null check. Its icon comes from
        // profile_reservation_img, since iconResId is null.
        if (settings?.profile_reservation_enable == true && !settings.profile_reservation_url.isNullOrEmpty()) {
            menus.add(ProfileMenu(null, settings.profile_reservation_img, "游戏预约", null, null, settings.profile_reservation_url))
        }
        menus.add(ProfileMenu(android.R.drawable.ic_menu_agenda, null, "战绩查询", null, SummonerActivity::class.java, null))
        if (!settings?.profile_help_url.isNullOrEmpty()) {
            menus.add(ProfileMenu(android.R.drawable.ic_menu_help, null, "帮助", null, null, settings?.profile_help_url))
        }
        menus.add(ProfileMenu(android.R.drawable.ic_menu_preferences, null, "设置", null, SettingsActivity::class.java, null))
        return menus
    }
}
