/*
 * State holder for the splash screen: a private MutableLiveData exposed read-only as viewState,
 * plus a coroutine job that is cancelled in onCleared so work started on it stops with the model.
 */
package com.mirivia.app720.splash.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mirivia.app720.ui.ViewState
import kotlinx.coroutines.Job

/** Holds the splash screen's state; [job] is the activity's coroutine job, cancelled with the model. */
class SplashViewModel(private val job: Job) : ViewModel() {
    private val state = MutableLiveData<ViewState<*>?>()
    val viewState: LiveData<ViewState<*>?> = state

    /** Sets the state (every caller is on the main thread). */
    fun updateState(newState: ViewState<Any?>) {
        state.value = newState
    }

    override fun onCleared() = job.cancel()
}
