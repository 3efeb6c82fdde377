/*
 * Shows one conversation, with the contact held in ChatService.currentChat, which must be set
 * before this activity starts. The displayed list is the contact's own messages list, so history
 * carries over between openings. Private chats send through a Smack Chat. Rooms use a
 * MultiUserChat, either joined here or, for the general room, taken from ChatService. While the
 * screen is open, messages for this conversation arrive as USER_MESSAGE_ACTION broadcasts from
 * ChatService.
 */
package com.zalvevel.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zalvevel.common.GlobalDataStore;

import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;

import org.jxmpp.util.XmppStringUtils;

import messaging.ChatMessage;
import messaging.MessageAdapter;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import app.util2.CyBaseActivity;

public class CyChatMessage extends CyBaseActivity {

    private BroadcastReceiver messageReceiver;
    private ListView messageList;
    private EditText messageInput;
    private Button sendButton;
    /**
     * The same list object as currentChat.messages, so additions here also land in the stored
     * history.
     */
    private List messages;
    private MessageAdapter messageAdapter;
    private Handler handler = new Handler();
    private MultiUserChat groupChat = null;
    private Chat privateChat=null;

    private void processMessage(Message message) {
        if (message.getBody() != null) {

            String username = XmppStringUtils.parseBareJid(message.getFrom());

            String msgName=ChatService.currentChat.name;

            //Group chat so get the correct name
            if (ChatService.currentChat.kind !=0)
                msgName=XmppStringUtils.parseResource(message.getFrom());

            if (msgName.equalsIgnoreCase(GlobalDataStore.userFullName))
                addLocalMessage(message.getBody());
            else
                addRemoteMessage(msgName, message.getBody());
        }
    }
    /**
     * Every list change runs on the UI thread, where the adapter is notified right afterwards.
     */
    private void addMessage(final ChatMessage msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                messages.add(msg);
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void addRemoteMessage(String username, String message) {
        ChatMessage msg = new ChatMessage(username, message, false);
        addMessage(msg);
    }

    /**
     * If sending throws, only a log entry is made and nothing is added to the list.
     */
    private void sendMessage(String body) {
        try{
            if (ChatService.currentChat.kind ==0)
                privateChat.sendMessage(body);
            else
                groupChat.sendMessage(body);

            //Private message so add it right away, group messages come back from the room
            if (ChatService.currentChat.kind ==0)
                addLocalMessage(body);
        }
        catch(Exception e) {
            Log.v("ExampleSQM", "Message not sent - " + e.getMessage());
        }
    }

    private void addLocalMessage(String msg) {
        ChatMessage feedMsg = new ChatMessage("Me", msg, true);
        addMessage(feedMsg);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.cy_chat_messages);

        GlobalDataStore.currentActivity2 = this;

        sendButton = (Button) findViewById(R.id.message_box_send);
        messageInput = (EditText) findViewById(R.id.message_box);
        messageList = (ListView) findViewById(R.id.message_list);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(messageInput.getText().toString().length() > 0) {
                    sendMessage(messageInput.getText().toString());
                    messageInput.setText( "");
                }
            }
        });
        messages = ChatService.currentChat.messages;
        messageAdapter = new MessageAdapter(this, messages);
        messageList.setAdapter(messageAdapter);

        //Find out who we are talking to
        if (ChatService.currentChat.kind==0)
        {
            // A private chat with the contact's JID over the shared connection.
            privateChat = ChatManager.getInstanceFor(ChatService.connection).createChat(ChatService.currentChat.jid);
        }
        else if (!ChatService.currentChat.jid.equalsIgnoreCase("all_"+ GlobalDataStore.databaseName +"@conference.im.example")) {
            try {
                // Rooms other than the general one are joined here with the user's full name as
                // nickname. A failed join is ignored here and caught by the check below.
                groupChat = MultiUserChatManager.getInstanceFor(ChatService.connection).getMultiUserChat(ChatService.currentChat.jid);
                groupChat.join(GlobalDataStore.userFullName, "GROUP_PASSWORD_PLACEHOLDER");
                Log.v("ExampleSQM", "Group joined");
            }
            catch (Exception f) {}
        }
        else {
            //All Group here
            groupChat = ChatService.groupChat;
        }
        // Disables sending for any room that is not joined, which covers both a failed join here
        // and a general room that joinGroup could not enter.
        if ((ChatService.currentChat.kind!=0) && ((groupChat==null) || !groupChat.isJoined())) {
            //Room not joined so nothing sent would reach it
            Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
            sendButton.setEnabled(false);
        }

        // Opening the conversation clears its unread flag.
        ChatService.currentChat.unread=false;

        setTitle("Messaging with " + ChatService.currentChat.name);

        //Register for incoming messages
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("ExampleSQM", "Got a message from this User ");
                //Lets process the message if part of our conversation
                Message message = new Message(null, intent.getStringExtra("body"));
                message.setFrom(intent.getStringExtra("from"));
                processMessage(message);
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatService.USER_MESSAGE_ACTION);
        registerReceiver(messageReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(messageReceiver);

        // Clearing it makes ChatService store later messages from this contact as unread instead
        // of broadcasting them.
        ChatService.currentChat=null;
    }
}
