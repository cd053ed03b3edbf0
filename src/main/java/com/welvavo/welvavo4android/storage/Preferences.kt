/*
 * Wraps one private SharedPreferences file, named by a string resource, in static put and get
 * helpers for strings, booleans and ints. Each call looks the file up again from the given
 * Context, so callers share no instance. Writes use commit, which blocks the calling thread until
 * the write finishes, so a getter called afterwards sees the new value.
 */
package com.welvavo.welvavo4android.storage

import android.content.Context
import com.welvavo.welvavo4android.R

open class Preferences {
    companion object {
        /**
         * commit runs synchronously and its success flag is dropped, so callers cannot tell
         * whether the write reached disk.
         */
        fun putString(context: Context, k: String, v: String) {
            context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE).edit()
                .run {
                    putString(k, v)
                    commit()
                }
        }

        /**
         * A null default becomes the empty string, so a missing key read with a null default
         * returns "" rather than null.
         */
        fun getString(context: Context, k: String, default: String?): String {
            return context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE)
                .run {
                    if (default != null) {
                        getString(k, default).toString()
                    } else {
                        getString(k, "").toString()
                    }
                }
        }

        /**
         * Each key must keep one type: reading a key stored as another type makes
         * SharedPreferences throw ClassCastException.
         */
        fun putBool(context: Context, k: String, v: Boolean) {
            context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE).edit()
                .run {
                    putBoolean(k, v)
                    commit()
                }
        }

        /**
         * A null default is read as false.
         */
        fun getBool(context: Context, k: String, default: Boolean?): Boolean {
            return context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE)
                .run {
                    if (default != null) {
                        getBoolean(k, default)
                    } else {
                        getBoolean(k, false)
                    }
                }
        }

        fun putInt(context: Context, k: String, v: Int) {
            context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE).edit()
                .run {
                    putInt(k, v)
                    commit()
                }
        }

        /**
         * A null default is read as 0, so a stored 0 and a missing key return the same value.
         */
        fun getInt(context: Context, k: String, default: Int?): Int {
            return context.getSharedPreferences(context.getString(R.string.config_preference), Context.MODE_PRIVATE)
                .run {
                    if (default != null) {
                        getInt(k, default)
                    } else {
                        getInt(k, 0)
                    }
                }
        }

    }
}
