/*
 * Shows a list of RechargeBean items in a RecyclerView with a custom divider. newInstance stores
 * the list as JSON in the arguments bundle. The data property parses it back on first access, and
 * the lazy adapter wraps that result when onViewCreated attaches it.
 */
package com.welvavo.welvavo4android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.adapter.GameChargeAdapter
import com.welvavo.welvavo4android.model.RechargeBean

class GameChargeFragment : Fragment() {

    companion object {
        fun newInstance(data: List<RechargeBean>?): GameChargeFragment {
            val fragment = GameChargeFragment()
            // A null list keeps the empty default. The data is kept in the arguments bundle, so a
            // fragment the system recreates shows the same list.
            data?.let {
                val bundle = Bundle()
                bundle.putString("data", Gson().toJson(it))
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    /**
     * Parsed once per fragment instance. With no arguments or no "data" key, it falls back to an
     * empty list. The TypeToken keeps the element type that a plain List class would lose to
     * erasure, so Gson builds RechargeBean objects.
     */
    private val data: List<RechargeBean> by lazy {
        arguments?.getString("data")?.let {
            Gson().fromJson<List<RechargeBean>>(it, object : TypeToken<List<RechargeBean>>() {}.type)
        } ?: ArrayList()
    }

    /**
     * Lazy, so the adapter is built on first use, after newInstance has set the arguments.
     */
    private val adapter by lazy { GameChargeAdapter(data) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_game_charge, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<RecyclerView>(R.id.recycler_view)) {
            //添加自定义分割线
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.custom_divider)!!)
            addItemDecoration(dividerItemDecoration)

            layoutManager = LinearLayoutManager(context)
            // Qualified with the fragment because inside with() the bare name adapter means the
            // RecyclerView's own property.
            adapter = this@GameChargeFragment.adapter
        }


    }


}
