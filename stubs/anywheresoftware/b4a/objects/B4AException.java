// Stand-in for the runtime's B4AException, written for this program: the error handed to Application_Error.
package anywheresoftware.b4a.objects;

public class B4AException extends RuntimeException {
	public B4AException(Throwable cause) {
		super(cause);
	}
}
