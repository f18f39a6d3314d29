/*
 * Adapts the UDP client for script callers: a UTSCallback is wrapped as a plain function and
 * stored on its fnJS, and sending goes straight to the inherited send.
 */
package uts.sdk.modules.wrsUtsUdp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSUdpClientByJs : UTSUdpClient() {
	open fun onCallbackByJs (handle: UTSCallback?) {
		this.onCallback(if (handle == null) null else {
			// reuse the function already bound to this callback, if any
			if (handle.fnJS == null) {
				handle.fnJS = fun(data: UTSJSONObject): Unit {
					handle.invoke(data);
				};
			}
			handle.fnJS as (data: UTSJSONObject) -> Unit
		});
	}
	open fun sendByJs (params: UTSJSONObject): UTSJSONObject {
		return this.send(params);
	}
}
