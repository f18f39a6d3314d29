/*
 * Sends one UDP datagram built from an array of numbers, opening a new socket for each call and
 * closing it afterwards. The optional ip and port give the destination, and localPort,
 * reuseAddress and broadcast set up the socket before the send. Each outcome is reported twice: as
 * a sendSuc or sendFail event with the caller's id, passed to the function set through onCallback,
 * and as a returned object holding flag and msg.
 */
package uts.sdk.modules.wrsUtsUdp

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.toString

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress

open class UTSUdpClient {
	open var callback: ((data: UTSJSONObject) -> Unit)? = null;
	open fun onCallback (handle: ((data: UTSJSONObject) -> Unit)?) {
		callback = handle;
	}
	open fun send (params: UTSJSONObject): UTSJSONObject {
		val data = params["data"];
		var flag = false;
		var errMsg: String? = null;
		if (data != null) {
			val data = (data as UTSArray<Number>);
			val len = data.length.toInt();
			val bytes = ByteArray(len);
			for (i in 0 until(len)) {
				// toByte keeps only the low eight bits, so 255 becomes -1 (0xFF on the wire) and
				// 256 becomes 0.
				bytes[i] = data[i].toByte();
			}
			var socket: DatagramSocket? = null;
			try {
				val ip = params["ip"];
				val port = params["port"];
				// Unless both ip and port are given, the packet carries no destination address;
				// any failure from here to the send, such as an unresolvable host or a non-numeric
				// port, lands in the catch and becomes sendFail.
				val packet = if (ip != null && port != null) { DatagramPacket(bytes, len, InetAddress.getByName(ip.toString(10)), port.toString(10).toInt()) } else { DatagramPacket(bytes, len) } ;
				socket = DatagramSocket();
				val localPort = params["localPort"];
				if (localPort != null) {
					// Left unbound until the options are set, so reuseAddress takes effect.
					socket.close();
					socket = DatagramSocket(null as SocketAddress?);
				}
				val reuseAddress = params["reuseAddress"];
				if (reuseAddress != null) {
					// A value that is not a Boolean throws here and is reported as a send failure.
					socket.setReuseAddress(reuseAddress as Boolean);
				}
				val broadcast = params["broadcast"];
				if (broadcast != null) {
					socket.setBroadcast(broadcast as Boolean);
				}
				if (localPort != null) {
					socket.bind(InetSocketAddress(localPort.toString(10).toInt()));
				}
				socket.send(packet);
				socket.close();
				flag = true;
				errMsg = null;
			}
			catch (e: Throwable) {
				socket?.close();
				errMsg = e.message;
				flag = false;
			}
		} else {
			flag = false;
			errMsg = "data is null";
		}
		if (flag) {
			val result = _uO();
			result.set("opt", "sendSuc");
			result.set("id", params["id"]);
			callback?.invoke(result);
		} else {
			val result = _uO();
			result.set("opt", "sendFail");
			result.set("msg", errMsg);
			result.set("id", params["id"]);
			callback?.invoke(result);
		}
		val ret = _uO();
		ret.set("flag", flag);
		ret.set("msg", errMsg);
		return ret;
	}
}
