// Stand-in for the runtime's StandardBA, written for this program: a plain BA.
package anywheresoftware.b4a;

public class StandardBA extends BA {
	public StandardBA(String packageName, String className, Object parent) {
	}
}
