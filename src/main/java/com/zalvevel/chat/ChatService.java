/*
 * Runs an XMPP client inside an Android service. A background thread connects with TLS required
 * and retries every five seconds, creates or logs into an account, and joins a shared group room.
 * It then builds a shared contact list from a server user search and the roster. All state lives
 * in static fields (connection, roster, contacts, currentChat, groupChat and the connecting and
 * connected flags) that the chat activities read directly. Incoming messages and roster presence
 * changes update contacts and are announced to activities by broadcast intents carrying the three
 * action strings. contacts exists only once the connect thread finishes, which is why callers
 * check connected first.
 */
package com.zalvevel.chat;

import org.jxmpp.util.XmppStringUtils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zalvevel.common.GlobalDataStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.jivesoftware.smackx.iqregister.AccountManager;

import org.jivesoftware.smackx.xdata.Form;

import messaging.ChatMessage;
import app.chatlist.Contact;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.search.ReportedData;

public class ChatService extends Service {

    /**
     * Broadcast actions: CHAT_STATE_ACTION when the connection is ready, lost or restored;
     * USER_PRESENCE_ACTION when contacts change, through presence or a new unread message;
     * USER_MESSAGE_ACTION carrying a message for the open conversation.
     */
    public static String CHAT_STATE_ACTION = "Chat service state";
    public static String USER_PRESENCE_ACTION = "User presence state";
    public static String USER_MESSAGE_ACTION = "User message state";


    /**
     * Shared with the activities. ConnectThread sets these and disconnect sets them back to null,
     * so readers can find null after a disconnect.
     */
    public static  AbstractXMPPConnection connection = null;
    public static  Roster roster = null;

    public static ConnectThread connectThread;

    /**
     * The shared room entered by joinGroup; CyChatMessage reuses this object for the general group
     * instead of joining again.
     */
    public static MultiUserChat groupChat= null;


    /**
     * connecting is true while ConnectThread is retrying, and clearing it ends the retry loop.
     * connected becomes true only after the contact list is built, and the connection listener
     * clears and restores it as the link drops and recovers.
     */
    public static boolean connecting=false;
    public static boolean connected=false;

    /**
     * Created by ConnectThread after a successful connect and null until then. It is written from
     * the connect thread and from Smack callbacks, and read by the activities.
     */
    public static ArrayList<Contact> contacts;
    /**
     * The contact whose conversation CyChatMessage has open, or null. Messages from this contact
     * are forwarded by broadcast instead of being stored as unread.
     */
    public static Contact currentChat=null;
    public static org.jivesoftware.smack.packet.Message lastMessage=null;

    /**
     * Attaches rosterListener from the main looper. ConnectThread posts here only after contacts
     * has been created and loaded, so roster callbacks do not start before the list exists.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            Log.v("ExampleSQM","Adding Roster listner.");

            //Setup the roster listener
            roster.addRosterListener(rosterListener);
            Log.v("ExampleSQM","Roster listner added.");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }


    /**
     * Keeps contacts in step with roster additions and presence; updates and deletions of entries
     * are ignored.
     */
    RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            Log.v("ExampleSQM","New roster entry has been added.");

            for (String address : addresses) {
                // Looks up the display name through the user search, then subscribes and lists the
                // contact if its JID is not yet present. A failed lookup gives an empty name.
                addContact(address, fetchUserName(address));
            }
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
        }

        // Ignores which presence changed and recomputes online for every listed contact whose JID
        // matches a roster entry, ignoring case. Contacts with no roster entry keep their previous
        // state.
        @Override
        public void presenceChanged(Presence presence) {
            Log.v("ExampleSQM", "Roster presence changed");
            Contact mc=null;

            Collection<RosterEntry> entries = null;
            try {
                entries = roster.getEntries();
                if (contacts.size() != 0) {
                    for (RosterEntry rosterEntry : entries) {

                        mc = null;
                        // Scans a snapshot copy, so additions to contacts made elsewhere during
                        // the scan do not disturb this loop.
                        for (Contact c : new ArrayList<>(contacts)) {
                            if (c.jid.equalsIgnoreCase(rosterEntry.getUser())) {
                                mc = c;
                                break;
                            }
                        }

                        if (mc != null) {
                            // Starts from offline; any presence type other than available, such as
                            // unavailable, leaves the contact offline.
                            mc.online = false;
                            Presence entryPresence = roster.getPresence(rosterEntry.getUser());

                            if (entryPresence.getType() == Presence.Type.available) {
                                mc.online = true;
                            }
                        }
                    }
                    //Tell the system of a change in state
                    broadcastState(ChatService.USER_PRESENCE_ACTION);
                }
            }catch (Exception e) {
                Log.v("ExampleSQM", "Presence update failed - " + e.getMessage());
            }
        }
    };




    /**
     * Registered with no filter, so it sees every stanza. Non-message stanzas fail the cast and
     * are dropped by the empty catch, as are messages with no body and any exception raised while
     * handling a message.
     */
    StanzaListener stanzaListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza stanza) {
              try {
                    final org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) stanza;

                    if (message.getBody() != null) {
                        handleIncomingMessage(message);
                    }
                } catch (Exception e) { }
        }
    };

    private void handleIncomingMessage(org.jivesoftware.smack.packet.Message message){
        String username = XmppStringUtils.parseBareJid(message.getFrom());

        Log.v("ExampleSQM", "Message from - "+username );

        //Got a message but if the current chat is open no need to notify.
        if ((currentChat != null) && currentChat.jid.equalsIgnoreCase(username))
        {
            lastMessage=message;
            //Tell our message activity we have a message
            Intent intent = new Intent();
            intent.setAction(USER_MESSAGE_ACTION);
            // Sends the full address, so the receiver can recover a room sender's nickname from
            // the resource part.
            intent.putExtra("from", message.getFrom());
            intent.putExtra("body", message.getBody());
            sendBroadcast(intent);
        }
        else
        {
            //Lets see if we have this user in the list
            Contact contact=null;

            // The lookup relies on Contact's equality, using a Contact built from the bare JID.
            // Messages from senders not in contacts are dropped.
            int pos=contacts.indexOf(new Contact(username));

            if (pos>-1){
                //Found this user
                contact=contacts.get(pos);
            }

            if (contact!=null) {
                contact.unread=true;

                String msgName;

                if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat)
                    msgName=contact.name;
                else
                    msgName=XmppStringUtils.parseResource(message.getFrom());

                ChatMessage newMsg = new ChatMessage(msgName, message.getBody(),false);
                contact.messages.add(newMsg);
                // Lets the user list refresh to show the new unread state.
                broadcastState(USER_PRESENCE_ACTION);

                // Toasts only when an activity is recorded and it is not the conversation screen.
                // The toast is made through runOnUiThread because this runs on a Smack thread.
                if ((GlobalDataStore.currentActivity2 != null) &&
                        (!GlobalDataStore.currentActivity2.getComponentName().getClassName().equalsIgnoreCase("com.zalvevel.chat.CyChatMessage")))
                    GlobalDataStore.currentActivity2.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(GlobalDataStore.currentActivity2, "You have a message", Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        }
    }

    /**
     * Asks the server's user search at search.<service name> for the JID's local part and returns
     * the name column of the first row. It returns an empty string when the search throws, reports
     * null rows or reports no rows, since get(0) on an empty list throws into the catch.
     */
    private String fetchUserName(String jid) {
        String username="";
        String bareJID = XmppStringUtils.parseLocalpart(jid);

        try {
            UserSearchManager searchManager = new UserSearchManager(connection);
            Form f = searchManager.getSearchForm("search." + connection.getServiceName()).createAnswerForm();
            f.setAnswer("Username", true);
            f.setAnswer("search", bareJID);
            ReportedData response = searchManager.getSearchResults(f, "search." + connection.getServiceName());

            if (response.getRows() != null) {
                ReportedData.Row row = response
                        .getRows().get(0);
                username = row.getValues("name").get(0);
            }

        }catch(Exception e){
            Log.v("ExampleSQM", "Get GetUserName - "+e.getMessage() );
        }

        return username;
    }

    private void joinGroup(){

        // The room address is built from databaseName. loadContacts and CyChatMessage build the
        // same address and must match it.
        groupChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat("all_"+ GlobalDataStore.databaseName +"@conference.im.example");

        try{

            // Any failure in creating or configuring the room is only logged. The finally block
            // joins either way.
            groupChat.create("all_"+ GlobalDataStore.databaseName);

            Form form = groupChat.getConfigurationForm().createAnswerForm();

            form.setAnswer("muc#roomconfig_roomname", "All");
            // Configures a persistent, password-protected room whose secret is the same one every
            // join passes.
            form.setAnswer("muc#roomconfig_persistentroom",true);
            form.setAnswer("muc#roomconfig_passwordprotectedroom", true);
            form.setAnswer("muc#roomconfig_roomsecret", "GROUP_PASSWORD_PLACEHOLDER");

            List<String> valueListp = new ArrayList<String>();
            valueListp.add("0");

            // The max-users answer is given as a one-item list of values.
            form.setAnswer("muc#roomconfig_maxusers", valueListp);

            groupChat.sendConfigurationForm(form);

        }
        catch (Exception e){
            Log.v("ExampleSQM", "Group NOT created so join now - "+e.getMessage() );
        }
        finally {
            try {
                // Joins with the user's full name as nickname. CyChatMessage compares a room
                // sender's resource with this name to show the user's own echoed messages as
                // local.
                groupChat.join(GlobalDataStore.userFullName, "GROUP_PASSWORD_PLACEHOLDER");
                Log.v("ExampleSQM", "Group joined");
            }
            catch (Exception f){
                Log.v("ExampleSQM", "Group NOT join now - "+f.getMessage() );
            }
        }
    }

    //**********************************************************************************************
    //Build the contact list from the company group and the roster
    //**********************************************************************************************
    public static void loadContacts()
    {

        // Requires contacts and roster to be set, so it works only after ConnectThread has
        // connected. The general group is added once, as kind 1; its address has no resource, so
        // parseBareJid returns it unchanged.
        if (!contacts.contains(new Contact("all_"+ GlobalDataStore.databaseName +"@conference.im.example"))){
            Contact contactGroup=new Contact();
            contactGroup.kind=1;
            contactGroup.jid="all_"+ GlobalDataStore.databaseName +"@conference.im.example";
            contactGroup.jid=XmppStringUtils.parseBareJid(contactGroup.jid);
            contactGroup.name="General Group";
            contacts.add(contactGroup);
        }

        Collection<RosterEntry> entries = roster.getEntries();

        for (RosterEntry entry : entries) {
            Contact mc;

            // An existing contact is updated in place, keeping its messages and unread flag. A new
            // contact takes the roster entry's name.
            if (contacts.contains(new Contact(entry.getUser())))
            {
                mc=contacts.get(contacts.indexOf(new Contact(entry.getUser())));
            }
            else
            {
                mc=new Contact();
                mc.jid=entry.getUser();
                mc.name=entry.getName();
            }

            mc.online=false;

            Presence entryPresence = roster.getPresence(entry.getUser());

            if (entryPresence.getType() == Presence.Type.available){
                mc.online=true;
            }
            // Any JID containing conference is treated as a room (kind 1), which CyChatMessage
            // then joins as a group chat.
            if (mc.jid.contains("conference")) {
                mc.kind=1;
            }

            if (!contacts.contains(new Contact(entry.getUser()))) {
                contacts.add(mc);
            }
        }

        // Sorts by name ignoring case, with rooms prefixed by a. For example, General Group
        // compares as ageneral group, so it falls after Adam (d before g) and before Bob.
        Collections.sort(contacts, new Comparator() {

            public int compareContacts( Contact a, Contact b ) {
                String cmp1=(a.kind==1?"a":"") +a.name;
                String cmp2=(b.kind==1?"a":"") +b.name;

                return cmp1.compareToIgnoreCase(cmp2);
            }

            public int compare( Object o1, Object o2 ) {
                return compareContacts((Contact)o1,(Contact)o2);
            }
        });
    }

    //**********************************************************************************************
    //Search known users of this domain
    //**********************************************************************************************
    private void searchUsers(){

        // Searches for users matching the lowercased databaseName and adds each one that is not
        // already mutually subscribed, skipping this client's own account. It relies on appTitle
        // set by login and on roster and contacts existing, so it must run after both.
        try {
            UserSearchManager searchManager = new UserSearchManager(connection);
            Form f = null;
            f = searchManager.getSearchForm("search." + connection.getServiceName()).createAnswerForm();
            f.setAnswer("Username", true);
            f.setAnswer("search", GlobalDataStore.databaseName.toLowerCase());
            ReportedData response= searchManager.getSearchResults(f, "search." + connection.getServiceName());

            if (response.getRows() != null) {
                Collection<RosterEntry> entries = roster.getEntries();

                for (ReportedData.Row item : response.getRows()) {

                    String jid = item.getValues("jid").get(0).toString();
                    String name=item.getValues("name").get(0).toString();

                    Log.v("ExampleSQM", "Search Users "+jid+ " - "+name );

                    //Make sure we don't try connect to our own client
                    if (!XmppStringUtils.parseLocalpart(jid.toLowerCase()).equalsIgnoreCase(GlobalDataStore.appTitle.toLowerCase())){

                        boolean presenceBoth = false;
                        for (RosterEntry entry : entries) {
                            if (entry.getUser().equalsIgnoreCase(jid)) {
                                // Only a both-way subscription counts as existing. A one-way or
                                // pending entry is subscribed again through addContact.
                                if (entry.getType() == RosterPacket.ItemType.both) {
                                    //Connection exists so dont need to add
                                    presenceBoth = true;
                                }
                                break;
                            }
                        }
                        if (!presenceBoth) {
                            addContact(jid, name);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("ExampleSQM", "User search - " + e.getMessage());
        }
    }

    /**
     * The intent carries only the action; receivers re-read the static state themselves.
     */
    private void broadcastState(String action){
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Stops the retry loop by interrupting the connect thread and clearing connecting. It leaves
     * the room while the connection is still up, then drops roster and connection. Exceptions in
     * the outer block are swallowed.
     */
    public static void disconnect()
    {
        if (connectThread!=null)
            connectThread.interrupt();

        connecting=false;
        try {
            if (groupChat!=null) {
                try {
                    groupChat.leave();
                } catch (Exception e) {
                    Log.v("ExampleSQM", "Group leave failed - " + e.getMessage());
                }
                groupChat=null;
            }
            roster=null;
            if (connection.isConnected())
                connection.disconnect();

            connection= null;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the account name userName_databaseName and tries to register it with the fixed
     * password and full name, then logs in and joins the room. If registration or the first login
     * throws, for instance because the account exists, the catch retries login alone. If that also
     * fails it disconnects, so ConnectThread's loop tries again after its pause.
     */
    private void login(){
        try {
            if (connection!=null) {

                GlobalDataStore.appTitle=GlobalDataStore.userName+"_"+GlobalDataStore.databaseName;

                AccountManager accountManager = AccountManager.getInstance(connection);
                Map<String, String> attributes = new HashMap<>();
                attributes.put("name", GlobalDataStore.userFullName);
                // The account name is lowercased for both registration and login.
                accountManager.createAccount(GlobalDataStore.appTitle.toLowerCase(), "CHAT_PASSWORD_PLACEHOLDER", attributes);
                connection.login(GlobalDataStore.appTitle.toLowerCase(), "CHAT_PASSWORD_PLACEHOLDER");
                Log.v("ExampleSQM","Logged in as " + connection.getUser());

                //Now make sure we are a member of this companies group
                joinGroup();
            }
        }catch (Exception e){
            Log.v("ExampleSQM", "User Not created so trying to login "+e.getMessage());
            try {
                connection.login(GlobalDataStore.appTitle.toLowerCase(), "CHAT_PASSWORD_PLACEHOLDER");
                Log.v("ExampleSQM","Logged in as " + connection.getUser());

                //Now make sure we are a member of this companies group
                joinGroup();
            }
            catch (Exception f)
            {
                Log.v("ExampleSQM", "Not Logged in "+f.getMessage());
                connection.disconnect();
            }
        }
    }

    /**
     * Adds a roster entry with no groups and sends a subscribe presence to the JID, then lists the
     * JID locally, offline, if it is missing. If the roster or send step throws, nothing is added
     * to contacts.
     */
    private void addContact(String jid, String name) {

        try {
            //Create from for jid so that we can set to subscribe to this user
            roster.createEntry(jid, name, null);
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(jid);
            connection.sendPacket(subscribe);

            if (!contacts.contains(new Contact(jid))) {
                Contact contact = new Contact();
                contact.online=false;
                contact.jid=jid;
                contact.name=name;

                contacts.add(contact);
            }

        } catch (Exception e) {
            Log.v("ExampleSQM", "unable to add contact: " + e.getMessage());
        }
    }

    /**
     * Each start of the service creates and starts a new ConnectThread. Connecting blocks on the
     * network, so it runs off the main thread.
     */
    @Override
    public synchronized void onCreate() {
        super.onCreate();
        Log.v("ExampleSQM","Chat Service Started");

        //Start to connect to our chat server
        connectThread=new ConnectThread();
        connectThread.start();
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        if (connecting)
            connectThread.interrupt();

        connectThread = null;

        try {
            if (groupChat!=null) {
                groupChat.leave();
                groupChat=null;
            }
        }catch(Exception e){}

        Log.v("ExampleSQM","Chat Service Stopped");
    }


    class ConnectThread extends Thread {
        @Override
        public void run() {

            // Set before the loop so disconnect or onDestroy can stop it, by clearing the flag or
            // by interrupting the thread.
            connecting=true;
            XMPPTCPConnectionConfiguration.Builder builder =
                    XMPPTCPConnectionConfiguration.builder();
            // TLS is required; a server that does not provide it makes connect fail, and the loop
            // retries.
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            builder.setServiceName("im.example");
            builder.setHost("chat.example");

            connection =
                    new XMPPTCPConnection(builder.build());

            try {
                // Retries until connected or stopped. login disconnects when it fails, so a failed
                // login also keeps the loop going. After a success the thread still sleeps once
                // before the condition ends the loop.
                while (!connection.isConnected() && connecting) {

                    try {
                        connection.connect();
                        Log.v("ExampleSQM", "Connected to " + connection.getHost());

                        //Get the user logged in
                        login();

                    } catch (Exception e) {
                        Log.v("ExampleSQM", "Failed to connect - " + e.toString());
                    }

                    try {
                        // Five-second pause between attempts. An interrupt here clears connecting,
                        // and the check below then skips all setup.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        connecting = false;
                        break;
                    } catch (Exception e) {
                        connecting = false;
                    }
                }
            } catch (Exception e) {
                connecting = false;
            }

            if (!connecting)
                return;

            // A fresh list on each successful run; every other use of contacts depends on this
            // assignment.
            contacts = new ArrayList<>();

            //Add listener to be notified if anything happens to the connection so we can notify our app
            ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
            connection.addConnectionListener(new ConnectionListener() {

                @Override
                public void connected(final XMPPConnection connection) {
                }

                @Override
                public void authenticated(XMPPConnection connection, boolean resumed) {
                }

                @Override
                public void connectionClosed() {
                    //We explicitly called the closing of the connection
                    Log.v("ExampleSQM","XMPP connection was closed.");
                    connected=false;
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    Log.v("ExampleSQM","Connection to XMPP server was lost.");
                    connected=false;
                    //Tell our app we have lost connection
                    broadcastState(CHAT_STATE_ACTION);
                }

                @Override
                public void reconnectingIn(int seconds) {
                    Log.v("ExampleSQM","Reconnecting in " + seconds + " seconds.");
                    connected=false;
                }

                @Override
                public void reconnectionSuccessful() {
                    Log.v("ExampleSQM","Successfully reconnected to the XMPP server.");
                    connected=true;
                    //Tell our app we are good
                    broadcastState(CHAT_STATE_ACTION);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    Log.v("ExampleSQM","Failed to reconnect to the XMPP server.");
                    connected=false;
                }
            });

            // The roster for this connection, which searchUsers, loadContacts and rosterListener
            // all read.
            roster = Roster.getInstanceFor(connection);
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

            //Lets see if we have any more users connected to our domain just to make sure we capture them
            searchUsers();

            // Runs after the search, so users it just subscribed are merged with the roster
            // entries without duplicates.
            loadContacts();

            //Listen for incoming messages
            connection.addAsyncStanzaListener(stanzaListener, null);

            //Start processing the roster
            mainHandler.sendEmptyMessage(0);

            // Set only after contacts is built and the listeners are in place. CyChatUsers checks
            // this flag before reading contacts.
            connected=true;
            //Tell our app we are good
            broadcastState(CHAT_STATE_ACTION);
        }
    }
}
