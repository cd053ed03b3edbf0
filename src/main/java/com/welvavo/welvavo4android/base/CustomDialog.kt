package com.welvavo.welvavo4android.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.util.DensityUtils

/**
 * Dialog configured entirely by Builder. themeResId is the Builder's resStyle, or dialog_untran
 * when that stayed -1.
 */
class CustomDialog(builder: Builder, themeResId: Int) :
    Dialog(builder.context, themeResId) {
    private var mContext: Context
    private var height: Int
    private var width: Int
    private var cancelTouchout: Boolean
    private var view: View
    private var resAnim: Int
    private var showPosition: Int

    /**
     * Builder values are copied here, so changing the Builder after build() does not affect this
     * dialog.
     */
    init {
        this.mContext = builder.context
        this.width = builder.width
        this.height = builder.height
        this.cancelTouchout = builder.cancelTouchout
        // The Builder's view must be set before build(), or reading this lateinit property throws.
        this.view = builder.view
        this.resAnim = builder.resAnim
        this.showPosition = builder.position

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(view)
        setCanceledOnTouchOutside(cancelTouchout)

        // -1 is the Builder's "not set" value and falls back to shake_dialog_adim_style.
        if (resAnim == -1) {
            resAnim = R.style.shake_dialog_adim_style
        }

        val mWindow = window
        val params = mWindow?.attributes
        // Defaults to Gravity.CENTER unless setDialogPosition was called.
        params?.gravity = showPosition
        // -1 means no width was set: use 80% of the screen width and wrap the height
        if (width == -1) {
            // For example, a 1080px-wide screen gives 864px. Any Builder height is ignored on this
            // path.
            width = (context.resources.displayMetrics.widthPixels * 0.80).toInt()
            height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // With an explicit width, the Builder height is used as given. Its default of 0 is not
        // replaced, so set a height alongside the width.
        params!!.height = height
        params.width = width
        mWindow?.attributes = params
        mWindow?.setWindowAnimations(resAnim)


    }

    /**
     * Hides the soft keyboard while the window token still exists, which is why this runs before
     * super.dismiss().
     */
    override fun dismiss() {
        val focusView: View? = currentFocus
        if (focusView is TextView) {
            val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm!!.hideSoftInputFromWindow(focusView.windowToken, 0)
        }
        super.dismiss()
    }

    /**
     * Width, resStyle and resAnim use -1 to mean "not set".
     */
    class Builder(var context: Context) {
        var width = -1
        var height = 0
        var cancelTouchout = true
        lateinit var view: View
        var resStyle = -1
        var resAnim = -1
        var position = Gravity.CENTER


        /**
         * This is the custom layout added to dialog.
         *
         * @param resView
         * @return
         */
        fun setView(resView: Int): Builder {
            // Inflated without a parent, so the layout root's own size attributes do not apply.
            // The dialog size comes from width and height.
            view = LayoutInflater.from(context).inflate(resView, null)
            return this
        }

        /**
         * This is the custom layout added to dialog.
         *
         * @param view
         * @return
         */
        fun setView(view: View): Builder {
            this.view = view
            return this
        }

        /**
         * Width of dialog in PX
         *
         * @param width
         * @return
         */
        fun setWidthPX(width: Int): Builder {
            this.width = width
            return this
        }

        /**
         * Height of dialog in PX
         *
         * @param height
         * @return
         */
        fun setHeightPX(height: Int): Builder {
            this.height = height
            return this
        }

        /**
         * Width of dialog in Dp
         *
         * @param dpVal
         * @return
         */
        fun setWidthDP(dpVal: Int): Builder {
            this.width = DensityUtils.dp2px(context, dpVal)
            return this
        }

        /**
         * Height of dialog in Dp
         *
         * @param dpVal
         * @return
         */
        fun setHeightDP(dpVal: Int): Builder {
            this.height = DensityUtils.dp2px(context, dpVal)
            return this
        }

        /**
         * Width of dialog in Dimen
         *
         * @param dimenRes
         * @return
         */
        fun setWidthDimenRes(dimenRes: Int): Builder {
            // The dimension is converted to whole pixels, dropping any fraction.
            width = context.resources.getDimensionPixelOffset(dimenRes)
            return this
        }

        /**
         * Height of dialog in Dimen
         *
         * @param dimenRes
         * @return
         */
        fun setHeightDimenRes(dimenRes: Int): Builder {
            height = context.resources.getDimensionPixelOffset(dimenRes)
            return this
        }

        /**
         * Style for dialog
         *
         * @param resStyle
         * @return
         */
        fun setDialogStyle(resStyle: Int): Builder {
            this.resStyle = resStyle
            return this
        }

        /**
         * Anim for Dialog
         *
         * @param resAnim
         * @return
         */
        fun setDialogAnim(resAnim: Int): Builder {
            this.resAnim = resAnim
            return this
        }

        /**
         * Position of dialog
         * @param position
         * @return
         */
        fun setDialogPosition(position: Int): Builder {
            this.position = position
            return this
        }

        /**
         * Click outside cancelable
         *
         * @param cancelTouchout
         * @return
         */
        fun cancelTouchout(cancelTouchout: Boolean): Builder {
            this.cancelTouchout = cancelTouchout
            return this
        }

        /**
         * Click event to the control in view
         *
         * @return
         */
        fun addViewOnclick(viewRes: Int, listener: View.OnClickListener): Builder {
            // Looks the id up in the current view, so call this after either setView.
            view.findViewById<View>(viewRes).setOnClickListener(listener)
            return this
        }


        /**
         * Build a dialog
         *
         * @return
         */
        fun build(): CustomDialog {
            return if (resStyle != -1) {
                CustomDialog(this, resStyle)
            } else {
                CustomDialog(this, R.style.dialog_untran)
            }
        }
    }
}
