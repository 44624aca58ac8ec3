package eu.z4.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HarnessTest {
    @Test
    fun appResourcesLoad() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("example.z4", app.packageName)
        assertEquals("Z4", app.getString(example.z4.R.string.app_name))
    }
}
