// Stand-in for the host platform: messages to users, recorded in memory.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A sink: every sent message is kept in order until {@link #clear()}. */
public class MessageServiceHelper {
	private static final List<Message> SENT = Collections.synchronizedList(new ArrayList<>());

	private MessageServiceHelper() {
	}

	/** One sent message. */
	public record Message(List<Long> receiverIds, String type, String title, String content, String tag) {
	}

	public static void sendMessage(List<Long> receiverIds, String type, String title, String content, String tag) {
		List<Long> receivers = receiverIds == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(receiverIds));
		SENT.add(new Message(receivers, type, title, content, tag));
	}

	/** A copy of the messages sent so far. */
	public static List<Message> getSentMessages() {
		synchronized (SENT) {
			return List.copyOf(SENT);
		}
	}

	public static void clear() {
		SENT.clear();
	}
}
