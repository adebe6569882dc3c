package ng.facededup.live

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Backend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private val backend = Backend().start()

    @After fun stop() = backend.stop()

    @Test fun hostStartsCheckAndGetsOneResult() {
        Host.passClip()
        val run = Host.check(FacededupConfig(baseUrl = backend.url, subjectId = "s1"))
        run.prompts.forEach(::println)
        println(run.results)
        assertEquals(1, run.results.size)
        val r = run.results[0]
        assertEquals("captured", r.outcome)
        assertNotNull(r.encryptedPayload)
        assertTrue(backend.requests.contains("POST /v1/sdk/liveness"))
    }
}
