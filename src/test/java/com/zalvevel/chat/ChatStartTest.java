/*
 * Runs the chat feature under Robolectric from a first login through to messages. A second user is
 * played by a plain Smack XMPP connection to the same chat server. Before each test the clock is
 * set to about noon and ChatService's static connection flag and current chat are cleared.
 * Afterwards the service is disconnected, the time zone restored and SyncServer stopped. The test
 * starts ChatService by hand from the intents the app queued and waits for it to connect. It then
 * opens the Chat tile, the contact list and the message screens, and checks messages both ways in
 * a one-to-one chat and in the site's group room.
 */
package com.zalvevel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvevel.common.CyMainDashboard;
import com.zalvevel.sqm.R;
import com.zalvevel.sqm.StartFixture;
import com.zalvevel.sqm.cyMain;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chatlist.Contact;
import messaging.ChatMessage;
import syncserver.SyncServer;

/** Chat from the program's start: login starts the chat service, the dashboard's Chat tile, the contacts, a private and a group message. */
@RunWith(RobolectricTestRunner.class)
public class ChatStartTest {
    /**
     * The default time zone from before the test, restored in stop().
     */
    private TimeZone zone;

    /** The tablet's clock reads about noon (login forces a sync before 05:00). */
    @Before
    public void clockAtNoon() {
        zone = StartFixture.clockAtNoon();
        // ChatService keeps these in static fields, so they are reset here to keep one test's
        // state out of the next.
        ChatService.connected = false;
        ChatService.currentChat = null;
    }

    @After
    public void stop() {
        ChatService.disconnect();
        TimeZone.setDefault(zone);
        SyncServer.stop();
    }

    /** The services the app asked Android to start; Android creates the chat service. */
    private static void startChatService() {
        Intent intent;
        // Robolectric records started services instead of running them. The queue is drained,
        // skipping other intents, until the chat service's intent turns up.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(ChatService.class.getName())) {
                // create() runs the service's onCreate with the intent the app sent.
                Robolectric.buildService(ChatService.class, intent).create();
                return;
            }
        }
        // Reached only when the queue runs out without the chat service's intent.
        throw new AssertionError("the chat service was not started");
    }

    /** The tablet of a second user of the site, Bob Cook (a plain Smack connection), not yet signed in. */
    private static XMPPTCPConnection bobsTablet() throws Exception {
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // The connection insists on TLS.
        builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        builder.setServiceName("im.example");
        builder.setHost("chat.example");
        XMPPTCPConnection tablet = new XMPPTCPConnection(builder.build());
        // Creates the roster for this connection before it connects, so the roster is in place
        // when the user logs in.
        Roster.getInstanceFor(tablet);
        // Connects without logging in, which is enough for account registration.
        tablet.connect();
        return tablet;
    }

    private static View row(ListView list, String jid) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares each item's text with the JID ignoring case and builds a fresh row view for
            // the match. It fails when no row matches.
            if (list.getAdapter().getItem(i).toString().equalsIgnoreCase(jid)) return list.getAdapter().getView(i, null, list);
        }
        throw new AssertionError("no contact " + jid);
    }

    private static void send(CyChatMessage screen, String text) {
        ((EditText) screen.findViewById(R.id.message_box)).setText(text);
        screen.findViewById(R.id.message_box_send).performClick();
    }

    private static boolean shows(CyChatMessage screen, String name, String body) {
        ListView list = screen.findViewById(R.id.message_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ChatMessage message = (ChatMessage) list.getAdapter().getItem(i);
            // A message counts only when both the sender name and the body match exactly.
            if (message.name.equals(name) && message.body.equals(body)) return true;
        }
        return false;
    }

    @Test
    public void chatTileShowsContactsAndSendsAndReceivesPrivateAndGroupMessages() throws Exception {
        cyMain main = StartFixture.configure("demo");
        CyMainDashboard dashboard = StartFixture.firstLogin(main, "anna", "Secret1!");

        // Bob Cook of the same site has an account; the service finds him and asks for his presence.
        XMPPTCPConnection bob = bobsTablet();
        // Registers the second user's account, then closes that unauthenticated connection before
        // the service starts.
        AccountManager.getInstance(bob).createAccount("bob_demo", "secret", new HashMap<>(Collections.singletonMap("name", "Bob Cook")));
        bob.disconnect();
        startChatService();
        // Gives the service up to sixty seconds to connect.
        StartFixture.waitFor(() -> ChatService.connected, 60000);
        Contact bobContact = new Contact("bob_demo@im.example");
        assertTrue(ChatService.contacts.contains(bobContact));
        bob = bobsTablet();
        bob.login("bob_demo", "secret");
        // Copy-on-write lists are used because Smack delivers messages on its own threads.
        List<Message> bobGot = new CopyOnWriteArrayList<>();
        // Every chat that opens on the second connection gets a listener that records its
        // messages.
        ChatManager.getInstanceFor(bob).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> bobGot.add(m)));
        // After the second user logs in, the test waits for the service to mark that contact
        // online.
        StartFixture.waitFor(() -> ChatService.contacts.get(ChatService.contacts.indexOf(bobContact)).online, 30000);

        GridView tiles = dashboard.findViewById(R.id.idGrid);
        // populateItems has Robolectric build the grid's child views so the tiles can be searched.
        shadowOf(tiles).populateItems();
        View chatTile = null;
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (((TextView) tiles.getChildAt(i).findViewById(R.id.Label)).getText().toString().startsWith("Chat")) chatTile = tiles.getChildAt(i);
        }
        chatTile.findViewById(R.id.Layout).performClick();
        CyChatUsers users = StartFixture.next(dashboard, CyChatUsers.class);
        ListView contacts = users.findViewById(R.id.userList);
        // Two rows: the site's group room and the second user.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("General Group", ((TextView) row(contacts, "all_demo@conference.im.example").findViewById(R.id.chat_title)).getText().toString());
        View bobRow = row(contacts, "bob_demo@im.example");
        assertEquals("Bob Cook", ((TextView) bobRow.findViewById(R.id.chat_title)).getText().toString());
        assertTrue(((ImageView) bobRow.findViewById(R.id.flagged)).getDrawable() != null);

        // one to one
        bobRow.performClick();
        CyChatMessage toBob = StartFixture.next(users, CyChatMessage.class);
        send(toBob, "Lunch at one?");
        StartFixture.waitFor(() -> bobGot.size() == 1, 10000);
        assertEquals("Lunch at one?", bobGot.get(0).getBody());
        ChatManager.getInstanceFor(bob).createChat("anna_demo@im.example").sendMessage("Yes");
        // The reply appears under the contact's display name, and the sent text under Me.
        StartFixture.waitFor(() -> shows(toBob, "Bob Cook", "Yes"), 10000);
        assertTrue(shows(toBob, "Me", "Lunch at one?"));
        toBob.finish();

        // the site's group
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat("all_demo@conference.im.example");
        // The second user joins the site's room under a nickname before the group screen sends
        // anything.
        room.join("Bob Cook", "GROUP_PASSWORD_PLACEHOLDER");
        List<Message> roomGot = new CopyOnWriteArrayList<>();
        room.addMessageListener(roomGot::add);
        row(contacts, "all_demo@conference.im.example").performClick();
        CyChatMessage group = StartFixture.next(users, CyChatMessage.class);
        send(group, "Fire drill at ten");
        // The sent group message must show locally as from Me and also reach the room's listener.
        StartFixture.waitFor(() -> shows(group, "Me", "Fire drill at ten"), 10000);
        StartFixture.waitFor(() -> roomGot.stream().anyMatch(m -> "Fire drill at ten".equals(m.getBody())), 10000);
        room.sendMessage("Noted");
        // A room message from the second user appears under that user's nickname.
        StartFixture.waitFor(() -> shows(group, "Bob Cook", "Noted"), 10000);
        bob.disconnect();
    }
}
