/*
 * Exposes the UDP server to script callers by turning each UTSCallback into a plain function
 * stored on its fnJS, so repeated calls pass the same function to onCallback and start. stop and
 * send are forwarded unchanged.
 */
package uts.sdk.modules.wrsUtsUdp

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSUdpServerByJs : UTSUdpServer() {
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
	open fun startByJs (params: UTSJSONObject, callback: UTSCallback): Unit {
		if (callback.fnJS == null) {
			callback.fnJS = fun(data: UTSJSONObject): Unit {
				callback.invoke(data);
			};
		}
		this.start(params, callback.fnJS as (data: UTSJSONObject) -> Unit);
	}
	open fun stopByJs (): Unit {
		this.stop();
	}
	open fun sendByJs (params: UTSJSONObject): UTSJSONObject {
		return this.send(params);
	}
}
