// Stand-in for the runtime's Map, written for this program: keys keep the order they were put in.
package anywheresoftware.b4a.objects.collections;

import java.util.LinkedHashMap;

public class Map extends LinkedHashMap<Object, Object> {
	public void Initialize() {
		clear();
	}

	public int getSize() {
		return size();
	}

	public Object GetKeyAt(int index) {
		return keySet().toArray()[index];
	}

	public Object Put(Object key, Object value) {
		return put(key, value);
	}
}
