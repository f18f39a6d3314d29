// Stand-in for the host runtime that loads this plug-in: only the members the plug-in calls,
// written from those calls, so the plug-in builds and runs outside its host app.
package io.dcloud.uts

open class UTSJSONObject {
	private val map = LinkedHashMap<String, Any?>();
	open operator fun get(key: String): Any? {
		return map[key];
	}
	open fun set(key: String, value: Any?) {
		map[key] = value;
	}
	override fun toString(): String {
		return map.toString();
	}
}

fun _uO(): UTSJSONObject {
	return UTSJSONObject();
}

open class UTSArray<E> : ArrayList<E>() {
	open val length: Number
		get() = size;
	open fun push(vararg items: E): Number {
		addAll(items);
		return size;
	}
}

// The script layer hands numbers over as doubles: a whole number prints with no fraction.
fun Any.toString(radix: Int): String {
	if (this is Number && this.toDouble() % 1.0 == 0.0) {
		return java.lang.Long.toString(this.toLong(), radix);
	}
	return this.toString();
}

object UTSNumber {
	fun from(value: Number): Number {
		return value;
	}
}

// The host hands callbacks in; the example and the tests implement this.
abstract class UTSCallback {
	open var fnJS: Any? = null;
	abstract fun invoke(vararg args: Any?): Any?;
}

open class Dispatcher(val name: String) {
	// Runs the task on a thread of its own, so the caller goes on at once.
	open fun async(task: (Any?) -> Unit, param: Any?) {
		val thread = Thread({ task(param) }, name);
		thread.isDaemon = true;
		thread.start();
	}
}

object UTSAndroid {
	fun getDispatcher(name: String): Dispatcher {
		return Dispatcher(name);
	}
}
