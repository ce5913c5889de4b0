/*
 * Hosts a single web game in a full-screen WebView and layers splash, interstitial, reward, banner
 * and native ads around it. onCreate wires everything in order: it sets full-screen mode, gets the
 * four view models, attaches the JavaScript bridge and the page clients, loads the game, and then
 * registers observers whose callbacks mount or hide ad views. The splash phase ends in
 * finishSplash, which restores the saved system UI flags and locks landscape. The back key is
 * handled twice: onKeyDown pages back within the WebView or asks for a second press, and
 * onBackPressed is blocked while a native ad is showing.
 */
package com.valnonix.mind

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.R
import com.valnonix.mind.ad.AdController
import com.valnonix.mind.ad.interstitial.InterstitialAd
import com.valnonix.mind.ad.native_.NativeAdEvents
import com.valnonix.mind.firebase.AnalyticsSession
import com.valnonix.mind.firebase.AnalyticsTracker
import com.valnonix.mind.splash.SplashAdViewModel
import com.valnonix.mind.ui.ToponNativeSelfRenderLayout
import com.valnonix.mind.utils.ChannelUtils
import com.valnonix.mind.utils.ConnectionUtils
import com.valnonix.mind.utils.NetworkUtils
import com.valnonix.mind.utils.StatusBarUtils
import com.valnonix.mind.webview.WebEvent
import com.thinkup.nativead.api.NativeAd
import com.thinkup.nativead.api.TUNativeView
import databinding.MainActivityBinding

/**
 * 游戏宿主容器
 */
class WebviewActivity : BaseActivity<MainActivityBinding>(R.layout.layout12) {

    /** 开屏广告ViewModel */
    private lateinit var splashAdViewModel: SplashAdViewModel

    /**
     * Drives the banner: loadBanner is started by reloadBanner, and its bannerLiveData states are
     * turned into view changes by onBannerStateChanged.
     */
    private lateinit var bannerAdViewModel: BannerAdViewModel

    /**
     * Supplies native ad data, banner re-show requests and hide events, which setupNativeAd
     * observes.
     */
    private lateinit var nativeAdViewModel: NativeAdViewModel

    /**
     * Handles the launch intent, intercepts WebView resource requests, and is refreshed when a
     * self-rendered splash append is reported.
     */
    private lateinit var gameViewModel: GameViewModel

    /** Banner 广告视图 */
    private var bannerView: View?=null

    /**  广告容器 */
    private var nativeAdView: TUNativeView? = null

    /** WebView 与原生交互的桥 */
    private var webBridge: WebEvent? = null

    /** 返回键最后按下时间戳（毫秒） */
    private var lastBackPressTime = 0L

    /** 切换调试模式的点击计数  */
    private var tapCount = 0

    /** 持久状态栏保存*/
    private var savedSystemUiVisibility = -1

    /** 切换调试模式所需的点击次数 */
    private val maxTapCount=3

    //配置全屏
    private fun setFullscreenMode() {
        //Android 9.0 以下版本不处理 API < 28 直接返回，避免反射异常
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        //反射处理 Android 9.0+ 刘海屏
        val layoutParams=window.attributes
        // The field is reached by reflection, so a missing class or field is only printed, and the
        // attributes are still written back and the system bars still hidden below.
        try{
            val layoutParamsType=Class.forName("android.view.WindowManager\$LayoutParams")
            val layoutInDisplayCutoutMode=layoutParamsType.getField("layoutInDisplayCutoutMode")
            //setInt需要参数对象，传layoutParams
            layoutInDisplayCutoutMode.setInt(layoutParams,WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        }catch (e:ClassNotFoundException){
           e.printStackTrace()

        }catch (e:NoSuchFieldException){
            e.printStackTrace()
        }catch (e:IllegalAccessException){
            e.printStackTrace()
        }
        //应用修改后的布局
        window.attributes=layoutParams
        //隐藏系统栏
        hideSystemUi()
   }
    //隐藏系统UI（拆分方法，提升可读性）
    private fun hideSystemUi() {
        // Saves the flags in force before going immersive, so that finishSplash can put them back;
        // -1 means they were never saved.
        savedSystemUiVisibility = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /** 初始化Banner容器与WebView布局约束 */
    private fun layoutBannerContainer() {
        // The WebView is pinned to the parent's top and bottom, with no link to the banner's top,
        // so the banner sits over the bottom of the game instead of shrinking it. The banner is
        // then anchored at its bottom only.
        binding.bannerContainer.setBackgroundColor(Color.TRANSPARENT) // 透明背景
        binding.ivBannerDefault.visibility= View.GONE

        // WebView上下贴齐父布局
        (binding.webView.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToTop = ConstraintLayout.LayoutParams.UNSET
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }

        // Banner容器底部对齐，取消顶部约束
        (binding.bannerContainer.layoutParams as? ConstraintLayout.LayoutParams)?.apply {
            topToTop = ConstraintLayout.LayoutParams.UNSET
            bottomToBottom = R.id.id40
        }
        binding.bannerContainer.visibility = View.VISIBLE
    }

    /** 重新加载 Banner 广告 */
    private fun reloadBanner() {
        // Passes the JS bridge so the banner logic can report to the page; the result arrives
        // through bannerLiveData, which onCreate observes before calling this.
        bannerAdViewModel.loadBanner(webBridge, this)
    }

    /** 根据 Banner 状态挂载或移除 Banner 视图 */
    private fun onBannerStateChanged(state: Int?) {
        // Only LOADED and GONE act; null and any other state leave the views as they are.
        when (state) {
            BannerAdViewModel.STATE_LOADED -> {
                if (bannerView == null) {
                    // The banner view is created once and cached. If creation returns null, the
                    // field stays null and the next LOADED state tries again.
                    bannerView = bannerAdViewModel.createBannerView() ?: return
                }
                (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
                // The banner is detached from any earlier parent first, because ViewGroup.addView
                // throws when the child already has a parent; this lets a repeated LOADED state
                // remount the same view.
                binding.bannerContainer.addView(bannerView)
                binding.ivBannerDefault.visibility = View.GONE
            }
            // The cached view is only detached, not cleared, so a later LOADED state reuses it
            // without creating a new one.
            BannerAdViewModel.STATE_GONE -> {
                (bannerView?.parent as? ViewGroup)?.removeView(bannerView)
                binding.ivBannerDefault.visibility = View.GONE
            }
        }
    }

    //处理webview页面返回操作
    override fun onBackPressed() {
        //原生广告正在展示，禁止触发 webView的 返回按钮
        if (binding.nativeContainer.childCount != 0) return
        //如果webview中的交互通的返回事件，则触发
        if (binding.webView.handleBackPress()) return
        // Reached only when no native ad is mounted and handleBackPress did not consume the press.
        super.onBackPressed()
    }

    /**
     * 连续点击达到 maxTapCount 次时切换Debug调试模式
     */
    private fun toggleDebugMode(){
        // The count is not time-limited: it resets only after a toggle. Taps 1 and 2 do nothing,
        // tap 3 flips the mode, and tap 6 flips it back.
        tapCount++
        if(tapCount>=maxTapCount){
            if(ChannelUtils.isDebugMode()){
                ChannelUtils.setDebugMode(false)
                Toast.makeText(this,"Debug mode disabled",Toast.LENGTH_SHORT).show()
            }else{
                ChannelUtils.setDebugMode(true)
                Toast.makeText(this,"Debug mode enabled",Toast.LENGTH_SHORT).show()
            }
            //重置点击计数
            tapCount=0
        }
    }

    /**
     * A ready interstitial is acted on only while the splash layout is still visible; after
     * finishSplash has hidden it, later ready events are ignored.
     */
    private fun onSplashAdReady(isReady: Boolean) {
        if (isReady&&binding.splashLayout.splashRoot.isVisible) {
            splashAdViewModel.onInterstitialDismissed(this)
        }
    }
    /**
     * The flag is ignored; every emission triggers a refresh.
     */
    private fun refreshGame(isGame: Boolean) { gameViewModel.refresh() }

    /** 页面自定义拦截逻辑 **/
    inner class PageClient : WebViewClient() {
        //页面即将可见时回调
        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
        }

        /**
         * Only main-frame failures show the loading view, which doubles as a retry button in
         * onCreate; failed sub-resources leave the page as it is.
         */
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError?
        ) {
            if (request.isForMainFrame) binding.loadingLayout.loadingView.visibility = View.VISIBLE
        }

        //开始加载页面时回调
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Hides a retry view left over from an earlier failed load as soon as a new page
            // starts.
            binding.loadingLayout.loadingView.visibility = View.GONE

        }

        //页面加载完成时回调
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            binding.loadingLayout.loadingView.visibility = View.GONE
            binding.webView.visibility = View.VISIBLE
        }

        /**
         * 处理WebView渲染进程崩溃
         * @return true表示崩溃已处理，应用不会被系统直接杀死
         */
        override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            // Android 8.0以下不处理，直接交给系统
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return super.onRenderProcessGone(
                view,
                detail
            )

            // 从布局中移除并销毁WebView，防止内存泄漏
            (view?.parent as? ViewGroup)?.removeView(view)
            // After destroy the WebView must not be touched again, so the activity finishes;
            // returning true keeps the app process alive.
            view?.destroy()
            // 关闭Activity避免后续操作已销毁的WebView
            finish()
            // true: 已处理，应用不会被系统直接杀死
            return true
        }

        //拦截资源请求，交由GameViewModel处理
        override fun shouldInterceptRequest(
            view: WebView?, request: WebResourceRequest?
        ): WebResourceResponse? {
            // Any Throwable from the view model becomes null, which lets the WebView fetch the
            // resource itself rather than failing the load.
            return try {
                gameViewModel.interceptRequest(request?.url)
            } catch (e: Throwable) {
                null
            }
        }

        //WebView尝试加载任意资源时的统一拦截回调：游戏页面由webview加载，其他站点交给外部浏览器，不接触原生桥
        override fun shouldOverrideUrlLoading(
            view: WebView, request: WebResourceRequest
        ): Boolean {
            // Links to any host other than GAME_HOST open in an external app. A missing handler or
            // other startActivity failure is swallowed, and the WebView still does not navigate.
            if (request.url.host != GameViewModel.GAME_HOST) {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                return true
            }
            //由webview在此统一处理
            view.loadUrl(request.url.toString())  //返回true确保重定向由webview自身处理，立即中断原请求
            // Same-host navigations are reloaded explicitly in this WebView, and true stops the
            // original load so it does not run twice.
            return true
        }
    }

    inner class ChromeClient : WebChromeClient() {
        //监听页面加载进度
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        //同步页面title变化
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
        }

    }

    /**
     * 按键事件处理：支持网页回退和双击退出
     * 逻辑：
     * 1. 加载其他页面则返回上一页
     * 2. 停留在首页则退出应用
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is handled here only when the WebView has history; otherwise control falls through
        // to the default key handling at the end.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //拦截硬件返回键事件，防止直接退出APP 检查是否能返回
            if (binding.webView.canGoBack()) {
                //获取当前页面url和首页url
                val currentUrl = binding.webView.url
               //游戏首页的域名
                val gameHost =Uri.parse("https://game.example/apk-games/Ragdoll-Drop/index.html").host
                //域名校验：防止url为空或格式异常导致的问题
               //当前url不属于游戏域名时返回上一页面，否则提示再按一次退出
                return if(currentUrl != null && gameHost != null && !currentUrl.contains(gameHost)){
                  // The check is a substring test on the whole URL, so any page whose URL contains
                  // the game host counts as the game and goes to the exit prompt instead of back.
                  binding.webView.goBack()
                  true
                }else if (SystemClock.elapsedRealtime() - lastBackPressTime > 2000) {
                    lastBackPressTime = SystemClock.elapsedRealtime()
                    Toast.makeText(
                        this, getText(R.string.string6), Toast.LENGTH_SHORT
                    ).show()
                    true
                } else {
                    //两次按下后退出APP
                    super.onKeyDown(keyCode, event)
                }
            }
        }
        return super.onKeyDown(keyCode, event)//页面不可回退时触发父类方法
    }

    /**
     * The WebView gets a top margin equal to the status bar height in onCreate, so the base class
     * does not add its own inset.
     */
    override fun shouldInsetStatusBar(): Boolean = false

    override fun createBindingInflater(): (LayoutInflater) -> MainActivityBinding =
        MainActivityBinding::inflate

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the views are configured, so the cutout mode and immersive flags apply from
        // the first layout.
        setFullscreenMode()

        splashAdViewModel = getViewModel(SplashAdViewModel::class.java)

        bannerAdViewModel = getViewModel(BannerAdViewModel::class.java)

        nativeAdViewModel = getViewModel(NativeAdViewModel::class.java)

        gameViewModel = getViewModel(GameViewModel::class.java)

        // The intent is handed over before attach, and both happen before the first page load
        // below.
        gameViewModel.handleIntent(intent)

        gameViewModel.attach(this)

        binding.loadingLayout.loadingView.setOnClickListener {
            //重新尝试刷新网页,网络连通正常的时候，才 发送刷新页面命令
            if (NetworkUtils.isOnline(applicationContext)) {
                // Retry is skipped while offline, so tapping the loading view then does nothing.
                loadGameUrl()
            }
        }

        //创建WebView与原生交互的桥
        webBridge = WebEvent(this, binding.webView, splashAdViewModel)

        // 绑定WebView的自定义客户端
        binding.webView.apply {
            //页面加载
            webViewClient = PageClient()
            // The bridge must exist before addJavascriptInterface; page scripts reach it under the
            // name webNativeBridge.
            webChromeClient = ChromeClient()
            // 注入Native->Js,js-->Android的桥梁
            addJavascriptInterface(webBridge!!, "webNativeBridge")
        }
        //加载网页
        loadGameUrl()

        //适配状态栏留出足够的空间,避免webView内容被状态栏遮挡，布局容器在状态栏下方显示主要交互内容，提升用户的视觉体验
        val adapterStatusBarHeight =
            StatusBarUtils.getStatusBarHeight(this) //获取状态栏高度
        (binding.webView.layoutParams as? ConstraintLayout.LayoutParams)?.setMargins(
            0, adapterStatusBarHeight, 0, 0
        )
        // Order matters: observeViewModels reads ad controllers from webBridge, which must already
        // exist, and the banner observer is registered before reloadBanner asks for a banner.
        observeViewModels()
        setupNativeAd()
        layoutBannerContainer()
        bannerAdViewModel.bannerLiveData.observe(this) { onBannerStateChanged(it) }
        reloadBanner()
        observeSplashAd()
        AnalyticsTracker.trackScreen(this)
    }

    private fun loadGameUrl() {
        // Hides the retry view and shows the WebView at once, without waiting for the page;
        // onReceivedError shows the retry view again if the main frame fails.
        binding.webView.loadUrl("https://game.example/apk-games/Ragdoll-Drop/index.html")
        binding.loadingLayout.loadingView.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
    }

    /**
     * 配置原生广告并处理其可见性
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupNativeAd() {
        // When isBlocked reports true, nothing below runs, so no native ad loads and the banner
        // re-show and native hide observers are never registered.
        if (ConnectionUtils.isBlocked(this))  return

        // 初始化广告容器
        if (nativeAdView == null) {
            // Inflated once without a parent and cached; the cast fails if the layout root is not
            // a TUNativeView.
            nativeAdView = LayoutInflater.from(this)
                .inflate(R.layout.layout5, null) as TUNativeView
        }
        // May be null if the view lacks this id; renderNativeAd then passes null render info
        // along.
        val nativeRender = nativeAdView?.findViewById<ToponNativeSelfRenderLayout>(R.id.id19)
        nativeAdViewModel.loadNativeAd(this)
        nativeAdViewModel.nativeAdData.observe(this) { nativeAd ->
            renderNativeAd(nativeRender, nativeAd)
        }
        nativeAdViewModel.bannerStateData.observe(this) { showBanner ->
            updateBannerState(showBanner)
        }
        nativeAdViewModel.nativeHideData.observe(this) {
            hideNativeContainer()
        }
    }

    private fun renderNativeAd(nativeRender: ToponNativeSelfRenderLayout?, nativeAd: NativeAd?) {
        // The ad-free flag wins over any delivered ad, and the container is hidden instead.
        if (NativeAdViewModel.isAdFree) {
            binding.nativeAdContainer.setHidden(true)
            return
        }
        // A null ad leaves whatever is already shown in place.
        if (nativeAd != null) {
            (nativeAdView?.parent as? ViewGroup)?.removeView(nativeAdView)

            // Prepare info is built from the render layout before the ad is rendered into the
            // cached view and prepared, and only then is the view handed to the container.
            val info = nativeRender?.buildPrepareInfo(nativeAd)
            nativeAd.renderAdContainer(nativeAdView, nativeRender)
            nativeAd.prepare(nativeAdView, info)
            binding.nativeAdContainer.setAdView(nativeAdView)
        }
    }

    /**
     * Re-publishing the current banner state makes onBannerStateChanged run again, which remounts
     * a loaded banner; false does nothing.
     */
    private fun updateBannerState(showBanner: Boolean) {
        if (showBanner) {
            val currentBannerState = bannerAdViewModel.bannerLiveData.currentValue()
            bannerAdViewModel.bannerLiveData.update(currentBannerState)
        }
    }

    private fun hideNativeContainer() {
        binding.nativeAdContainer.setHidden()
    }

    private fun observeViewModels() {
        // The debug toggle lives on the splash layout, so it can only be tapped while the splash
        // is showing.
        binding.splashLayout.debugToggle.setOnClickListener { toggleDebugMode() }

        splashAdViewModel.loadCompleteData.observe(this) { startSplashAd(it) }
        splashAdViewModel.fallbackAdData.observe(this) { startInterstitialAd(it) }
        splashAdViewModel.interAdClosedData.observe(this) { finishSplash(it) }
        splashAdViewModel.interAdReadyData.observe(this) { onSplashAdReady(it) }

        splashAdViewModel.selfRenderAppendData.observe(this) { refreshGame(it) }

        // Both controllers come from the bridge's shared cache, so the page and this activity use
        // the same instances; both are null when the bridge is null.
        val interAd = webBridge?.getOrCreateAd("ad_interstitial") //插页广告controller
        val rewardAd = webBridge?.getOrCreateAd("ad_reward") // 激励广告controller
        (interAd as? InterstitialAd)?.setCloseListener(AdCloseCallback(rewardAd, this))

        // Either way the splash waits at most 1000 ms for loading to complete; the interstitial
        // and reward strategy is bound only when an interstitial controller exists.
        if (interAd == null) {
            splashAdViewModel.loadCompleteWithTimeout(1000)
        } else {
            splashAdViewModel.bindInterAdStrategy(interAd, rewardAd)
            splashAdViewModel.loadCompleteWithTimeout(1000)
        }
    }

    /**
     * Used as the interstitial close listener. It holds the reward controller, so isVisible
     * reports the reward ad's visibility, not the interstitial's.
     */
    inner class AdCloseCallback(
        private val adController: AdController?,
        private val activity: WebviewActivity
    ) : NativeAdEvents.NativeAdListener {
        override fun onAdClosed() {
            // When the interstitial closes, a reward ad is offered next; if none can be shown, the
            // user sees a toast instead.
            if (!activity.splashAdViewModel.tryShowRewardAd(activity))
                Toast.makeText(activity, R.string.string16, Toast.LENGTH_SHORT).show()
        }

        override fun isVisible(): Boolean {
            // A null controller counts as not visible.
            return adController != null && adController.isAdVisible()
        }
    }

    private fun observeSplashAd() {
        // The no-ad entry is shown after a reward is earned and hidden once ad-free mode is
        // active; tapping it tries to show a reward ad.
        binding.layoutNoAd.setOnClickListener { showNoAdToast() }
        splashAdViewModel.rewardEarnedData.observe(this) { showNoAdLayout() }
        splashAdViewModel.adFreeActiveData.observe(this) {
            hideNoAdLayout()
        }
    }

    private fun showNoAdToast() {
        if (!splashAdViewModel.tryShowRewardAd(this))
            Toast.makeText(this, R.string.string16, Toast.LENGTH_SHORT).show()
    }

    private fun showNoAdLayout() {
        binding.layoutNoAd.visibility = View.VISIBLE
    }

    private fun hideNoAdLayout() {
        binding.layoutNoAd.visibility = View.GONE
        // The toast is shown on each ad-free emission, even when the layout was already hidden.
        Toast.makeText(this, R.string.string2, Toast.LENGTH_SHORT).show()
    }

    /**
     * Started from loadCompleteData; a false value means no splash ad is shown.
     */
    private fun startSplashAd(isEnable: Boolean) {
        if (isEnable) {
            splashAdViewModel.showHotBootAd(this)
        }
    }

    /**
     * Started from fallbackAdData, so it runs only when the view model reports a fallback.
     */
    private fun startInterstitialAd(isEnable: Boolean) {
        if (isEnable) {
            splashAdViewModel.showInterstitialAd(this)
        }
    }

    /**
     * The flag is ignored: any interstitial-closed emission ends the splash phase, tells the page
     * through the bridge and restores the system bars.
     */
    private fun finishSplash(isEnable: Boolean) {
        binding.splashLayout.splashRoot.visibility = View.GONE
        webBridge?.notifySplashClosed()
        //布局事件触发后，恢复系统 UI（状态栏/底部导航）
        if (savedSystemUiVisibility != -1) window.decorView.systemUiVisibility = savedSystemUiVisibility
        // 锁定横屏（0=LANDSCAPE，8=reverseLandscape）
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
    /**
     * Pauses the shared AdController state while the activity is in the background; onResume
     * clears it and starts an analytics session.
     */
    override fun onPause() {
        super.onPause()
        AdController.setPaused(true)
    }

    override fun onResume() {
        super.onResume()
        AdController.setPaused(false)
        AnalyticsSession.startSession()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results go to the analytics tracker after the base class has handled them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AnalyticsTracker.onPermissionResult(
            requestCode,
            permissions,
            grantResults
        )
    }

    /**
     * Ad cleanup runs before super.onDestroy, while the views and bridge are still held by this
     * activity.
     */
    override fun onDestroy() {
        binding.nativeAdContainer.setHidden(true)
        webBridge?.destroyAds()
        super.onDestroy()
    }
}
