package com.caltebex.kinesiology

import android.os.Looper
import com.caltebex.kinesiology.cloudserv.CloudServHeadsUpProvider
import com.caltebex.kinesiology.cloudserv.ListResult
import com.caltebex.kinesiology.cloudserv.ListResultPage
import com.caltebex.kinesiology.cloudserv.Outlet
import com.caltebex.kinesiology.cloudserv.OutletsCacheImpl
import com.caltebex.kinesiology.cloudserv.OutletsService
import com.caltebex.kinesiology.training.TrainingRepository
import com.caltebex.kinesiology.training.TrainingViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * The outlets the service gives, as the Training screen's country groups. Robolectric for the main
 * dispatcher: a plain JVM test that sets Main breaks android.os.Build for later Robolectric tests.
 */
@RunWith(RobolectricTestRunner::class)
class TrainingViewModelTest {
    @Test
    fun outletsGroupByCountrySortedWithOtherForNoCountry() {
        val outlets = listOf(Outlet(name = "Zed", country = "Spain"), Outlet(name = "Lone"),
            Outlet(name = "Bee", country = "Australia"), Outlet(name = "Abe", country = "Australia"))
        val service = object : OutletsService {
            override suspend fun listOutlets(categories: List<String>, page: ListResultPage) = Result.success(ListResult(items = outlets))
            override suspend fun viewOutlet(id: Long) = Result.failure<Outlet>(NotImplementedError())
        }
        val headsUp = object : CloudServHeadsUpProvider { override val headsUp = null }
        val model = TrainingViewModel(TrainingRepository(service, OutletsCacheImpl(Files.createTempDirectory("outlets").toFile()), headsUp))
        model.load(false)
        val end = System.currentTimeMillis() + 5_000
        while (model.countries.isEmpty() && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        // Compose state was written: leave no apply notification queued for the next test's looper
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Australia" to listOf("Abe", "Bee"), "Other" to listOf("Lone"), "Spain" to listOf("Zed")),
            model.countries.map { c -> c.name to c.outlets.map { it.name } })
    }
}
