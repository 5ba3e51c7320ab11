/*
 * Loads one outlet through the repository and exposes its display fields as Compose state, plus an
 * intent to open a street view at its coordinates. load launches a coroutine that collects each
 * result from fetchOutlet, clearing isLoading and either replacing details and the stored outlet
 * or showing the error message. reload repeats the fetch for the currently shown outlet, and
 * intentForMap depends on an earlier successful load.
 */
package com.caltebex.kinesiology.training

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.caltebex.kinesiology.cloudserv.ImageSize
import com.caltebex.kinesiology.cloudserv.Outlet
import com.caltebex.kinesiology.common.BaseViewModel
import kotlinx.coroutines.launch

class OutletViewModel(private val repository: TrainingRepository = TrainingRepository()) :
    BaseViewModel(), BaseViewModel.ReloadSupport {

    data class Details(
        val outletId: Long? = null,
        val name: String = "",
        val about: String? = null,
        val imageSrc: String? = null,
        val phone: String? = null,
        val email: String? = null,
        val address: String? = null,
    )

    /**
     * Raw outlet kept only for its coordinates in intentForMap; replaced on each successful
     * result.
     */
    private var outlet: Outlet? = null
    /**
     * Backed by mutableStateOf so composables reading details recompose when a result replaces it;
     * exposed read-only through details.
     */
    private var detailsInternal: Details by mutableStateOf(Details())
    val details: Details get() = detailsInternal

    fun load(outletId: Long?, loadCached: Boolean) {
        // A null id skips fetching and only shows an error, leaving details unchanged.
        if (outletId != null) {
            isLoading = true
            viewModelScope.launch {
                // Every emitted result clears isLoading; success replaces details whole, with a
                // null name shown as "?".
                repository.fetchOutlet(outletId, loadCached)
                    .collect { res ->
                        isLoading = false
                        res.fold(
                            { outlet ->
                                detailsInternal = Details(
                                    outletId = outlet.id,
                                    name = outlet.name ?: "?",
                                    about = outlet.about,
                                    imageSrc = outlet.image?.urlForSize(ImageSize.LARGE),
                                    phone = outlet.phone,
                                    email = outlet.email,
                                    address = outlet.displayAddress,
                                )
                                this@OutletViewModel.outlet = outlet
                            },
                            { error ->
                                showError(error.localizedMessage)
                            }
                        )
                    }
            }
        } else showError("Invalid Outlet")
    }

    /**
     * Returns null unless a loaded outlet has both latitude and longitude; setPackage limits the
     * intent to the Maps app.
     */
    fun intentForMap(): Intent? {
        return outlet?.latitude?.let { lat ->
            outlet?.longitude?.let { lng ->
                val uri = Uri.parse("google.streetview:cbll=${lat},${lng}")
                Intent(Intent.ACTION_VIEW, uri).apply { setPackage("com.google.android.apps.maps") }
            }
        }
    }

    override fun reload() {
        // Does nothing until a result has set outletId, then fetches again with loadCached false.
        details.outletId?.let { load(it, false) }
    }
}
