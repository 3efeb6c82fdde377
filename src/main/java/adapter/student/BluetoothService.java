/*
 * Manages a single Bluetooth RFCOMM link, either by listening for an incoming connection or by
 * dialling a chosen device, and reports progress to the caller's Handler as numbered messages.
 * start2 and connect first cancel whichever of the three worker threads exist, then launch a
 * listener or a dialler. Whichever thread gets a socket calls connected, which starts the reading
 * thread. The shared state field is set by the worker-thread constructors, by stop and by the
 * failure paths, and updateState then posts each new value as a state-change message. Incoming
 * bytes arrive as read messages, and write sends bytes only while connected.
 */
package adapter.student;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {

  // Connection states
  private static final int STATE_NONE = 0;
  /**
   * These are the values held in state; getState returns one of them, and updateState sends it as
   * arg1 of MESSAGE_STATE_CHANGE.
   */
  private static final int STATE_LISTEN = 1;
  private static final int STATE_CONNECTING = 2;
  private static final int STATE_CONNECTED = 3;

  // Message codes sent to the handler
  private static final int MESSAGE_STATE_CHANGE = 1;
  /**
   * MESSAGE_READ carries the byte count in arg1 and a copy of the read buffer in obj, while
   * MESSAGE_WRITE carries the written array itself in obj.
   */
  private static final int MESSAGE_READ = 2;
  private static final int MESSAGE_WRITE = 3;
  private static final int MESSAGE_DEVICE_NAME = 4;
  private static final int MESSAGE_CONNECTION_LOST = 6;
  private static final int MESSAGE_CONNECTION_FAILED = 7;

  /**
   * This is the Bundle key under which connectionFailed and connectionLost put their user-facing
   * text.
   */
  private static final String TOAST = "toast";

  private final BluetoothAdapter bluetoothAdapter;
  private final Handler handler;
  private AcceptThread acceptThread;
  private ConnectThread connectThread;
  private ConnectedThread connectedThread;
  /**
   * The accept and reader loops read this without taking the lock, to decide when to stop.
   */
  private int state;
  /**
   * Holds the previous state and is used only for the transition log line in updateState.
   */
  private int lastState;

  /**
   * No thread is started here; the service stays in STATE_NONE until start2 or connect is called.
   */
  public BluetoothService(Context context, Handler handler) {
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    state = STATE_NONE;
    lastState = state;
    this.handler = handler;
  }

  /**
   * This is the server side: it accepts sockets on an RFCOMM service record whose UUID is parsed
   * from GlobalDataStore.currentLocationGuid, and hands a usable one to connected.
   */
  private class AcceptThread extends Thread {

    private final BluetoothServerSocket serverSocket; 
    private String socketType;

    public AcceptThread(boolean secure) {
      BluetoothServerSocket tmp = null;

      socketType = secure ? "Secure" : "Insecure";

      if (secure) {
        try {
          tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(
              "BluetoothChatSecure", UUID.fromString(GlobalDataStore.currentLocationGuid));
        } catch (Exception e) {
          Log.v("ZalvevelSQM", "Socket Type: " + socketType + "listen() failed", e);
        }
      }

      serverSocket = tmp;
      // The state changes when the thread is built, not when it runs, so the updateState call in
      // start2 already reports STATE_LISTEN.
      state = STATE_LISTEN;
    }

    @Override
    public void run() {
      Log.v("ZalvevelSQM", "Socket Type: " + socketType + "BEGIN mAcceptThread" + this);
      setName("AcceptThread" + socketType);

      BluetoothSocket socket = null;

      // connected leads to STATE_CONNECTED through the ConnectedThread constructor, which ends
      // this loop; a failed accept, including the one caused by cancel closing the server socket,
      // exits through the break.
      while (state != STATE_CONNECTED) {
        try {
          socket = serverSocket.accept();
        } catch (Exception e) {
          Log.v("ZalvevelSQM", "Socket Type: " + socketType + "accept() failed", e);
          break;
        }

        if (socket != null) {
          // The lock on the service keeps the state check and the call to connected from
          // interleaving with start2, connect or stop.
          synchronized (BluetoothService.this) {
            // In LISTEN or CONNECTING the socket is taken; in NONE the service was stopped, and in
            // CONNECTED a link already exists, so the extra socket is closed.
            switch (state) {
              case STATE_LISTEN:
              case STATE_CONNECTING:
                connected(socket, socket.getRemoteDevice(), socketType);
                break;
              case STATE_NONE:
              case STATE_CONNECTED:
                try {
                  socket.close();
                } catch (IOException e) {
                  Log.v("ZalvevelSQM", "Could not close unwanted socket", e);
                }
                break;
            }
          }
        }
      }
      Log.v("ZalvevelSQM", "END mAcceptThread, socket Type: " + socketType);
    }

    /**
     * Closing the server socket makes a blocked accept throw, which is how run ends.
     */
    public void cancel() {
      Log.v("ZalvevelSQM", "Socket Type" + socketType  +  "cancel " + this);
      try {
        serverSocket.close();
      } catch (Exception e) {
        Log.v("ZalvevelSQM", "Socket Type" + socketType
            + "close() of server failed", e);
      }
    }
  }

  /**
   * This is the client side: it opens an RFCOMM socket to one device, using the same UUID source
   * as the listener.
   */
  private class ConnectThread extends Thread {

    private final BluetoothSocket socket; 
    private final BluetoothDevice device;
    private String socketType;

    public ConnectThread(BluetoothDevice device, boolean secure) {
      this.device = device;
      BluetoothSocket tmp = null;
      socketType = secure ? "Secure" : "Insecure";

      if (secure) {
        try {
          tmp = device.createRfcommSocketToServiceRecord(
              UUID.fromString(GlobalDataStore.currentLocationGuid));
        } catch (IOException e) {
          Log.v("ZalvevelSQM", "Socket Type: " + socketType
              + "create() failed", e);
        }
      }
      socket = tmp;
      // As with the listener, the service enters STATE_CONNECTING when the thread is constructed.
      state = STATE_CONNECTING;
    }

    @Override
    public void run() {
      Log.v("ZalvevelSQM", "BEGIN mConnectThread SocketType:" + socketType);
      setName("ConnectThread" + socketType);

      // Discovery is cancelled before connecting because an ongoing device scan slows down a
      // connection attempt.
      bluetoothAdapter.cancelDiscovery();

      try {
        socket.connect();
      } catch (IOException e) {
        try {
          socket.close();
        } catch (IOException e2) {
          Log.v("ZalvevelSQM", "unable to close() " + socketType
              + " socket during connection failure", e2);
        }
        synchronized (BluetoothService.this) {
          // Only the current dialler reports failure; a thread that connect replaced, or that stop
          // cleared to null, fails silently after its socket is closed.
          if (connectThread == this) {
            connectionFailed();
          }
        }
        return;
      }

      // On success the socket goes straight to connected, which runs under the service lock.
      connected(socket, device, socketType);
    }

    public void cancel() {
      try {
        socket.close();
      } catch (IOException e) {
        Log.v("ZalvevelSQM", "close() of connect " + socketType 
            + " socket failed", e);
      }
    }
  }

  /**
   * Tears down the dialler, the reader and the listener in that order, then starts a fresh
   * listener in secure mode. Each cancel closes a socket so that blocked calls return; interrupt
   * alone would not unblock them.
   */
  public synchronized void start2() {
    Log.v("ZalvevelSQM", "start");

    if (connectThread != null) {
      connectThread.cancel(); 
      connectThread.interrupt(); 
      connectThread = null;
    }

    if (connectedThread != null) {
      connectedThread.cancel(); 
      connectedThread.interrupt(); 
      connectedThread = null;
    }

    if (acceptThread != null) {
      acceptThread.cancel(); 
      acceptThread.interrupt(); 
      acceptThread = null;
    }

    acceptThread = new AcceptThread(true);
    acceptThread.start();

    updateState();
  }

  /**
   * The teardown matches start2 and also stops the listener, so only the new dialler is left
   * running.
   */
  public synchronized void connect(BluetoothDevice device, boolean secure) {
    Log.v("ZalvevelSQM", "connect to: " + device);

    if (connectThread != null) {
      connectThread.cancel(); 
      connectThread.interrupt(); 
      connectThread = null;
    }

    if (connectedThread != null) {
      connectedThread.cancel(); 
      connectedThread.interrupt(); 
      connectedThread = null;
    }

    if (acceptThread != null) {
      acceptThread.cancel(); 
      acceptThread.interrupt(); 
      acceptThread = null;
    }

    connectThread = new ConnectThread(device, secure);
    connectThread.start();

    updateState();
  }

  /**
   * Starts the reader and then sends MESSAGE_DEVICE_NAME with device_name and device_address. The
   * ConnectedThread constructor has already set STATE_CONNECTED, so the final state message
   * carries 3. Other worker threads are not cancelled here.
   */
  public synchronized void connected(BluetoothSocket socket, BluetoothDevice
      device, final String socketType) {
    Log.v("ZalvevelSQM", "connected, Socket Type:" + socketType);

    connectedThread = new ConnectedThread(socket, socketType);
    connectedThread.start();

    Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
    Bundle bundle = new Bundle();
    bundle.putString("device_name", device.getName());
    bundle.putString("device_address", device.getAddress());
    msg.setData(bundle);
    handler.sendMessage(msg);

    updateState();
  }

  public synchronized void stop() {
    Log.v("ZalvevelSQM", "stop");

    if (connectThread != null) {
      connectThread.cancel(); 
      connectThread.interrupt(); 
      connectThread = null;
    }

    if (connectedThread != null) {
      connectedThread.cancel(); 
      connectedThread.interrupt(); 
      connectedThread = null;
    }

    if (acceptThread != null) {
      acceptThread.cancel(); 
      acceptThread.interrupt(); 
      acceptThread = null;
    }

    // State is reset explicitly because the cancelled threads no longer match the cleared fields,
    // so their exit paths report nothing.
    state = STATE_NONE;

    updateState();
  }

  /**
   * Reads state and the reader under the lock, then writes outside it so a slow write does not
   * hold the service lock. When not connected, the bytes are dropped without notice.
   */
  public void write(byte[] out) {

    ConnectedThread r;
    synchronized (this) {
      if (state != STATE_CONNECTED) return;

      r = connectedThread;
    }
    r.write(out);
  }

  /**
   * Runs while ConnectThread holds the service lock; it posts the toast text and returns to
   * STATE_NONE without restarting the listener.
   */
  private void connectionFailed() {

    Message msg = handler.obtainMessage(MESSAGE_CONNECTION_FAILED);
    Bundle bundle = new Bundle();
    bundle.putString(TOAST, "Unable to connect device");
    msg.setData(bundle);
    handler.sendMessage(msg);

    state = STATE_NONE;

    updateState();
  }

  /**
   * The reader calls this under the service lock; like connectionFailed, it posts its text and
   * returns to STATE_NONE.
   */
  private void connectionLost() {

    Message msg = handler.obtainMessage(MESSAGE_CONNECTION_LOST);
    Bundle bundle = new Bundle();
    bundle.putString(TOAST, "Device connection was lost");
    msg.setData(bundle);
    handler.sendMessage(msg);

    state = STATE_NONE;

    updateState();
  }

  /**
   * Owns the connected socket, pushes every read to the handler and serves writes from write.
   */
  private class ConnectedThread extends Thread {

    private final BluetoothSocket socket; 
    private final InputStream inStream; 
    private final OutputStream outStream; 

    public ConnectedThread(BluetoothSocket socket, String socketType) {
      Log.v("ZalvevelSQM", "create ConnectedThread: " + socketType);

      this.socket = socket;
      InputStream tmpIn = null;
      OutputStream tmpOut = null;

      try {
        tmpIn = socket.getInputStream();
        tmpOut = socket.getOutputStream();
      } catch (IOException e) {
        Log.v("ZalvevelSQM", "temp sockets not created", e);
      }

      inStream = tmpIn;
      outStream = tmpOut;
      // Setting STATE_CONNECTED here, before run starts, is what the reader loop and write both
      // check.
      state = STATE_CONNECTED;
    }

    @Override
    public void run() {
      Log.v("ZalvevelSQM", "BEGIN mConnectedThread");
      // The same array is reused for every read. MESSAGE_READ passes a copy of it with the byte
      // count in arg1, so the receiver should use only that many bytes.
      byte[] buffer = new byte[1024];
      int bytes;

      // The loop ends when state leaves CONNECTED, or when read throws, for example after cancel
      // or stop closes the socket.
      while (state == STATE_CONNECTED) {
        try {

          bytes = inStream.read(buffer);

          handler.obtainMessage(MESSAGE_READ, bytes, -1, buffer.clone())
          .sendToTarget();
        } catch (IOException e) {
          Log.v("ZalvevelSQM", "disconnected", e);
          synchronized (BluetoothService.this) {
            if (connectedThread == this) {
              connectionLost();
            }
          }
          break;
        }
      }
    }

    /**
     * On success the same array, not a copy, is echoed in MESSAGE_WRITE; write errors are only
     * logged.
     */
    public void write(byte[] buffer) {
      try {
        outStream.write(buffer);

        handler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer)
        .sendToTarget();
      } catch (IOException e) {
        Log.v("ZalvevelSQM", "Exception during write", e);
      }
    }

    public void cancel() {
      try {
        socket.close();
      } catch (IOException e) {
        Log.v("ZalvevelSQM", "close() of connect socket failed", e);
      }
    }
  }

  public synchronized int getState() {
    return state;
  }

  /**
   * The caller's lock is re-entered through getState. After the assignment, lastState equals the
   * new state, so for example a connect from NONE logs "0 -> 2" and sends arg1 2.
   */
  private synchronized void updateState() {
    state = getState();
    Log.v("ZalvevelSQM", "updateUserInterfaceTitle() " + lastState + " -> " + state);
    lastState = state;
    handler.obtainMessage(MESSAGE_STATE_CHANGE, lastState, -1).sendToTarget();
  }
}
