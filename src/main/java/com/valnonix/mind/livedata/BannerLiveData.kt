/*
 * On the main thread the value is set at once. On other threads postValue delivers it later, so
 * currentValue can still return the old value.
 */
package com.valnonix.mind.livedata

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/**
 * 可在任意线程更新的 LiveData
 */
class BannerLiveData<T> : MutableLiveData<T>() {
    fun currentValue(): T? = value

    /** 在主线程直接设置，其他线程投递 */
    fun update(newValue: T?) {
        if (Looper.myLooper() == Looper.getMainLooper()) value = newValue else postValue(newValue)
    }
}
