/*
 * A FrameLayout with two roles. Once a callback is set, it builds title, media, call-to-action and
 * close views for MAX to bind to, reporting attach as onShow and close clicks as onClose. As a
 * page container, setAdView swaps in another ad view and setHidden toggles it.
 */
package com.valnonix.mind.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R

/**
 * 原生广告容器：作为 MAX 原生广告的主视图时带有标题、图片、按钮与关闭按钮；
 * 在页面中作为原生广告的容器（setAdView / setHidden）
 */
class NativeAdContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface NativeAdViewCallback {
        fun onShow()

        fun onClose()
    }

    private var callback: NativeAdViewCallback? = null
    private var mainImage: ImageView? = null

    fun setCallback(callback: NativeAdViewCallback) {
        this.callback = callback
        // Views are built only the first time, because mainImage stays set afterwards.
        if (mainImage == null) buildAdViews()
    }

    fun getCallback(): NativeAdViewCallback? = callback

    /** 以 MAX 绑定的 id 构建广告视图 */
    private fun buildAdViews() {
        setBackgroundColor(context.getColor(R.color.native_background))
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        column.addView(TextView(context).apply {
            id = R.id.nativeTitle
            setTextColor(context.getColor(R.color.native_text))
            textSize = 20f
        })
        mainImage = ImageView(context).apply { id = R.id.nativeMedia }
        // The media row is 400 pixels high and is not scaled for screen density.
        column.addView(mainImage, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 400))
        column.addView(TextView(context).apply {
            id = R.id.nativeCallToAction
            setText(R.string.app_name)
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.splash_text))
            setBackgroundColor(context.getColor(R.color.call_to_action))
        })
        addView(column)
        addView(TextView(context).apply {
            id = R.id.nativeClose
            setText(R.string.close)
            setTextColor(context.getColor(R.color.native_text))
            setPadding(24, 24, 24, 24)
            setOnClickListener { callback?.onClose() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.TOP))
    }

    fun setMainDrawable(drawable: Drawable?) {
        mainImage?.setImageDrawable(drawable)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Fires on every attach, so re-attaching the view reports another show.
        callback?.onShow()
    }

    /** 隐藏或重新显示容器 */
    fun setHidden(hidden: Boolean = true) {
        // GONE also frees the space the container took up in the layout.
        visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /** 用广告视图替换容器内容并显示 */
    fun setAdView(adView: View?) {
        // This also removes the views made by buildAdViews, while mainImage still points to the
        // removed image.
        removeAllViews()
        adView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
        // A null adView leaves the container empty but visible.
        setHidden(false)
    }
}
