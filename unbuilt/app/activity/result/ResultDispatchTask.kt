/*
 * Runs one deferred result-delivery step, chosen by kind, on a registry object. Kind 0 looks up
 * the key for the request code and either hands the new result to a registered callback or stores
 * it. Kind 1 turns a SendIntentException into a failure Intent and passes it on with result code
 * 0. Any other kind passes the payload to the j method of an object reached through target.
 */
package app.activity.result

import android.content.Intent
import android.content.IntentSender
import app.activity.result.k_2

/**
 * target and payload are cast to the types their kind expects, so a mismatched pair throws
 * ClassCastException when run is called.
 */
class ResultDispatchTask(
    val requestCode: Int,
    val kind: Int,
    val target: Any?,
    val payload: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            DISPATCH_PENDING -> {
                val registry = target as k_2
                val newResult = (payload as F.d_2).g
                // An unknown request code has no key, and the result is then dropped.
                val key = registry.a_3.get(requestCode) as String?
                if (key != null) {
                    val callbackAndContract = registry.e.get(key) as d.f_2?
                    if (callbackAndContract?.a == null) {
                        // No callback registered yet: keep the result until one is
                        registry.g.remove(key)
                        registry.f.put(key, newResult)
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val callback = callbackAndContract.a as d.b_2<Any?>
                        // The callback runs only when remove returns true, so a key already
                        // removed from that set never receives the result.
                        if (registry.d.remove(key)) {
                            callback.a(newResult)
                        }
                    }
                }
            }
            DISPATCH_FAIL -> {
                val registry = target as k_2
                val e = payload as IntentSender.SendIntentException
                // The action and extra names are those used by the androidx intent-sender
                // contract, so that contract can find the exception in the Intent.
                registry.a(
                    requestCode, 0,
                    Intent()
                        .setAction(
                            "androidx.activity.result.contract.action.INTENT_SENDER_REQUEST"
                        )
                        .putExtra(
                            "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                            e
                        )
                )
            }
            else -> {
                val registry = (target as V0.d_2).c
                        as b0.c_2
                registry.j(requestCode, payload)
            }
        }
    }

    private companion object {
        const val DISPATCH_PENDING = 0
        const val DISPATCH_FAIL = 1
    }
}
