/*
 * Keeps a permission requester together with the permissions already granted. A requester that is
 * a Context gets wrapped in a dynamic proxy that forwards each interface call through a weak
 * reference, so the Context can still be collected.
 */
package papyrus.core.permissions

import android.content.Context
import papyrus.core.iface.IPermissionRequester
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

class PermissionRequest {
    /**
     * This is the caller's object or, for a Context, the proxy; callers use both the same way.
     */
    var requester: IPermissionRequester

    var alreadyGranted: List<String>

    constructor(requester: IPermissionRequester, alreadyGranted: List<String>) {
        this.alreadyGranted = alreadyGranted

        // A Context is only held weakly, behind a proxy, so the request does not leak it
        if (Context::class.java.isAssignableFrom(requester.javaClass)) {
            // The handler captures only this weak reference, never the requester itself.
            val tRef = WeakReference(requester)
            this.requester = Proxy.newProxyInstance(
                IPermissionRequester::class.java.classLoader,
                arrayOf(IPermissionRequester::class.java),
                object : InvocationHandler {
                    override fun invoke(
                        proxy: Any?, method: Method, args: Array<Any?>?
                    ): Any? {
                        val t = tRef.get()
                        if (t != null) {
                            // A call without arguments arrives with args as null, so an empty
                            // array is spread instead.
                            return method.invoke(t, *(args ?: arrayOf()))
                        } else {
                            // The target is gone: answer with a default value
                            val returnType = method.returnType
                            return if (returnType.isPrimitive) {
                                // Once the Context is collected, boolean methods answer false and
                                // other primitives 0.
                                if (returnType == Boolean::class.javaPrimitiveType) false else 0
                            } else {
                                null
                            }
                        }
                    }
                }) as IPermissionRequester
        } else
            this.requester = requester
    }
}
