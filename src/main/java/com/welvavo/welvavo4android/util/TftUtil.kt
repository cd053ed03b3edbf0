/*
 * Loads TFT champion and companion data from JSON files under the app's OBB directory into
 * in-memory lists, and builds local or remote image paths for champions, traits, items and
 * companions. initResource and initCompanionsConfig parse those files. When parsing fails and
 * reDownload is true, they start asynchronous Retrofit downloads that unzip or write the files and
 * then call the init methods again with reDownload false, so a second failure does not start
 * another download. The lookup methods read the shared champions and companions fields and return
 * null until a load has succeeded.
 */
package com.welvavo.welvavo4android.util

import android.util.Log
import android.webkit.URLUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.model.tft.Champion
import com.welvavo.welvavo4android.model.tft.Companion
import com.welvavo.welvavo4android.service.retrofit.tft.ResourceService
import io.xapk.apkinstaller.utils.io.ZipUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

object TftUtil {
    val TAG = TftUtil::class.java.simpleName
    /**
     * Has one %s, which getCompanionIconPath fills with the lowercased file name it takes from a
     * companion's loadoutsIcon URL.
     */
    var companionIconPathFormat = "http://assets-cdn.example/pbe/plugins/rcp-be-lol-game-data/global/default/assets/loadouts/companions/%s"
        private set
    /**
     * Filled by getChampionHead with the normalized champion id, and only used when no local png
     * exists for that id.
     */
    var championOnlineIconPathFormat = "http://assets-cdn.example/pbe/game/assets/ux/tft/championsplashes/tft3_%s_mobile.tft_set3.png"
        private set
    /**
     * Lazy, so MyApplication.app is read on first access and not when this object is initialized.
     */
    val tftSetDir by lazy { File(MyApplication.app.obbDir, "tft/set") }
    val tftSetCustomDir by lazy { File(MyApplication.app.obbDir, "tft/set-custom") }
    val tftCompanionsConfigFile by lazy { File(MyApplication.app.obbDir, "tft/companions.json") }
    /**
     * Assigned only when champions.json parses, so a failed initResource keeps whatever list was
     * loaded before.
     */
    private var champions: List<Champion>? = null
    private var companions: List<Companion>? = null


    /**
     * Any exception, such as a missing file or malformed JSON, clears companions. With reDownload
     * true it then fetches the file in the background, and the download calls this again with
     * false.
     */
    fun initCompanionsConfig(reDownload: Boolean) {
        try {
            val listType = object : TypeToken<List<Companion>>() {}.type
            val gson = Gson()
            companions = gson.fromJson(
                JsonReader(
                    InputStreamReader(
                        FileInputStream(this.tftCompanionsConfigFile), Charset.defaultCharset()
                    )
                ), listType
            )
        } catch (e: Exception) {
            companions = null
            if (reDownload) {
                downloadCompanionsConfig()
            }
        }
    }

    /**
     * 初始化英雄配置
     * @return 是否成功初始化成功
     */
    fun initResource(reDownload: Boolean = false): Boolean {
        Log.i(TAG, "initChampions...")
        val listType = object : TypeToken<List<Champion>>() {}.type
        return try {
            // Reads tftSetDir/champions.json only; the custom set unpacked into tftSetCustomDir is
            // not parsed here.
            TftUtil.champions =
                Gson().fromJson(JsonReader(FileReader(File(TftUtil.tftSetDir, "champions.json"))), listType)
            true
        } catch (e: Exception) {
            Log.e(TAG, "initChampions failed", e)
            if (reDownload) {
                // The download is queued and returns at once, so this call still returns false; a
                // later successful load comes from the unzip callback.
                downloadSet()
            }
            false
        }
    }

    /**
     * 下载 Tft 资源包并解压
     */
    private fun downloadSet() {
        Log.i(TAG, "downloadSet...")
        // Two independent requests: the set archive is unpacked into tftSetDir and the custom
        // archive into tftSetCustomDir. Each completed unzip calls initResource with reDownload
        // false, so the champions list can be re-read twice.
        Retrofit.Builder()
            .baseUrl("https://files-cdn.example")
            .build()
            .create(ResourceService::class.java)
            .downloadSet()
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(TAG, "downloadSet onFailure", t)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    Log.d(TAG, "downloadSet onResponse")
                    // A non-success status or a missing body is only logged as onResponse, with no
                    // retry and no reload.
                    if (response.isSuccessful && response.body() != null) {
                        ZipUtils.unZip(
                            tftSetDir, response.body()!!.byteStream(),
                            object : ZipUtils.IProgress {
                                override fun onComped() {
                                    Log.d(TAG, "downloadSet unzip onComped")
                                    initResource()
                                }

                                override fun onError() {
                                    Log.d(TAG, "downloadSet unzip onError")
                                }

                                override fun onProgress(currentOffset: Long) {
                                    Log.d(TAG, "downloadSet unzip onProgress")
                                }

                                override fun onStart() {
                                    Log.d(TAG, "downloadSet unzip onStart")
                                }
                            })
                    }
                }
            })
        // Runs without waiting for the first request, so the two archives can finish in either
        // order.
        Retrofit.Builder()
            .baseUrl("https://files-cdn.example")
            .build()
            .create(ResourceService::class.java)
            .downloadCustomSet()
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(TAG, "downloadCustomSet onFailure", t)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    Log.d(TAG, "downloadCustomSet onResponse")
                    if (response.isSuccessful && response.body() != null) {
                        ZipUtils.unZip(
                            tftSetCustomDir,
                            response.body()!!.byteStream(),
                            object : ZipUtils.IProgress {
                                override fun onComped() {
                                    Log.d(TAG, "downloadCustomSet unzip onComped")
                                    initResource()
                                }

                                override fun onError() {
                                    Log.d(TAG, "downloadCustomSet unzip onError")
                                }

                                override fun onProgress(currentOffset: Long) {
                                    Log.d(TAG, "downloadCustomSet unzip onProgress")
                                }

                                override fun onStart() {
                                    Log.d(TAG, "downloadCustomSet unzip onStart")
                                }
                            })
                    }
                }
            })
    }


    /**
     * 下载宠物图标路径配置
     */
    private fun downloadCompanionsConfig() {
        Retrofit.Builder()
            .baseUrl("https://assets-cdn.example")
            .build()
            .create(ResourceService::class.java)
            .downloadCompanionsConfig()
            .enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e(TAG, "downloadCompanionsConfig onFailure", t)
                }

                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    Log.d(TAG, "downloadCompanionsConfig onResponse")
                    if (response.isSuccessful && response.body() != null) {
                        // Retrofit on Android delivers callbacks on the main thread, so the file
                        // copy runs on a new thread. use closes both the body stream and the file.
                        Thread {
                            try {
                                tftCompanionsConfigFile.parentFile?.mkdirs()
                                response.body()!!.byteStream().use { input ->
                                    FileOutputStream(tftCompanionsConfigFile).use { input.copyTo(it) }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "downloadCompanionsConfig write failed", e)
                            }
                            // Runs even when the write failed. Passing false means a bad file just
                            // clears companions, with no download loop.
                            initCompanionsConfig(false)
                        }.start()
                    }
                }
            })
    }


    // 正常规则的英雄头像
    fun getChampionHead(championId: String): String {
        // Example: "Set3_Kai'Sa" lowercases to "set3_kai'sa" and, with spaces and apostrophes
        // stripped, becomes "set3_kaisa". The underscore index 4 comes from the unmodified id, so
        // substring(5) gives "kaisa".
        var s = championId.lowercase(Locale.getDefault()).replace(" ", "").replace("'", "")
        val i = championId.indexOf("_")
        if (i >= 0) {
            s = s.substring(i + 1)
        }
        // A downloaded local png is preferred. Otherwise the name is put into the online format,
        // e.g. "kaisa" into tft3_%s_mobile.
        val local = TftUtil.tftSetDir.toString() + "/champions/" + s + ".png"
        if (File(local).exists()) {
            return local
        }
        return String.format(championOnlineIconPathFormat, s)
    }

    // 羁绊图标
    fun getTraitIcon(trait: String): String {
        // Example: "Set3_Blaster" gives traits/blaster.png. With no underscore, indexOf returns
        // -1, so the whole lowercased name is used. The file's existence is not checked.
        return "${TftUtil.tftSetCustomDir}/traits/${trait.substring(trait.indexOf("_") + 1).lowercase(Locale.getDefault())}.png"
    }

    // 获取装备图片，id 小于 10 时补零
    fun getItemImg(itemId: Int): String {
        // Pads single digits, e.g. 5 gives "05.png" and 12 gives "12.png"; any value below 10,
        // including negatives, gets the leading 0.
        val s = "${if (itemId < 10) "0$itemId" else "$itemId"}.png"
        return TftUtil.tftSetDir.toString() + "/items/" + s
    }

    /**
     * Null when champions has not loaded or no id matches exactly; with duplicate ids the first in
     * file order wins.
     */
    fun getChampionDetail(championId: String): Champion? {
        return champions?.firstOrNull { it.championId == championId }
    }

    fun getCompanionIconPath(contentId: String): String? {
        println("companions:$companions")
        // Null when companions is not loaded, when no contentId matches, or when the match has no
        // loadoutsIcon.
        return companions?.firstOrNull { it.contentId == contentId }?.loadoutsIcon?.let {
            // Takes the file name from the URL's last path segment, e.g. ".../Foo.png" becomes
            // "Foo.png", which is lowercased to "foo.png" before formatting.
            val fileName = URLUtil.guessFileName(it, null, null)
            String.format(companionIconPathFormat, fileName.lowercase(Locale.getDefault()))
        }
    }
}
