/*
 * Builds the app's ViewModels from the shared AppContainer. create checks the requested class
 * against AuthViewModel, HomeViewModel and JipJipViewModel, in that order, and builds the first
 * match with its dependencies from the container. Any other class throws IllegalArgumentException.
 */
package com.eldetra.app.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.eldetra.app.jipjip.ui.JipJipViewModel
import com.eldetra.app.ui.auth.AuthViewModel
import com.eldetra.app.ui.home.HomeViewModel

class AppViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when {
            // isAssignableFrom also matches a requested supertype, so the first branch that fits
            // decides which ViewModel is built.
            modelClass.isAssignableFrom(AuthViewModel::class.java) ->
                AuthViewModel(container.authRepository, container.deviceRepository) as T
            modelClass.isAssignableFrom(HomeViewModel::class.java) ->
                HomeViewModel(container.homeRepository, container.vpnRepository, container.vpnLauncher) as T
            modelClass.isAssignableFrom(JipJipViewModel::class.java) ->
                container.newJipJipViewModel() as T
            else -> throw IllegalArgumentException("Unknown ViewModel: ${modelClass.name}")
        }
    }
}
