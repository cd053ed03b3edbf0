/*
 * Parses, formats and compares date strings, and turns a past Date into a Chinese relative-time
 * label. Parsing builds a new SimpleDateFormat per call with the given pattern, and a failed parse
 * yields the current time instead of an error. isEffectiveDate builds on getDate to test whether
 * one time lies within an inclusive range.
 */
package com.welvavo.welvavo4android.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateUtils {
    companion object {
        private const val ONE_SECOND_AGO = "刚刚"
        private const val ONE_MINUTE_AGO = "分钟前"
        private const val ONE_HOUR_AGO = "小时前"
        private const val ONE_DAY_AGO = "天前"
        private const val ONE_MONTH_AGO = "月前"
        private const val ONE_YEAR_AGO = "年前"
        private const val ONE_MINUTE: Long = 60000
        private const val ONE_HOUR: Long = 3600000
        private const val ONE_DAY: Long = 86400000
        private const val ONE_WEEK: Long = 604800000
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")


        /**
         * 判断当前时间是否在开始时间与结束时间之间（含两端）
         */
        fun isEffectiveDate(nowTime: String?, startTime: String?, endTime: String?): Boolean {
            try {
                // A null or unparseable argument becomes the current time at the moment of that
                // getDate call.
                val now = getDate(nowTime)
                val start = getDate(startTime)
                val end = getDate(endTime)
                // Exact matches on either end count as inside because the Calendar after/before
                // checks below are strict.
                if (now.time == start.time || now.time == end.time) {
                    return true
                }

                var date = Calendar.getInstance()
                date.time = now

                var begin = Calendar.getInstance()
                begin.time = start

                var over = Calendar.getInstance()
                over.time = end

                if (date.after(begin) && date.before(over)) {
                    return true
                }
            } catch (e: Exception) {

            }
            // Reached when now lies outside the range or when any step threw.
            return  false
        }


        /**
         * 将字符串转为时间，解析失败时返回当前时间
         *
         * @param str
         * @param pattern
         */
        fun getDate(str: String?, pattern: String = "yyyy-MM-dd HH:mm:ss"): Date {
            return try {
                val sdr = SimpleDateFormat(pattern)
                sdr.parse(str)
            } catch (ex: Exception) {
                Date()
            }

        }

        /**
         * 将date转为字符串
         * @param date
         * @param pattern
         */
        fun dateToStr(date: Date, pattern: String = "yyyy-MM-dd HH:mm:ss"): String {
            val sdr = SimpleDateFormat(pattern)
            return sdr.format(date)
        }

        fun format(date: Date): String {
            var r: String

            // Elapsed milliseconds; a future date gives a negative value, which takes the first
            // branch and yields the just-now label.
            var date_diff = Date().time - date.time

            if (date_diff < ONE_MINUTE) {
                r = ONE_SECOND_AGO
            } else if(date_diff < 0.75 * ONE_HOUR) {
                // Covers one to 45 minutes; e.g. 10 minutes is 600000 ms, toMinutes gives 10, and
                // the label is 10 plus the minutes suffix.
                r = "${if (toMinutes(date_diff)>0) toMinutes(date_diff) else 1}${ONE_MINUTE_AGO}"
            } else if (date_diff < ONE_DAY) {
                // Covers 45 minutes to one day; 45 minutes floors to 0 hours, so the else branch
                // shows 1 hour.
                r = "${if (toHours(date_diff)>0) toHours(date_diff) else 1}${ONE_HOUR_AGO}"
            } else if (date_diff < 2.0 * ONE_DAY) {
                r = "昨天"
            } else if (date_diff < 30.0* ONE_DAY) {
                // Covers two to thirty days; e.g. 2.5 days floors to 2.
                r = "${if (toDays(date_diff)>0) toDays(date_diff) else 1}${ONE_DAY_AGO}"
            } else if (date_diff < 48 * ONE_WEEK){
                // Covers 30 days up to 48 weeks (336 days); toMonths divides days by 30, so this
                // branch shows at most 11.
                r = "${if (toMonths(date_diff)>0) toMonths(date_diff) else 1}${ONE_MONTH_AGO}"
            } else {
                // Past 336 days; toYears stays 0 until 360 days, so the else branch shows 1 in
                // that gap.
                r = "${if (toYears(date_diff)>0) toYears(date_diff) else 1}${ONE_YEAR_AGO}"
            }

            return r
        }

        /**
         * Each converter floors the previous unit by integer division, so a month counts as 30
         * days and a year as 360 days.
         */
        private fun toSeconds(date: Long): Long {
            return date / 1000
        }

        private fun toMinutes(date: Long): Long {
            return toSeconds(date) / 60
        }

        private fun toHours(date: Long): Long {
            return toMinutes(date) / 60
        }

        private fun toDays(date: Long): Long {
            return toHours(date) / 24
        }

        private fun toMonths(date: Long): Long {
            return toDays(date) / 30
        }

        private fun toYears(date: Long): Long {
            return toMonths(date) / 12
        }
    }
}
