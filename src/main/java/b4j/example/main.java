/*
 * Runs an MQTT listener that connects to a broker on the local machine, subscribes to every topic
 * and keeps an ONLINE/OFFLINE status per sensor key of the form uid_sid. Each data message carries
 * space-separated fields. It marks its sensor online and appends a line with the sample number,
 * date, time, field 4 and a scaled percentage to that sensor's text file in the app directory.
 * main builds the shared static globals once and raises appstart. After that the message loop
 * dispatches the client_ events, which all read and write the same static fields.
 */
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.StandardBA;
import anywheresoftware.b4a.keywords.Common;

public class main {

	public static main mostCurrent = new main();
	public static BA ba = new StandardBA("b4j.example", "b4j.example.main", null);
	
	static {
		ba.loadHtSubs(main.class);
		// Only under a ShellBA are the SHELL and CREATE events raised, passing this class name and
		// ba.
		if (ba.getClass().getName().endsWith("ShellBA")) {
			ba.raiseEvent2(null, true, "SHELL", false);
			ba.raiseEvent2(null, true, "CREATE", true, "b4j.example.main", ba);
		}
		
	}
	public static Common __c = null;
	public static anywheresoftware.b4j.objects.MqttAsyncClientWrapper _client = null;
	public static anywheresoftware.b4a.agraham.byteconverter.ByteConverter _bc = null;
	public static anywheresoftware.b4a.objects.streams.File.TextWriterWrapper _writer1 = null;
	public static String _time = "";
	public static String _date = "";
	public static String _uid = "";
	public static String _msg = "";
	public static String _sid = "";
	public static anywheresoftware.b4a.objects.collections.Map _status = null;
	public static int _sampno = 0;
	public static anywheresoftware.b4a.objects.collections.Map _lastsampno = null;
	private static boolean processGlobalsRun;

	public static Class<?> getObject() {
		return main.class;
	}

	public static void main(String[] args) throws Exception {
		try {
			anywheresoftware.b4a.keywords.Common.LogDebug("Program started.");
			// The globals must exist before appstart runs, because _appstart uses _client and
			// _status at once.
			initializeProcessGlobals();
			ba.raiseEvent(null, "appstart", new Object[]{args});
		} catch (Throwable t) {
			BA.printException(t, true);
			return;
		} finally {
			anywheresoftware.b4a.keywords.Common.LogDebug("Program terminated (StartMessageLoop was not called).");
		}
	}

public static boolean _application_error(anywheresoftware.b4a.objects.B4AException _error,String _stacktrace) throws Exception{
return anywheresoftware.b4a.keywords.Common.True;
}
public static String  _appstart(String[] _args) throws Exception{
anywheresoftware.b4a.keywords.Common.Log("App Started");
_connect();
// Connect is asynchronous and its events are raised through ba, so _status is ready before any
// client event handler can touch it.
_status.Initialize();
anywheresoftware.b4a.keywords.Common.StartMessageLoop(ba);
return "";
}
public static void  _client_connected(final boolean _success) throws Exception{
// All state is static, so no parent instance is passed.
ResumableSub_Client_Connected rsub = new ResumableSub_Client_Connected(null,_success);
rsub.resume(ba, null);
}
/**
 * A state machine that lets the handler pause. A failed connect moves through state 5, whose Sleep
 * returns and later resumes at state 7. Every path ends at state 6 and then -1.
 */
public static class ResumableSub_Client_Connected extends BA.ResumableSub {
public ResumableSub_Client_Connected(b4j.example.main parent,boolean _success) {
this.parent = parent;
this._success = _success;
}
b4j.example.main parent;
boolean _success;

@Override
public void resume(BA ba, Object[] result) throws Exception{

    while (true) {
        switch (state) {
            case -1:
return;

case 0:
this.state = 1;
if (true) break;

case 1:
this.state = 3;
if (_success) { 
this.state = 3;
}else {
this.state = 5;
}if (true) break;

case 3:
this.state = 6;
anywheresoftware.b4a.keywords.Common.Log("Successfully connected");
// subscribe to every topic
main._client.Subscribe("#",0);
 if (true) break;

case 5:
this.state = 6;
anywheresoftware.b4a.keywords.Common.Log("Not connected...trying again!");
// Sleep stores this object and returns. The loop resumes at state 7 about 2000 ms later.
anywheresoftware.b4a.keywords.Common.Sleep(ba,this,2000);
this.state = 7;
return;
case 7:
// retry after the pause
this.state = 6;
// Queues _connect on the message loop instead of calling it inside this handler.
anywheresoftware.b4a.keywords.Common.CallSubDelayed(ba,main.getObject(),"connect");
 if (true) break;

case 6:
this.state = -1;
if (true) break;

            }
        }
    }
}
public static String  _client_disconnected() throws Exception{
// The old client is closed before _connect initializes it again with a new client id.
_client.Close();
_connect();
return "";
}
public static String  _client_messagearrived(String _topic,byte[] _payload) throws Exception{
anywheresoftware.b4a.keywords.Common.Log("Message arrived. Topic="+_topic+" payload: "+_bc.StringFromBytes(_payload,"ASCII"));
_msg = _bc.StringFromBytes(_payload,"ASCII");
if (((_msg.equals("OFFLINE")) || (_msg.equals("ONLINE")))) { 
String[] _topicparts = new String[]{"",""};

// For an empty map n is -1, so the loop body never runs.
int _n = _status.getSize()-1;
int _i = 0;
_topicparts = anywheresoftware.b4a.keywords.Common.Regex.Split("/",_topic);
// apply the status to every known sensor of the same unit
{
final int step12 = 1;
final int limit12 = _n;
_i = (int) (0) ;
for (;_i <= limit12 ;_i = _i + step12 ) {
String _key = BA.ObjectToString(_status.GetKeyAt(_i));
// keys have the form uid_sid
String[] _keyparts = anywheresoftware.b4a.keywords.Common.Regex.Split("_",_key);
anywheresoftware.b4a.keywords.Common.Log(_keyparts[(int) (0)]);
anywheresoftware.b4a.keywords.Common.Log(_topicparts[(int) (0)]);
// Example: topic "12/3" with payload OFFLINE and keys 12_3, 12_4 and 7_1 sets 12_3 and 12_4 to
// OFFLINE and leaves 7_1 alone.
if ((_keyparts[(int) (0)]).equals(_topicparts[(int) (0)])) { 
_status.Put((Object)(_key),(Object)(_msg));
 };
 }
};
 }else {
String[] _fields = new String[]{"","","","","",""};

_fields = anywheresoftware.b4a.keywords.Common.Regex.Split(" ",_msg);
String[] _topicparts = new String[]{"",""};
String _statuskey = "";
final String _uopt = "_";
final String _nopt = "/";
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _u = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
anywheresoftware.b4a.keywords.Regex.MatcherWrapper _n = new anywheresoftware.b4a.keywords.Regex.MatcherWrapper();
// the topic is either uid_sid or uid/sid
_u = anywheresoftware.b4a.keywords.Common.Regex.Matcher(_uopt,_topic);
_n = anywheresoftware.b4a.keywords.Common.Regex.Matcher(_nopt,_topic);
// Both checks run. When a topic holds both separators, the "/" split wins. When it holds neither,
// the parts stay empty strings.
if (_u.Find()==anywheresoftware.b4a.keywords.Common.True) { 
_topicparts = anywheresoftware.b4a.keywords.Common.Regex.Split("_",_topic);
anywheresoftware.b4a.keywords.Common.Log("old");
 };
if (_n.Find()==anywheresoftware.b4a.keywords.Common.True) { 
_topicparts = anywheresoftware.b4a.keywords.Common.Regex.Split("/",_topic);
anywheresoftware.b4a.keywords.Common.Log("new");
 };
_uid = _topicparts[(int) (0)];
_sid = _topicparts[(int) (1)];
_statuskey = _uid+"_"+_sid;
// A topic equal to PING records nothing. Every other topic marks its sensor ONLINE.
switch (BA.switchObjectToInt(_topic,"PING")) {
case 0: {
break; }
default: {
_status.Put((Object)(_statuskey),(Object)("ONLINE"));
_sampno = (int)(Double.parseDouble(_fields[(int) (0)]));
// Names that resolve outside the app directory end handling here, after the status and _sampno
// have already been updated.
if (!isInAppDir(_uid+"_"+_sid+".txt")) {
break; }
// the first samples start a new log file: sample 0, or sample 1 when it does not follow this sensor's sample 0
if ((_sampno==0) || (_sampno==1 && !Integer.valueOf(0).equals(_lastsampno.get(_statuskey)))) { 
anywheresoftware.b4a.keywords.Common.File.Delete(anywheresoftware.b4a.keywords.Common.File.getDirApp(),_uid+"_"+_sid+".txt");
 };
_lastsampno.Put((Object)(_statuskey),(Object)(_sampno));
_date = _fields[(int) (1)];
_time = _fields[(int) (2)];
String _st = "";
// scale the raw value of field 5 to a percentage
final double _percent = (Double.parseDouble(_fields[(int) (5)].trim())-643.0)*100.0/380.0;
// The percentage is formatted with at least 0 integer digits and at most 1 decimal.
_st = _fields[(int) (0)]+" "+_date+" "+_time+" "+_fields[(int) (4)]+" "+anywheresoftware.b4a.keywords.Common.NumberFormat(_percent,(int) (0),(int) (1));
// append the line to the sensor's log file
_writer1.Initialize(anywheresoftware.b4a.keywords.Common.File.OpenOutput(anywheresoftware.b4a.keywords.Common.File.getDirApp(),_uid+"_"+_sid+".txt",anywheresoftware.b4a.keywords.Common.True).getObject());
_writer1.WriteLine(_st+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (13)))+BA.ObjectToString(anywheresoftware.b4a.keywords.Common.Chr((int) (10))));
_writer1.Close();
anywheresoftware.b4a.keywords.Common.Log("ok");
 break; }
}
;
 };
return "";
}
/**
 * Resolves both paths canonically, so ".." segments and links are followed. Example: "12_3.txt"
 * gives true, "../12_3.txt" gives false, and a name resolving to the directory itself gives false.
 */
private static boolean isInAppDir(String name) throws java.io.IOException {
java.io.File base = new java.io.File(anywheresoftware.b4a.keywords.Common.File.getDirApp()).getCanonicalFile();
java.io.File target = new java.io.File(base, name).getCanonicalFile();
return target.toPath().startsWith(base.toPath()) && !target.equals(base);
}
public static String  _connect() throws Exception{
// Uses the event prefix "client", which routes to the client_ handlers, and an id of "pc" plus a
// random number from Rnd(1,100).
_client.Initialize(ba,"client","tcp://127.0.0.1:1883","pc"+BA.NumberToString(anywheresoftware.b4a.keywords.Common.Rnd((int) (1),(int) (100))));
_client.Connect();
return "";
}
public static void initializeProcessGlobals() {
	// The flag makes repeated calls no-ops, so the globals are built only once. Checked exceptions
	// are rethrown unchecked.
	if (!processGlobalsRun) {
		processGlobalsRun = true;
		try {
			_process_globals();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
public static String _process_globals() throws Exception{
main._client = new anywheresoftware.b4j.objects.MqttAsyncClientWrapper();
main._bc = new anywheresoftware.b4a.agraham.byteconverter.ByteConverter();
main._writer1 = new anywheresoftware.b4a.objects.streams.File.TextWriterWrapper();
main._time = "";
main._date = "";
main._uid = "";
main._msg = "";
main._sid = "";
// sensor status (ONLINE / OFFLINE) by uid_sid
main._status = new anywheresoftware.b4a.objects.collections.Map();
main._sampno = (int) (0);
main._lastsampno = new anywheresoftware.b4a.objects.collections.Map();
return "";
}
}
