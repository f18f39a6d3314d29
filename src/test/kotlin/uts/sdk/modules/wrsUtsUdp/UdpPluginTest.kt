/*
 * Drives the UDP server and client classes through JUnit against real loopback sockets, with the
 * test playing the host. A peer socket on an OS-chosen loopback port receives what the plug-in
 * sends and sends datagrams for the server to report. A Recorder queues every callback event so
 * each test can read them in order. JUnit makes a new instance per test, so the server, peer and
 * recorder start fresh each time, and close stops the server and frees the peer after every test.
 * Numbers reach the plug-in both as Int and as Double, matching the doubles the host's script
 * layer passes.
 */
package uts.sdk.modules.wrsUtsUdp

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Plays the host: each UTSJSONObject handed to the callback is queued for the test to read.
open class Recorder : UTSCallback() {
	val got = LinkedBlockingQueue<UTSJSONObject>();
	override fun invoke(vararg args: Any?): Any? {
		got.add(args[0] as UTSJSONObject);
		return null;
	}
	open fun next(): UTSJSONObject? {
		// Returns null after two seconds with nothing queued, so a missing event fails at the
		// caller's !! instead of hanging.
		return got.poll(2, TimeUnit.SECONDS);
	}
}

class UdpPluginTest {
	val loopback = InetAddress.getByName("127.0.0.1");
	val peer = DatagramSocket(0, loopback);
	val server = UTSUdpServerByJs();
	val events = Recorder();

	init {
		// Without this, receive would block forever when no datagram comes; with it, receive
		// throws after 2000 ms.
		peer.soTimeout = 2000;
		server.onCallbackByJs(events);
	}

	@AfterEach
	fun close() {
		server.stopByJs();
		peer.close();
	}

	fun params(vararg pairs: Pair<String, Any?>): UTSJSONObject {
		val o = _uO();
		for ((k, v) in pairs) o.set(k, v);
		return o;
	}

	fun bytes(vararg values: Int): UTSArray<Number> {
		val a = UTSArray<Number>();
		for (v in values) a.push(v);
		return a;
	}

	fun freePort(): Int {
		// Port 0 lets the OS pick a free port, and the socket closes before returning, so the port
		// is unbound when handed to the plug-in.
		DatagramSocket(0, loopback).use { return it.localPort; };
	}

	fun receive(): DatagramPacket {
		// DatagramPacket cuts anything past 64 bytes, which is more than any test sends.
		val packet = DatagramPacket(ByteArray(64), 64);
		peer.receive(packet);
		return packet;
	}

	fun start(vararg pairs: Pair<String, Any?>): UTSJSONObject {
		// The start result goes to its own Recorder, so it never mixes with the events queue.
		val result = Recorder();
		server.startByJs(params(*pairs), result);
		return result.next()!!;
	}

	@Test
	fun clientCallbackIsSetKeptAndCleared() {
		val client = UTSUdpClientByJs();
		client.onCallbackByJs(events);
		// A second registration of the same callback must leave the fnJS value set by the first.
		val wrapper = events.fnJS;
		client.onCallbackByJs(events);
		assertSame(wrapper, events.fnJS);
		client.sendByJs(params("ip" to "127.0.0.1", "port" to peer.localPort, "data" to bytes(1), "id" to 1));
		assertEquals("sendSuc", events.next()!!["opt"]);
		client.onCallbackByJs(null);
		// With the callback cleared, this failing send must raise no event, which the 300 ms poll
		// checks.
		client.sendByJs(params("data" to null));
		assertNull(events.got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	fun clientSendsDatagramFromLocalPort() {
		val client = UTSUdpClientByJs();
		client.onCallbackByJs(events);
		val localPort = freePort();
		val ret = client.sendByJs(params("ip" to "127.0.0.1", "port" to peer.localPort.toDouble(), "data" to bytes(1, 2, 255),
			"id" to 7, "localPort" to localPort.toDouble(), "reuseAddress" to true, "broadcast" to true));
		assertEquals("{flag=true, msg=null}", ret.toString());
		val packet = receive();
		// Java bytes are signed, so 255 arrives as -1, and take(length) drops the unused buffer
		// tail.
		assertEquals(listOf<Byte>(1, 2, -1), packet.data.take(packet.length));
		assertEquals(localPort, packet.port);
		assertEquals("{opt=sendSuc, id=7}", events.next().toString());
		// No socket is left open by a send from a local port.
		val openFiles = File("/proc/self/fd").list()!!.size;
		repeat(20) { client.sendByJs(params("ip" to "127.0.0.1", "port" to peer.localPort, "data" to bytes(1), "localPort" to localPort)); };
		assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 10);
	}

	@Test
	fun clientSendFailures() {
		val client = UTSUdpClientByJs();
		client.onCallbackByJs(events);
		assertEquals("{flag=false, msg=data is null}", client.sendByJs(params("id" to 2)).toString());
		assertEquals("{opt=sendFail, msg=data is null, id=2}", events.next().toString());
		val ret = client.sendByJs(params("port" to peer.localPort, "data" to bytes(1), "id" to 3));
		assertEquals(false, ret["flag"]);
		assertNotNull(ret["msg"]);
		assertEquals("{opt=sendFail, msg=${ret["msg"]}, id=3}", events.next().toString());
		// A failed send from a local port frees that port.
		val localPort = freePort();
		assertEquals(false, client.sendByJs(params("port" to peer.localPort, "data" to bytes(1), "localPort" to localPort))["flag"]);
		// Throws if the failed send had left the port bound.
		DatagramSocket(localPort).close();
	}

	@Test
	fun serverStartsRestartsAndReportsBindErrors() {
		val port = freePort();
		assertEquals("{flag=true, msg=null}", start("port" to port.toDouble()).toString());
		// Each start closes the last socket, whose loop is blocked in receive, and rebinds.
		repeat(10) {
			// Gives the last loop time to block in receive before the next start closes its
			// socket.
			Thread.sleep(20);
			assertEquals("{flag=true, msg=null}", start("port" to port).toString());
		}
		assertEquals("{flag=false, msg=port is null}", start().toString());
		val taken = start("port" to peer.localPort);
		assertEquals(false, taken["flag"]);
		assertNotNull(taken["msg"]);
	}

	@Test
	fun serverReportsEachDatagramCutToCacheSize() {
		val port = freePort();
		start("port" to port);
		peer.send(DatagramPacket(byteArrayOf(0, 127, -128, -1), 4, loopback, port));
		val event = events.next()!!;
		assertEquals("onReceiveData", event["opt"]);
		// The signed bytes 0, 127, -128, -1 come back as 0 to 255: -128 becomes 128 and -1 becomes
		// 255.
		assertEquals(listOf(0, 127, 128, 255), event["data"]);
		assertEquals("127.0.0.1", event["host"]);
		assertEquals(peer.localPort, event["port"]);
		// With cacheSize 2, the 3-byte datagram is reported as its first two bytes.
		start("port" to port, "cacheSize" to 2);
		peer.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, loopback, port));
		assertEquals(listOf(1, 2), events.next()!!["data"]);
	}

	@Test
	fun serverSendsFromItsBoundPort() {
		val port = freePort();
		start("port" to port);
		val ret = server.sendByJs(params("ip" to "127.0.0.1", "port" to peer.localPort, "data" to bytes(9, 200), "id" to 5));
		assertEquals(true, ret["flag"]);
		val packet = receive();
		// 200 leaves as the byte -56, that is 200 - 256.
		assertEquals(listOf<Byte>(9, -56), packet.data.take(packet.length));
		assertEquals(port, packet.port);
		assertEquals("{opt=sendSuc, id=5}", events.next().toString());
	}

	@Test
	fun serverStopEndsEventsAndFreesPort() {
		// Stopping a server that never started must not throw.
		server.stopByJs();
		val port = freePort();
		start("port" to port);
		server.stopByJs();
		peer.send(DatagramPacket(byteArrayOf(1), 1, loopback, port));
		assertNull(events.got.poll(300, TimeUnit.MILLISECONDS));
		assertEquals("{flag=false, msg=data is null}", server.sendByJs(params("ip" to "127.0.0.1", "port" to peer.localPort, "data" to bytes(1), "id" to 4)).toString());
		assertEquals("{opt=sendFail, msg=data is null, id=4}", events.next().toString());
		// Binding the same port again works only because stop released it.
		assertEquals(true, start("port" to port)["flag"]);
	}
}
