/*
 * Lists ChatService's contacts through a filterable adapter and keeps that list current.
 * USER_PRESENCE_ACTION broadcasts and returns from child screens both notify the adapter over the
 * shared list. The adapter is built only once, in onCreate, and only when the service reports
 * connected and contacts is not empty; otherwise every refresh does nothing. Result codes 999 and
 * 10 from a child stop the chat service and close this screen with the same code.
 */
package com.zalvevel.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvevel.common.GlobalDataStore;

import app.chatlist.ChatListAdapter;

import app.util2.CyBaseActivity;

public class CyChatUsers extends CyBaseActivity {

    private BroadcastReceiver userStateReceiver;
    private Activity activity;
    private ListView userList;
    private ChatListAdapter userAdapter;

    private EditText searchInput=null;

    /**
     * Checks connected first because contacts is null until ChatService's connect thread finishes.
     * The adapter wraps the live list, so later notifications show the service's changes.
     */
    private void loadUserAdapter(){
        if (!ChatService.connected)
            return;

        if (ChatService.contacts.size()>0) {
            userAdapter = new ChatListAdapter(activity, ChatService.contacts);
            userList.setAdapter(userAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Marks this screen as the current activity again after a child returns, so ChatService's
        // message toasts appear here.
        GlobalDataStore.currentActivity2 = this;

        // Any result other than 999 or 10 just refreshes the list.
        if ((resultCode == 999) || (resultCode == 10))
        {
            this.stopService(new Intent(this, ChatService.class));
            activity.setResult(resultCode);
            activity.finish();
        }
        else
        {
            refreshHandler.sendEmptyMessage(0);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.cy_chat_users);

        activity=this;
        userList=(ListView) findViewById(R.id.userList);

        searchInput = (EditText) findViewById(R.id.searchText);
        searchInput.addTextChangedListener(searchWatcher);
        // The search box takes focus only after it is touched, so the keyboard does not open on
        // its own. Returning false lets the touch continue to the field as usual.
        searchInput.setFocusableInTouchMode(false);
        searchInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {

                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        ImageView imView = (ImageView) findViewById(R.id.clearSearch);
        imView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing the text also refilters the list through searchWatcher with an empty
                // string.
                searchInput.setText("");
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            }
        });

        GlobalDataStore.currentActivity2 = this;
        //Now load our chat userAdapter view with the current contacts
        loadUserAdapter();

        //Register for incoming messages
        userStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("ExampleSQM", "Got a message from chat service User state");
                if (userAdapter != null)
                    userAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter intentFilter = new IntentFilter(ChatService.USER_PRESENCE_ACTION);
        registerReceiver(userStateReceiver,intentFilter);
    }

    public void onDestroy() {
        super.onDestroy();
        Log.v("ExampleSQM","onDestroy - Users");
        unregisterReceiver(userStateReceiver);
    }

    /**
     * Handles refresh requests on the main looper, where adapter notifications must run.
     */
    final Handler refreshHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            if (userAdapter != null)
                userAdapter.notifyDataSetChanged();
        }
    };

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen, passing result 999 up only when pendingCount is 999.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (GlobalDataStore.pendingCount==999)
               activity.setResult(999);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode,  event);
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,  int after) {
        }

        // Each edit filters the adapter by the current text; nothing happens while no adapter
        // exists.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (userAdapter != null) {
                userAdapter.getFilter().filter(s);
            }
        }
    };

}
