package com.zalvevel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import app.chatlist.Contact;
import syncserver.ChatServer;
import syncserver.SyncServer;

/** Chat jobs: the chat service registers and signs the user in, joins the site's room, and gets messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** A second user of the site, signed in with Smack as another tablet would be. */
    private static XMPPTCPConnection otherUser(String name) throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setServiceName("im.example");
        builder.setHost("chat.example");
        XMPPTCPConnection other = new XMPPTCPConnection(builder.build());
        other.connect();
        AccountManager.getInstance(other).createAccount(name, "secret");
        other.login(name, "secret");
        return other;
    }

    @After
    public void stop() {
        ChatService.disconnect();
    }

    @Test
    public void serviceSignsInJoinsTheRoomAndReceivesMessages() throws Exception {
        SyncServer.start(0);
        SyncServer.trustAndResolve();
        ChatServer.start();
        GlobalDataStore.userName = "alice";
        GlobalDataStore.userFullName = "Alice";
        GlobalDataStore.databaseName = "demo";

        Robolectric.buildService(ChatService.class).create();
        waitFor(() -> ChatService.connected);

        assertTrue(ChatService.connection.isAuthenticated());
        assertTrue(ChatService.connection.getUser().startsWith("alice_demo@im.example"));
        assertTrue(ChatService.groupChat.isJoined());
        assertTrue(ChatService.contacts.contains(new Contact("all_demo@conference.im.example")));

        XMPPTCPConnection bob = otherUser("bob_demo");
        ChatService.currentChat = new Contact("bob_demo@im.example");
        ChatManager.getInstanceFor(bob).createChat("alice_demo@im.example").sendMessage("Hello Alice");
        waitFor(() -> ChatService.lastMessage != null);
        assertEquals("Hello Alice", ChatService.lastMessage.getBody());
        bob.disconnect();
    }

    @Test
    public void aPrivateMessageThatIsNotSentIsNotShownAsSent() throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setServiceName("im.example");
        ChatService.connection = new XMPPTCPConnection(builder.build()); // never connected: sending fails
        ChatService.currentChat = new Contact();
        ChatService.currentChat.jid = "bob_demo@im.example";
        CyChatMessage screen = Robolectric.buildActivity(CyChatMessage.class).create().get();
        ((EditText) screen.findViewById(R.id.message_box)).setText("Lunch at one?");
        screen.findViewById(R.id.message_box_send).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) screen.findViewById(R.id.message_list)).getAdapter().getCount());
    }
}
