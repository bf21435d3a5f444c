/*
 * Tests that PermissionRequest stores a plain requester as given, but replaces a Context requester
 * with a proxy that lets the Context be garbage-collected.
 */
package papyrus.core.permissions

import android.content.Context
import android.content.ContextWrapper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import papyrus.core.iface.IPermissionRequester
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class PermissionRequestTest {
    /**
     * Being both a Context and a requester is what makes PermissionRequest wrap it in a proxy.
     */
    class Requester(base: Context) : ContextWrapper(base), IPermissionRequester

    @Test
    fun keepsPlainRequesterAndHoldsContextWeakly() {
        val plain = object : IPermissionRequester {}
        val granted = listOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
        val request = PermissionRequest(plain, granted)
        assertSame(plain, request.requester)
        assertSame(granted, request.alreadyGranted)

        var context: Requester? = Requester(RuntimeEnvironment.getApplication())
        val ref = WeakReference(context)
        val proxied = PermissionRequest(context!!, granted).requester
        assertFalse(proxied is Context)
        assertEquals(context.hashCode(), proxied.hashCode())
        context = null
        // Polls up to 50 times, about one second, because System.gc is only a hint.
        for (i in 1..50) if (ref.get() != null) { System.gc(); Thread.sleep(20) }
        assertNull(ref.get())
        // Once the context is collected, the proxy returns defaults: a zero hash, a null string,
        // and inequality even with itself.
        assertEquals(0, proxied.hashCode())
        assertNull(proxied.toString())
        assertFalse(proxied.equals(proxied))
    }
}
