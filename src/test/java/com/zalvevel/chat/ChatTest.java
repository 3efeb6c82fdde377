/*
 * Checks the chat service and the chat screen under Robolectric, against a sync server and a chat
 * server that the tests start locally. Tests that need a live session call signIn, which sets the
 * global user and site fields, creates the service and polls until ChatService.connected turns
 * true. A second Smack connection then acts as another user and sends to alice. Other tests put a
 * never-connected XMPPTCPConnection into ChatService.connection, so sending or joining fails, and
 * then check the screen's list and send button. The tests share state through ChatService's static
 * fields, and each test ends with ChatService.disconnect().
 */
package com.zalvevel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zalvevel.common.GlobalDataStore;
import com.zalvevel.sqm.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.chatlist.Contact;
import messaging.ChatMessage;
import syncserver.ChatServer;
import syncserver.SyncServer;

/** Chat jobs: the chat service registers and signs the user in, joins the site's room, and gets messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Polls the condition every 100 ms for up to 60 seconds and throws AssertionError once the
     * deadline passes. Each pass idles the main looper so that work posted to the main thread can
     * run and change what the condition reads.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric runs queued main-thread tasks only when the looper is idled, so without
            // this a condition that depends on them could only time out.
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

    /** Alice of site demo: the chat service starts and signs in. */
    private static void signIn() throws Exception {
        SyncServer.start(0);
        SyncServer.trustAndResolve();
        ChatServer.start();
        // With user name alice and database name demo, alice's chat identity is alice_demo, as the
        // first test's assertions show.
        GlobalDataStore.userName = "alice";
        GlobalDataStore.userFullName = "Alice";
        GlobalDataStore.databaseName = "demo";
        // Clears the statics that an earlier test may have set, so that waitFor sees only this
        // run's sign-in and the message checks see only new messages.
        ChatService.connected = false;
        ChatService.lastMessage = null;
        // Only create() is run on the service, and the sign-in is then detected only through the
        // static connected flag.
        Robolectric.buildService(ChatService.class).create();
        waitFor(() -> ChatService.connected);
    }

    @After
    public void stop() {
        // Runs after every test, including the ones that only placed an unconnected connection in
        // ChatService.connection.
        ChatService.disconnect();
    }

    @Test
    public void serviceSignsInJoinsTheRoomAndReceivesMessages() throws Exception {
        signIn();

        assertTrue(ChatService.connection.isAuthenticated());
        // The full JID has a resource after the bare address, so the test checks only the prefix.
        assertTrue(ChatService.connection.getUser().startsWith("alice_demo@im.example"));
        assertTrue(ChatService.groupChat.isJoined());
        // The contact list must hold the site room, built as all_ plus the database name at the
        // conference host.
        assertTrue(ChatService.contacts.contains(new Contact("all_demo@conference.im.example")));

        XMPPTCPConnection bob = otherUser("bob_demo");
        ChatService.currentChat = new Contact("bob_demo@im.example");
        ChatManager.getInstanceFor(bob).createChat("alice_demo@im.example").sendMessage("Hello Alice");
        // lastMessage was set to null in signIn, so a non-null value here can only come from bob's
        // message.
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
        // The screen reads ChatService.currentChat when it is created, so currentChat must be set
        // before this line.
        CyChatMessage screen = Robolectric.buildActivity(CyChatMessage.class).create().get();
        ((EditText) screen.findViewById(R.id.message_box)).setText("Lunch at one?");
        screen.findViewById(R.id.message_box_send).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The send has failed and the main looper has run, so the adapter still has zero rows: a
        // message is listed only once it has been sent.
        assertEquals(0, ((ListView) screen.findViewById(R.id.message_list)).getAdapter().getCount());
    }

    @Test
    public void aGroupRoomThatCannotBeJoinedIsReportedAndTakesNoMessages() throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        builder.setServiceName("im.example");
        ChatService.connection = new XMPPTCPConnection(builder.build()); // never connected: joining fails
        ChatService.currentChat = new Contact();
        // A contact of kind 1 with a conference JID is the group-room case, and the screen tries
        // to join the room when it is created.
        ChatService.currentChat.kind = 1;
        ChatService.currentChat.jid = "kitchen_demo@conference.im.example";
        CyChatMessage screen = Robolectric.buildActivity(CyChatMessage.class).create().get();
        // The join fails during create(), so the latest toast is the connection_failed string and
        // the send button stays disabled.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.findViewById(R.id.message_box_send).isEnabled());

        GlobalDataStore.databaseName = "demo"; // the site's room, which the service could not join
        // This room object comes from the unconnected connection, so it is never joined. A screen
        // opened on the site's own room must therefore also keep send disabled.
        ChatService.groupChat = MultiUserChatManager.getInstanceFor(ChatService.connection).getMultiUserChat("all_demo@conference.im.example");
        ChatService.currentChat.jid = "all_demo@conference.im.example";
        screen = Robolectric.buildActivity(CyChatMessage.class).create().get();
        assertFalse(screen.findViewById(R.id.message_box_send).isEnabled());
    }

    @Test
    public void twoMessagesThatArriveTogetherAreBothShown() throws Exception {
        signIn();
        ChatService.currentChat = new Contact();
        ChatService.currentChat.jid = "carol_demo@im.example";
        ChatService.currentChat.name = "Carol";
        CyChatMessage screen = Robolectric.buildActivity(CyChatMessage.class).create().get();

        XMPPTCPConnection carol = otherUser("carol_demo");
        Chat chat = ChatManager.getInstanceFor(carol).createChat("alice_demo@im.example");
        chat.sendMessage("The delivery is here");
        chat.sendMessage("Two boxes short");
        // The loop waits for both USER_MESSAGE_ACTION broadcasts without idling the main looper,
        // so neither is delivered to the screen yet. Nothing is asserted if the 60 s run out; the
        // row count check below fails instead.
        long end = System.currentTimeMillis() + 60000; // both reach the service before the screen hears of either
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ChatService.USER_MESSAGE_ACTION.equals(i.getAction())).count() < 2 && System.currentTimeMillis() < end) Thread.sleep(100);
        // A single idle delivers both queued broadcasts at once, which is the case this test is
        // about.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.message_list);
        assertEquals(2, list.getAdapter().getCount());
        // The two rows must have different bodies, which shows that each message was listed and
        // not one message twice.
        assertFalse(((ChatMessage) list.getAdapter().getItem(0)).body.equals(((ChatMessage) list.getAdapter().getItem(1)).body));
        carol.disconnect();
    }
}
