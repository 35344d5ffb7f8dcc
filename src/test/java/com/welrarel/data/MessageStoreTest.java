package com.welrarel.data;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

	@Test
	public void queryByNumberTakesBothDirectionsOfThatNumberOnly() {
		MessageStore store = new MessageStore(RuntimeEnvironment.getApplication());
		String[][] rows = { { "555", "me" }, { "me", "555" }, { "5556", "me" }, { "me", "777" } };
		for (int i = 0; i < rows.length; i++) {
			Message m = new Message();
			m.setBody("m" + i);
			m.setSender(rows[i][0]);
			m.setReceiver(rows[i][1]);
			m.setTimestamp(10 - i);
			m.setOutgoing(rows[i][0].equals("me"));
			assertEquals(i + 1, store.saveMessage(m));
		}
		List<Message> found = store.getMessages("555");
		assertEquals(2, found.size());
		assertEquals("m1", found.get(0).getBody());
		assertEquals(true, found.get(0).isOutgoing());
		assertEquals("m0", found.get(1).getBody());
		assertEquals(0, store.getMessages("x' OR '1'='1").size());
	}
}
