// Stand-in for RxPermissions: asks for Android runtime permissions through a headless fragment and answers with RxJava.
package com.tbruyelle.rxpermissions2

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable

class RxPermissions private constructor(
    private val context: () -> Context,
    private val fragmentManager: () -> FragmentManager
) {
    // The host's FragmentManager is only touched when a request is made
    constructor(activity: FragmentActivity) : this({ activity }, { activity.supportFragmentManager })

    constructor(fragment: Fragment) : this({ fragment.requireContext() }, { fragment.childFragmentManager })

    /** Emits true once when all the permissions are granted, else false. */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context(), it) != PackageManager.PERMISSION_GRANTED
        }
        // An empty request emits true in this stub, while the RxPermissions library throws
        // IllegalArgumentException when no permission is given.
        if (missing.isEmpty()) {
            emitter.onNext(true)
            emitter.onComplete()
            return@create
        }
        val fm = fragmentManager()
        val fragment = fm.findFragmentByTag(TAG) as? PermissionsFragment
            ?: PermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
        fragment.request(missing.toTypedArray()) {
            emitter.onNext(it)
            emitter.onComplete()
        }
    }

    class PermissionsFragment : Fragment() {
        private var callback: ((Boolean) -> Unit)? = null
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            callback?.invoke(result.isNotEmpty() && result.values.all { it })
            callback = null
        }

        fun request(permissions: Array<String>, callback: (Boolean) -> Unit) {
            this.callback = callback
            launcher.launch(permissions)
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}
