/*
 * A self-render layout for a TopOn native ad that shows only the ad's title. buildPrepareInfo
 * fills in the title and returns prepare info that names the title as the only clickable view.
 */
package com.valnonix.mind.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import app.R
import com.thinkup.nativead.api.NativeAd
import com.thinkup.nativead.api.TUNativePrepareInfo

/**
 * TopOn 自渲染原生广告布局
 */
class ToponNativeSelfRenderLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val titleView = TextView(context).apply {
        setTextColor(context.getColor(R.color.native_text))
        setBackgroundColor(context.getColor(R.color.native_background))
        setPadding(24, 24, 24, 24)
    }

    init {
        addView(titleView)
    }

    /** 填充素材并返回可点击视图 */
    fun buildPrepareInfo(nativeAd: NativeAd): TUNativePrepareInfo {
        titleView.text = nativeAd.title
        return TUNativePrepareInfo().apply { clickViewList = listOf(titleView) }
    }
}
