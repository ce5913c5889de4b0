/*
 * Gives activities a view binding created in onCreate, an optional top padding equal to the status
 * bar height, and view models scoped to the activity. BaseApplication keeps the running
 * Application so that code without a context can look it up.
 */
package com.valnonix.mind

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.valnonix.mind.utils.StatusBarUtils

/**
 * Activity 基类：由 createBindingInflater 创建视图绑定，并提供 ViewModel
 *
 * @param layoutId 绑定所填充的布局
 */
abstract class BaseActivity<VB : ViewBinding>(@LayoutRes protected val layoutId: Int) : ComponentActivity() {

    /**
     * Set only in onCreate. Because it is lateinit, reading it before onCreate throws.
     */
    protected lateinit var binding: VB

    protected abstract fun createBindingInflater(): (LayoutInflater) -> VB

    /** 是否为状态栏留出顶部空间 */
    protected open fun shouldInsetStatusBar(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createBindingInflater().invoke(layoutInflater)
        setContentView(binding.root)
        if (shouldInsetStatusBar()) {
            // setPadding sets all four sides, so any padding declared on the layout's root is
            // replaced. If the status bar dimension is not found, the top padding is 0.
            binding.root.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0)
        }
    }

    /**
     * The ViewModelProvider is scoped to this activity, so repeated calls with the same class
     * return the same instance.
     */
    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T = ViewModelProvider(this)[modelClass]
}

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Until this runs, getApplication throws because instance is lateinit.
        instance = this
    }

    companion object {
        private lateinit var instance: Application

        @JvmStatic
        fun getApplication(): Application = instance
    }
}
