/*
 * Runs a UDP listener on a chosen port that hands every received datagram to the registered
 * callback, and lets the same bound socket send datagrams. start first stops any earlier listener,
 * binds a new socket and gives the blocking receive loop to the io dispatcher. Its callback
 * argument gets only the start result, while receive and send events go to the function set with
 * onCallback. stop closes the socket, which makes the pending receive throw and ends the loop,
 * then waits on receiveLock until the loop has released it.
 */
package uts.sdk.modules.wrsUtsUdp

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts._uO
import io.dcloud.uts.toString

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.locks.ReentrantLock

/**
 * Udp server
 */
open class UTSUdpServer {
	open var callback: ((data: UTSJSONObject) -> Unit)? = null;
	open fun onCallback(handle: ((data: UTSJSONObject) -> Unit)?) {
		this.callback = handle;
	}
	open var serverSocket: DatagramSocket? = null;
	// Held by the receive loop while it runs.
	open var receiveLock = ReentrantLock();
	open fun start (params: UTSJSONObject, callback: (data: UTSJSONObject)-> Unit): Unit {
		// Stopping first means a second start on the same port does not clash with the socket from
		// an earlier start.
		this.stop();
		val port = params["port"];
		var flag = false;
		var errMsg: String? = null;
		if(port!=null){
			val port = port.toString(10).toInt();
			var opened: DatagramSocket? = null;
			try{
				// 创建一个DatagramSocket对象, 并指定监听的端口号
				val socket = DatagramSocket(null as SocketAddress?);
				opened = socket;
				val reuseAddress = params["reuseAddress"];
				if (reuseAddress != null) {
					socket.setReuseAddress(reuseAddress as Boolean);
				}
				val broadcast = params["broadcast"];
				if (broadcast != null) {
					socket.setBroadcast(broadcast as Boolean);
				}
				socket.bind(InetSocketAddress(port));
				// Success is recorded as soon as the bind works, before the receive loop has
				// begun.
				this.serverSocket = socket;
				flag = true;
				errMsg = null;
				UTSAndroid.getDispatcher("io").async(fun(taskParam: Any?){
					val size = params["cacheSize"];
					// cacheSize limits the datagram size: with the default of 1024, a 1500-byte
					// datagram arrives as its first 1024 bytes.
					val bufferSize = if (size != null) { size.toString(10).toInt() } else { 1024 } ;
					// One buffer serves every packet; its bytes are copied into receiveBytes
					// before the next receive overwrites them.
					val bytes = ByteArray(bufferSize);
					var isReceiving = true;
					this.receiveLock.lock();
					while (isReceiving) {
						try {
							val packet = DatagramPacket(bytes, bufferSize);
							socket.receive(packet);
							val data = packet.getData();
							val len = packet.getLength();
							val receiveBytes = UTSArray<Number>();
							for (i in 0 until(len)) {
								// Each byte is pushed as its unsigned value, so 0xFF reaches the callback as 255.
								receiveBytes.push(UTSNumber.from(data[i].toInt() and 0xFF));
							}
							val result = _uO();
							result.set("data", receiveBytes);
							val address = packet.getAddress();
							if (address != null) {
								result.set("host", address.getHostAddress());
							}
							result.set("port", packet.getPort());
							result.set("opt", "onReceiveData");
							this.callback?.invoke(result);
						}
						catch (e: Throwable) {
							// Any failure, including the one raised when stop closes the socket,
							// ends the loop for good.
							isReceiving = false;
						}
					}
					this.receiveLock.unlock();
				}, null);
			}
			catch (e: Throwable) {
				opened?.close();
				errMsg = e.message;
			}
		} else {
			flag = false;
			errMsg = "port is null";
		}
		val ret = _uO();
		ret.set("flag", flag);
		ret.set("msg", errMsg);
		callback(ret);
	}
	open fun stop (): Unit {
		val serverSocket_ = this.serverSocket;
		if(serverSocket_!=null){
			serverSocket_.close();
			// A receive blocked on the socket keeps its port bound until it returns, so wait for the
			// loop to end. The lock is reentrant: stop() from the event callback does not wait.
			this.receiveLock.lock();
			this.receiveLock.unlock();
			// After this, send finds no socket and takes its failure branch until start binds a
			// new one.
			this.serverSocket = null;
		}
	}
	open fun send (params: UTSJSONObject): UTSJSONObject {
		val data = params["data"];
		var flag = false;
		var errMsg: String? = null;
		val serverSocket_ = this.serverSocket;
		if (data != null && serverSocket_ != null) {
			val data = (data as UTSArray<Number>);
			val len = data.length.toInt();
			val bytes = ByteArray(len);
			for (i in 0 until(len)) {
				bytes[i] = data[i].toByte();
			}
			try {
				val ip = params["ip"];
				val port = params["port"];
				val packet = if (ip != null && port != null) {
					DatagramPacket(bytes, len, InetAddress.getByName(ip.toString(10)), port.toString(10).toInt())
				} else {
					DatagramPacket(bytes, len)
				};
				// Sending from the listening socket makes outgoing packets leave from the bound
				// port.
				serverSocket_.send(packet);
				flag = true;
				errMsg = null;
			}
			catch (e: Throwable) {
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
			this.callback?.invoke(result);
		} else {
			val result = _uO();
			result.set("opt", "sendFail");
			result.set("msg", errMsg);
			result.set("id", params["id"]);
			this.callback?.invoke(result);
		}
		val ret = _uO();
		ret.set("flag", flag);
		ret.set("msg", errMsg);
		return ret;
	}
}
