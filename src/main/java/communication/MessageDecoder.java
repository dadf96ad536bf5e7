package communication;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MessageDecoder {
	private final XStream xs = createXStream();
	private final ArrayList<byte[]> queue = new ArrayList<byte[]>();
	private final ArrayList<Message> messages = new ArrayList<Message>();
	
	private static XStream createXStream() {
		XStream x = new XStream();
		x.addPermission(NoTypePermission.NONE);
		x.addPermission(NullPermission.NULL);
		x.addPermission(PrimitiveTypePermission.PRIMITIVES);
		x.allowTypes(new Class[] { String.class, Message.class });
		return x;
	}
	
	// incoming data could be fragmented or could be more messages in one
	// buffer data
	// this method extract some messages from the given buffer
		
	public void decodeMessage(ByteBuffer buf) {
		int i = 0, start = 0, end = 0;
		// buffer is empty
		if (!buf.hasRemaining())
			return;
		// fill packet with received data
		byte[] packet = new byte[buf.remaining()];
		while (buf.hasRemaining()) {
			packet[i] = buf.get();
			// parsing message
			// if the message has been completed
			if (packet[i] == Message.DELIMITER) {
				end = i - 1;
				// copy complete message
				addMessage(packet, start, end);
				start = i + 1;
			}
			i++;
		}
		// copy fragmented message
		if (start < i) {
			byte[] b = new byte[i - start];
			System.arraycopy(packet, start, b, 0, b.length);
			queue.add(b);
		}
	}

	// joins the queued fragments with the given bytes into one message and
	// adds it to the end of the message list
	private void addMessage(byte[] b, int s, int e) {
		int len = 0;
		for (byte[] ba : queue)
			len += ba.length;
		len += e - s + 1;
		byte[] buf = new byte[len];
		int start = 0;
		for (byte[] ba : queue) {
			System.arraycopy(ba, 0, buf, start, ba.length);
			start += ba.length;
		}
		System.arraycopy(b, s, buf, start, e - s + 1);
		queue.clear();
		messages.add((Message) xs.fromXML(new String(buf)));
	}

	public boolean hasMoreMessages() {
		return !messages.isEmpty();
	}

	// returns the first unprocessed message and removes it from the list
	public Message nextMessage() {
		return messages.remove(0);
	}
	
	public ByteBuffer makeMessagePacket(Message msg) {
		String str = xs.toXML(msg);
		byte buf[] = new byte[str.getBytes().length + 1]; // for delimiting message end
		System.arraycopy(str.getBytes(), 0, buf, 0, buf.length - 1);
		buf[buf.length - 1] = Message.DELIMITER;
		return ByteBuffer.wrap(buf);
	}
	
	public ByteBuffer makeMessagePacket(int type, String data) {
		Message msg = new Message(type, data);
		return makeMessagePacket(msg);
	}
}
