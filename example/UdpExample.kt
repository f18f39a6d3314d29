// Plays the host app's script layer: one call a line from standard input, e.g.
//   server.start port=9000 cacheSize=8 reuseAddress=true
//   client.send ip=127.0.0.1 port=9000 data=1,2,3 id=1 localPort=9002 broadcast=true
//   server.send ip=127.0.0.1 port=9001 data=1,2,255 id=3
//   server.stop
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import uts.sdk.modules.wrsUtsUdp.UTSUdpClientByJs
import uts.sdk.modules.wrsUtsUdp.UTSUdpServerByJs

open class Printer(val label: String) : UTSCallback() {
	override fun invoke(vararg args: Any?): Any? {
		println("$label: ${args[0]}");
		return null;
	}
}

// The script layer hands numbers over as doubles.
fun value(text: String): Any {
	return if (text == "true" || text == "false") text.toBoolean() else text.toDoubleOrNull() ?: text;
}

fun params(words: List<String>): UTSJSONObject {
	val o = _uO();
	for (word in words) {
		val (key, text) = word.split("=", limit = 2) + "";
		if (key == "data") {
			val data = UTSArray<Number>();
			for (n in text.split(",")) data.push(n.toDouble());
			o.set(key, data);
		} else {
			o.set(key, value(text));
		}
	}
	return o;
}

fun main() {
	val server = UTSUdpServerByJs();
	val client = UTSUdpClientByJs();
	server.onCallbackByJs(Printer("server event"));
	client.onCallbackByJs(Printer("client event"));
	for (line in generateSequence(::readLine)) {
		val words = line.trim().split(Regex("\\s+"));
		when (words[0]) {
			"server.start" -> server.startByJs(params(words.drop(1)), Printer("server.start result"));
			"server.send" -> println("server.send returned: ${server.sendByJs(params(words.drop(1)))}");
			"client.send" -> println("client.send returned: ${client.sendByJs(params(words.drop(1)))}");
			"server.stop" -> server.stopByJs();
			else -> println("calls: server.start port=N [cacheSize=N reuseAddress=B broadcast=B] | server.send|client.send ip=S port=N data=N,N id=X [localPort=N reuseAddress=B broadcast=B] | server.stop");
		}
	}
	server.stopByJs();
}
