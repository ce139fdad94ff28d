package com.mirivia.app720.splash

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mirivia.app720.splash.viewmodel.SplashViewModel

/**
 * Simple Factory for ViewModel instantiation.
 * Only supports the [SplashViewModel] class.
 */
class ViewModelFactory(
    private val viewModelClass: Class<*>,
    private val activity: SplashActivity
) : ViewModelProvider.Factory {

    /**
     * Accepts any requested class that viewModelClass is assignable to. It always builds a
     * SplashViewModel around the activity's job; any other class throws.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        // Validate the ViewModel class
        if (modelClass.isAssignableFrom(viewModelClass)) {
            @Suppress("UNCHECKED_CAST")
            return SplashViewModel(activity.job) as T
        }

        // Throw an exception if the class is not supported
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
