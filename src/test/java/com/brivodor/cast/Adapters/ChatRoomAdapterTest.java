package com.brivodor.cast.Adapters;

import android.app.Activity;
import android.text.format.Time;
import android.widget.FrameLayout;

import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** ChatRoomAdapter: a sent message keeps its row; a time shows only after a gap of more than 5 minutes. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomAdapterTest {
    @Test
    public void timestampsAndReplace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<ChatMessage> chats = new ArrayList<>();
        long start = System.currentTimeMillis();
        for (int minutes : new int[] {0, 4, 9, 15}) {
            ChatMessage chat = new ChatMessage("m" + minutes, null);
            Time at = new Time();
            at.set(start + minutes * 60000L);
            chat.setSentAt(at);
            chats.add(chat);
        }
        ChatRoomAdapter adapter = new ChatRoomAdapter(activity, 0, chats, null);
        int[] shown = {VISIBLE, GONE, GONE, VISIBLE};
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], adapter.getView(i, null, new FrameLayout(activity))
                    .findViewById(R.id.timestampContainer).getVisibility());
        }
        ChatMessage saved = new ChatMessage("m4", null);
        adapter.replaceMessage(adapter.getItem(1), saved);
        assertEquals(4, adapter.getCount());
        assertSame(saved, adapter.getItem(1));
    }
}
