package com.mirivia.app720.splash.viewmodel

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.app720.ui.ViewState
import kotlinx.coroutines.Job

/** Holds the splash screen's state; [job] is the activity's coroutine job, cancelled with the model. */
class SplashViewModel(private val job: Job) : ViewModel() {
    private val state = MutableLiveData<ViewState<*>?>()
    val viewState: LiveData<ViewState<*>?> = state

    /** Sets the state at once on the main thread, else posts it there. */
    fun updateState(newState: ViewState<Any?>) {
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = newState else state.postValue(newState)
    }

    override fun onCleared() = job.cancel()
}
