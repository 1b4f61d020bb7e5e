// Stand-in for the runtime's MQTT client, written for this program: hands on to Eclipse Paho and
// queues its events to the message loop.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.BA;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAsyncClientWrapper {
	private BA ba;
	private String eventName;
	private MqttAsyncClient client;

	public void Initialize(BA ba, String eventName, String serverURI, String clientId) throws MqttException {
		this.ba = ba;
		this.eventName = eventName;
		client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
				raise("_disconnected");
			}

			public void messageArrived(String topic, MqttMessage message) {
				raise("_messagearrived", topic, message.getPayload());
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
	}

	public void Connect() throws MqttException {
		client.connect(null, new IMqttActionListener() {
			public void onSuccess(IMqttToken token) {
				raise("_connected", true);
			}

			public void onFailure(IMqttToken token, Throwable error) {
				raise("_connected", false);
			}
		});
	}

	public void Subscribe(String topic, int qos) throws MqttException {
		client.subscribe(topic, qos);
	}

	public void Close() throws MqttException {
		client.close();
	}

	private void raise(String event, Object... params) {
		ba.post(() -> ba.raiseEvent(this, eventName + event, params));
	}
}
