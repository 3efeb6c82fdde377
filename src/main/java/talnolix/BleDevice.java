/*
 * Models one Android Bluetooth LE thermometer and runs its GATT connection. connect opens a GATT
 * client and retries briefly if the link drops, and the inner callback class handles connection,
 * discovery, read, write, descriptor and notification events. After service discovery the state
 * handler is attached and characteristics are read through a QuestionGroup queue. Each read's
 * state code can choose a protocol handler, whose characteristics are then read; a queued callback
 * then finishes initialisation and turns notifications on. Two handler fields start as one shared
 * NullDevice and answer sensor, battery and notification queries. Characteristic sets filled by
 * findCharacteristic are cleared on each connect and close.
 */
package talnolix;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import operations.OperationQueue;
import scan.ScanFormat;
import android.bluetooth.le.ScanRecord;
import talnolix.DeviceManager.DeviceListener;

/**
 * Represents a Bluetooth LE thermometer.
 * <p>
 * Holds the GATT connection, the known characteristics and the uuid-to-name mappings.
 */

class BleDevice extends BaseDevice {

	private final BluetoothDevice device;
	/**
	 * Null when there is no connection; connectGatt replaces it and closeGatt closes it and sets
	 * it back to null.
	 */
	private BluetoothGatt gatt;
	private final BluetoothGattCallback gattCallback;
	/**
	 * Holds the last newState from onConnectionStateChange; connect checks it together with gatt
	 * to avoid opening a second connection.
	 */
	private int gattStatus = BluetoothGatt.STATE_DISCONNECTED;
	/**
	 * Gates broadcastUpdate and protocol notifications; it is turned off on each STATE_CONNECTED
	 * and turned on only after finishInitialisation finds the required services.
	 */
	private boolean notificationsOn = false;
	/**
	 * Retry budget and start time used by resolveDisconnectState: a drop while CONNECTING retries
	 * only if budget remains and under 5000 ms have passed since connect.
	 */
	private int retryCount = 0;
	private long connectStartTime = 0;

	/**
	 * Both handler fields start as this same NullDevice, so sensor, battery and service queries
	 * have a target before setProtocolType replaces them.
	 */
	private  NullDevice defaultState = new NullDevice();
	private GattService.SensorHost stateHandler = defaultState;
	private GattService.ThermoHost protocolHandler = defaultState;

	/**
	 * Filled by registerCharacteristics and used only to name UUIDs and attributes in describe
	 * output and logs; clearCharacteristicSets leaves both collections alone.
	 */
	private Set knownCharacteristics = new HashSet();
	private HashMap uuidNames = new HashMap();
	private Set allCharacteristics = new HashSet();
	private Set notifyCharacteristics = new HashSet();
	private Set indicateCharacteristics = new HashSet();
	private Set readableCharacteristics = new HashSet();
	private Set extraCharacteristics = new HashSet();

	/**
	 * Stays -1 until the first setProtocolType call; resetForConnect sets it to 0 on every new
	 * connection.
	 */
	private int protocolType = -1;
    /**
     * Lists the five sets filled by findCharacteristic so clearCharacteristicSets can empty them
     * all in one loop.
     */
    private Collection[] characteristicSets = new Collection[] {
			allCharacteristics,
			notifyCharacteristics,
			indicateCharacteristics,
			readableCharacteristics,
			extraCharacteristics
    };
	/**
	 * Rebuilt for each new BluetoothGatt in connectGatt, so queued operations are bound to the
	 * current connection.
	 */
	private QuestionGroup operationQueue;
	private DeviceModel pendingOperation = null;
	/**
	 * Set when a protocol notification carries flag 2, then read and reset by the next disconnect
	 * so it is reported as SHUTDOWN.
	 */
	private boolean shutdownRequested;
	private boolean userDisconnect;
	/**
	 * Static, so the adapter looked up for one device is shared by every instance.
	 */
	private static BluetoothAdapter adapter;
	/**
	 * Cleared by closeGatt, so describe shows the record as absent once a connection has been
	 * opened or closed.
	 */
	private ScanRecord scanRecord;

	/**
	 * Standard client characteristic configuration descriptor (0x2902) from the Bluetooth base
	 * UUID.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	BleDevice(Context context, BluetoothDevice device, ScanRecord scanRecord) {
		// The starting state is UNAVAILABLE instead of DISCONNECTED when the adapter is missing or
		// turned off.
		super(context, device.getAddress(), 1, isBluetoothAvailable(context) ? ConnectionState.DISCONNECTED : ConnectionState.UNAVAILABLE);
		this.device = device;
		this.scanRecord = scanRecord;
		gattCallback = new DeviceGattCallback();
	}

	@Override
	public String describe() {

		StringBuilder buffer = new StringBuilder();
		buffer.append("Bluetooth LE Device{");
		appendInfo(buffer);

		// Reads the field once into a local, because closeGatt may set it to null.
		ScanRecord record = this.scanRecord;

		if (record != null) {

			appendScanRecord(record, buffer);

		} else {

			// we've erased the found record
			buffer.append("\nSCAN RECORD IS ABSENT");
		}

		buffer.append("\n}");

		return buffer.toString();

	}

	@Override
	public void disconnect() {

		// With no gatt or no connection nothing is closed, but the state below is still set to
		// DISCONNECTED in both cases.
		if (gatt == null || !isConnected()) {

			Log.d("BLEDevice", "Ignoring disconnection request: not connected");

		} else {

			if (gatt != null) {

				ByteUtils.log(this, "Disconnection requested");
				closeGatt();
			}
		}

		setState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
	}

	@Override
	public void connect() {

		if (device == null) {
			throw new IllegalStateException("BLEDevice: bad call to requestConnection");
		}

		// ONLY actually try to connect if we are not already doing so.
		ByteUtils.log(this, "Connection requested");
		// An existing gatt that is connected or connecting is kept as is; otherwise the retry
		// budget and the clock are reset before a new attempt.
		if (gatt != null && (gattStatus == BluetoothProfile.STATE_CONNECTED || gattStatus == BluetoothProfile.STATE_CONNECTING)) {

		} else {

			// Two retries allow up to three attempts: for example, a connect at 0 ms that drops at
			// 800 ms and at 2100 ms retries twice, and a third drop gives up.
			retryCount = 2;
			connectStartTime = System.currentTimeMillis();
			connectGatt();
		}
	}

	@Override
	public final String getName() {

		return device.getName();
	}

	@Override
	public int getSensorCount() {
		// Returns the NullDevice answer until setProtocolType installs a real protocol handler.
		return protocolHandler.getCount();
	}

	@Override
	protected Sensor createSensor(int index) {
		return new SensorReading(index);
	}

	@Override
	public int getBatteryLevel() {
		return stateHandler.getBatteryLevel();
	}

	@Override
	public String toString() {

		StringBuilder buf = new StringBuilder();
		buf.append("BLEDevice").append("{");
		buf.append("mName").append("='").append(getName()).append('\'').append(", ");
		buf.append("mAddress").append("='").append(getAddress()).append('\'').append(", ");
		buf.append("mConnectionState")
				.append("=")
				.append(ByteUtils.str(this.getState()))
				.append(", ");
		buf.append("mBatteryLevel").append("=").append(getBatteryLevel()).append(", ");
		buf.append("mRSSI").append("=").append(getRssi()).append(", ");
		buf.append("mSensorList").append("=").append(this.getSensors().toString()).append(", ");
		buf.append("mBluetoothDevice").append("=").append(ByteUtils.str(device)).append(", ");
		buf.append("mGattCallback").append("=").append(ByteUtils.str(gattCallback)).append(", ");
		buf.append("mGatt").append("=").append(ByteUtils.str(gatt)).append('}');

		return buf.toString();
	}

	/**
	 * Empties only the flag-sorted sets; knownCharacteristics and uuidNames survive reconnects.
	 */
	private void clearCharacteristicSets() {

		for (Collection collection : characteristicSets) {

			collection.clear();
		}
	}

    /**
     * Chooses the state after a GATT disconnect. A drop during CONNECTING that is inside the
     * budget reconnects and returns CONNECTING. Otherwise the reason is picked in this order: a
     * shutdown request first, then a communication issue if Bluetooth is still enabled, else
     * UNAVAILABLE. Example: with retryCount 0 and Bluetooth off, the result is UNAVAILABLE with
     * reason NO_BLUETOOTH.
     */
    private ConnectionState resolveDisconnectState() {

        ConnectionState next = this.getState();

		if (next == ConnectionState.CONNECTING && this.retryCount > 0 && System.currentTimeMillis() - this.connectStartTime < 5000) {

            this.retryCount--;
            // Needs no closeGatt in this branch, since connectGatt closes the old gatt itself.
            this.connectGatt();
            Log.i("BLEDevice", String.format("Retrying connection to device: %s", this.getName()));

        } else {

            if (this.shutdownRequested) {

                next = ConnectionState.DISCONNECTED;
                this.broadcastUnlinked("Device Shutdown", DeviceListener.DisconnectReason.SHUTDOWN);
                this.shutdownRequested = false;
                Log.i("BLEDevice", String.format("Device Shutdown: %s", this.getName()));

            } else if (this.isBluetoothEnabled()) {

                next = ConnectionState.DISCONNECTED;
				this.broadcastUnlinked("Communication issue", DeviceListener.DisconnectReason.UNKNOWN);
                Log.i("BLEDevice", String.format("Communication issue: %s", this.getName()));

			} else {

                next = ConnectionState.UNAVAILABLE;
                this.broadcastUnlinked("Bluetooth disabled.", DeviceListener.DisconnectReason.NO_BLUETOOTH);
                Log.i("BLEDevice", String.format("Bluetooth disabled: %s", this.getName()));
            }

			this.closeGatt();
        }

		return next;
    }

    /**
     * Reached when the state handler gives code -2 for a read; the connection is dropped and
     * UNSUPPORTED is set.
     */
    private void onUnsupported() {

        this.closeGatt();
        this.setState(ConnectionState.UNSUPPORTED, System.currentTimeMillis());
    }

    /**
     * Protocol type 0 installs a fresh StandardServiceDevice as state handler; the protocol
     * handler from any earlier connection stays in place.
     */
    private void resetForConnect() {

        clearCharacteristicSets();
        setProtocolType(0);
    }

	private void cancelOperation() {

		if (operationQueue != null)
		{
			operationQueue.cancel();
		}
	}

	/**
	 * Closes any earlier gatt first so only one client is open. autoConnect is false, so this is a
	 * direct connect attempt. When Bluetooth is off, no gatt is made and the state becomes
	 * UNAVAILABLE.
	 */
	private void connectGatt() {

        closeGatt();

		if (isBluetoothEnabled()) {

			ByteUtils.log(this, "New Gatt");
			gatt = device.connectGatt(
					this.getContext(), false, this.gattCallback);
			operationQueue = new QuestionGroup(this.gatt, this);
			setState(ConnectionState.CONNECTING, System.currentTimeMillis());

		} else {

			Log.d("BLEDevice", "Bluetooth not enabled so NOT connecting " + this.getName());
			setState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        }
    }

	/**
	 * Clears the characteristic sets and scan record along with the gatt; the operation queue is
	 * not cancelled here.
	 */
	private void closeGatt() {

		clearCharacteristicSets();
		if (gatt != null) {

			gatt.close();
		}

		gatt = null;
		scanRecord = null;
    }

	/**
	 * Falls back to "unknown" for any UUID without a registered name.
	 */
	private String lookupUuidName(UUID uuid) {
	    String name = (String) uuidNames.get(uuid);
	    return name == null ? "unknown" : name;
    }

    /**
     * Runs from the callback that handleProtocolSwitch queues after the protocol reads.
     * Notifications are turned on before broadcastUpdate, because the override below drops updates
     * while they are off. If a service is missing, only a message is broadcast and the device
     * stays not connected.
     */
    private void finishInitialisation() {

	    ByteUtils.log(this, "Start final initialisation");
		if (hasRequiredServices()) {

			setNotificationsOn(true);
			refreshSensors();
			this.setConnected(true);
			ByteUtils.log(this, "Ready");
			broadcastUpdate(System.currentTimeMillis());

		} else {

			broadcastMessage(getContext().getString(ResourceIds.missingServicesMessage),
					System.currentTimeMillis()
			);
		}
	}

	/**
	 * Both handlers' service lists must be fully present; with no gatt the answer is false.
	 */
	private boolean hasRequiredServices() {

		boolean ok = false;

		BluetoothGatt g = this.gatt;
		if (g != null) {

			List<BluetoothGattService> services = g.getServices();
			ok = hasServices(services, this.stateHandler.getServiceUuids())
					&& hasServices(services, this.protocolHandler.getServiceUuids());
		}

		return ok;
	}

	private boolean isBluetoothEnabled() {

		return isBluetoothAvailable(this.getContext());
	}

	/**
	 * Prints each advertised service UUID by registered name, or "unknown".
	 */
	private void appendScanRecord(ScanRecord scanRecord, StringBuilder buffer) {

		buffer.append("\nSCAN RECORD:");
		buffer.append("\n\tNAME:               ").append(scanRecord.getDeviceName());
		buffer.append("\n\tADVERTISE FLAGS:    ").append(scanRecord.getAdvertiseFlags());

		buffer.append("\n\tSERVICE UIDS:");
		if (scanRecord.getServiceUuids() == null) {

			buffer.append("\n\t\t(No service UUIDs advertised)");

		} else {

			for (ParcelUuid serviceUid : scanRecord.getServiceUuids()) {

				buffer.append("\n\t\t").append(lookupUuidName(serviceUid.getUuid()));
			}
		}

		buffer.append("\n\tMANUFACTURER DATA:  ")
				.append(ScanFormat.formatBytes(scanRecord.getManufacturerSpecificData()));
		buffer.append("\n\tSERVICE DATA:       ")
				.append(ScanFormat.formatServiceData(scanRecord.getServiceData()));
		buffer.append("\n\tTX POWER LEVEL:     ").append(scanRecord.getTxPowerLevel());
	}

	private void enumerateDescriptors(List list) {

		for (Iterator serviceItr = list.iterator(); serviceItr.hasNext();) {

			BluetoothGattService service = (BluetoothGattService) serviceItr.next();

			for (Iterator charItr = service.getCharacteristics().iterator(); charItr.hasNext();) {

				BluetoothGattCharacteristic thisCharacteristic = (BluetoothGattCharacteristic) charItr.next();

				for (Iterator descItr = thisCharacteristic.getDescriptors().iterator(); descItr.hasNext();) {

					BluetoothGattDescriptor thisDescriptor = (BluetoothGattDescriptor) descItr.next();
				}
			}
		}
	}

	/**
	 * Takes the first byte of the descriptor value (0 when the value is null) and returns true
	 * when "all mask bits set" matches whether the characteristic is in the set. Example: value
	 * {0x01}, mask 2, characteristic not in set gives false == false, so true.
	 */
	private boolean checkDescriptorFlags(BluetoothGattDescriptor descriptor, int mask, Set set) {

	    byte[] bytes = descriptor == null ? null : descriptor.getValue();
	    byte flags = bytes == null ? 0 : bytes[0];
	    return ((flags & mask) == mask) == set.contains(descriptor.getCharacteristic());
    }

    /**
     * The adapter is cached only when found; if the BluetoothManager is null, the lookup is tried
     * again on the next call. Whether the adapter is enabled is checked on every call.
     */
    private static boolean isBluetoothAvailable(Context context) {

		if (adapter == null) {

			final BluetoothManager bluetoothManager =
					(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		}

		return adapter != null && adapter.isEnabled();
	}

	private void setNotificationsOn(boolean onOff) {

		notificationsOn = onOff;
		ByteUtils.log(this, notificationsOn ? "Client Notifications ON" : "Client Notifications OFF");
	}

	/**
	 * Turns on local delivery to onCharacteristicChanged only; the 0x2902 descriptor write is done
	 * elsewhere.
	 */
	private void enableNotifications(BluetoothGattCharacteristic characteristic) {

		gatt.setCharacteristicNotification(characteristic, true);
	}

	/**
	 * Linear search that needs both the service UUID and the characteristic UUID to match; returns
	 * the first hit, or null.
	 */
	private GattAttribute findKnownCharacteristic(BluetoothGattCharacteristic c) {

	    GattAttribute result = null;

	    for(Iterator i = this.knownCharacteristics.iterator(); i.hasNext();) {

	        GattAttribute candidate = (GattAttribute) i.next();
            if (candidate.getServiceUuid().equals(c.getService().getUuid()) && candidate.getCharacteristicUuid().equals(c.getUuid())) {

                result = candidate;
                break;
            }
        }

        return result;
    }

    /**
     * Queued, not sent at once; the value arrives later in onCharacteristicRead, which completes
     * the queue entry.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {

		operationQueue.queueRead(characteristic);
	}

	/**
	 * Finds the service, then the first characteristic with the attribute's UUID. When one is
	 * found it is added to allCharacteristics and to every set whose flag bit is set. For example,
	 * NOTIFY|READABLE puts it in all, notify and readable, and WRITABLE sends it to
	 * extraCharacteristics. When nothing is found, null is returned and the sets are untouched.
	 */
	protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, GattAttribute attribute) {

		BluetoothGattCharacteristic result = null;

		if (gatt != null) {

			BluetoothGattService service = gatt.getService(attribute.getServiceUuid());
			if (service != null) {

				for (BluetoothGattCharacteristic next : service.getCharacteristics()) {

					UUID charUid = attribute.getCharacteristicUuid();
					UUID uid = next.getUuid();
					if (attribute.getCharacteristicUuid().equals(next.getUuid())) {

						result = next;
						break;
					}
				}
			}
		}

		if (result != null) {

			allCharacteristics.add(result);
			int flags = attribute.getFlags();
			if ((GattAttribute.FLAG_NOTIFY & flags) != 0) {

				notifyCharacteristics.add(result);
			}

			if ((GattAttribute.FLAG_INDICATE & flags) != 0) {

				indicateCharacteristics.add(result);
			}

			if ((GattAttribute.FLAG_READABLE & flags) != 0) {

				readableCharacteristics.add(result);
			}

			if ((GattAttribute.FLAG_WRITABLE & flags) != 0) {

				extraCharacteristics.add(result);
			}
		}

		return result;
	}

	/**
	 * Queues a read of each characteristic in getWritableCharacteristics, then a callback placed
	 * after them that broadcasts refresh-complete; the flag passed is the inverse of
	 * userDisconnect.
	 */
	public void startNotificationToggle() {

		readAllCharacteristics();
		operationQueue.enqueue(
				new OperationQueue.Callback() {

					@Override
					public boolean execute() {

						broadcastRefreshComplete(!userDisconnect);
						return true;
					}

					@Override
					public void onComplete(OperationQueue.Result result) {
					}
				});
	}

	/**
	 * Output looks like "service:char (serviceName:attrName) value [1, 2]/text". The text form
	 * uses new String(bytes), which decodes with the platform default charset.
	 */
	String describeCharacteristic(BluetoothGattCharacteristic characteristic) {

		UUID uuid = characteristic.getUuid();
		BluetoothGattService service = characteristic.getService();
		UUID serviceUuid = service.getUuid();

		String name = lookupUuidName(serviceUuid);

		byte[] bytes = characteristic.getValue();
		String byteString = "-";
		String charString = "-";
		if (bytes != null) {

			byteString = Arrays.toString(bytes);
			charString = new String(bytes);
		}

		GattAttribute attribute = findKnownCharacteristic(characteristic);
		String attributeName = attribute == null ? "unknown" : attribute.getName();
		return String.format("%s:%s (%s:%s) value %s/%s",
				serviceUuid.toString(), uuid.toString(),
				name, attributeName, byteString, charString);
	}

	/**
	 * Output looks like "service:char:descriptor
	 * (serviceName:attrName[instanceId]:descriptorName)".
	 */
	String describeDescriptor(BluetoothGattDescriptor descriptor) {

		UUID uuid = descriptor.getUuid();
		BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
		UUID characteristicUuid = characteristic.getUuid();
		UUID serviceUuid = characteristic.getService().getUuid();

		String descriptorName = lookupUuidName(uuid);
		String serviceName = lookupUuidName(serviceUuid);

		GattAttribute attribute = findKnownCharacteristic(characteristic);
		String attributeName = attribute == null ? "unknown" : attribute.getName();
		int instanceId = characteristic.getInstanceId();
		return String.format("%s:%s:%s (%s:%s[%d]:%s)",
				serviceUuid.toString(), characteristicUuid.toString(), uuid.toString(),
				serviceName, attributeName, instanceId, descriptorName);
	}

    Set getNotifyCharacteristics() {
		return readableCharacteristics;
	}

	/**
	 * Code 0 replaces the state handler, and 1 to 4 replace the protocol handler (2 and 3 share
	 * CompactThermometer). Any other code keeps the previous type and changes no handler. Example:
	 * current type 4 with proposed 7 stays 4.
	 */
	void setProtocolType(int proposed) {

        switch(proposed) {

            case 0: {
                this.stateHandler = new StandardServiceDevice(this);
                break;
            }

            case 1: {
                this.protocolHandler = new InfraredThermometer(this);
                break;
            }

            case 4: {
                this.protocolHandler = new RemoteThermometer(this);
                break;
            }

            case 2:
            case 3:
            {
                this.protocolHandler = new CompactThermometer(this);
                break;
            }

            default: {

                proposed = this.protocolType;
                break;
            }
        }

        this.protocolType = proposed;
    }

	/**
	 * Binds the current state handler to this gatt; onServicesDiscovered calls it before any reads
	 * are queued.
	 */
	void setGattForState(BluetoothGatt gatt) {
        this.stateHandler.attach(gatt);
    }

    void setGattForProtocol(BluetoothGatt gatt) {
        this.protocolHandler.attach(gatt);
    }

    /**
     * Queues reads only for the given characteristics that are also in the
     * getWritableCharacteristics set; the rest are skipped.
     */
    void readProtocolCharacteristics(Collection characters) {

        Set writable = this.getWritableCharacteristics();
        for(Iterator i = characters.iterator(); i.hasNext();) {

            BluetoothGattCharacteristic candidate = (BluetoothGattCharacteristic) i.next();
            if (writable.contains(candidate)) {

                this.readCharacteristic(candidate);
            }
        }
    }

	/**
	 * Adds on top of earlier registrations; a name given again for the same UUID replaces the
	 * older one.
	 */
	void registerCharacteristics(List knownCharacteristics, Map uuidNames) {

		for (Iterator i = knownCharacteristics.iterator(); i.hasNext();) {

			this.knownCharacteristics.add((GattAttribute) i.next());
		}

		for (Iterator i = uuidNames.entrySet().iterator(); i.hasNext();) {

			Map.Entry e = (Map.Entry) i.next();
			this.uuidNames.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Returns false for a null characteristic (after printing a stack trace, not throwing) or for
	 * a null value; otherwise it compares the value length.
	 */
	protected boolean checkMinLength(BluetoothGattCharacteristic c, int len) {

        byte []bytes = null;
        if (c != null) {

        	bytes = c.getValue();

        } else {

            new IllegalArgumentException("checkMinLength called for null characteristic").printStackTrace();
        }

		return (bytes != null && bytes.length >= len);
    }

	boolean isProtocolCharacteristic(BluetoothGattCharacteristic c) {
	    return protocolHandler.isReadable(c);
	}

	/**
	 * Both checks must pass: bit 0 against readableCharacteristics and bit 1 against
	 * extraCharacteristics.
	 */
	boolean isNotifyDescriptor(BluetoothGattDescriptor descriptor) {
		return checkDescriptorFlags(descriptor, 1, readableCharacteristics)
				&& checkDescriptorFlags(descriptor, 2, extraCharacteristics);
	}

    int getProtocolFlag(BluetoothGattCharacteristic c) {
        return protocolHandler.getSensorType(c);
    }

    int getProtocolType() {
        return this.protocolType;
    }

    byte[] getProtocolValue(BluetoothGattCharacteristic c) {
	    return this.protocolHandler.getRawBytes(c);
    }

    int getStateCode(BluetoothGattCharacteristic c) {
        return this.stateHandler.getIndex(c);
    }

	void readAllCharacteristics() {

		// The raw Set is cast to a typed set, so any non-characteristic element would fail with
		// ClassCastException during iteration.
		for (BluetoothGattCharacteristic characteristic : (Set<BluetoothGattCharacteristic>) getWritableCharacteristics()) {

			readCharacteristic(characteristic);
		}
	}

	/** The probe's status changed (command notification 5): its characteristics are read again. */
	void handleStatusNotification() {
		readAllCharacteristics();
	}

	void startInitialRead() {

		ByteUtils.log(this, "Start initial characteristic read");
		readAllCharacteristics();
	}

    /**
     * Every UUID in serviceUuids must appear in the list; UUIDs are compared by string form and
     * the loop stops at the first one missing. An empty array gives true. Example: needing {A, B}
     * when only A is discovered gives false.
     */
    boolean hasServices(List list, UUID[] serviceUuids) {
        boolean ok = true;

        for(int i = 0, len = serviceUuids.length; i < len && ok; i++) {

            ok = false;
            UUID uuid = serviceUuids[i];
            for(Iterator iterator = list.iterator(); iterator.hasNext();) {

                if (((BluetoothGattService) iterator.next()).getUuid().toString().equals(uuid.toString())) {

                    ok = true;
                    break;
                }
            }
        }

        return ok;
    }

    Set getWritableCharacteristics() {
		return notifyCharacteristics;
	}

	Set getExtraCharacteristics() {
        return extraCharacteristics;
    }

	DescriptorCallback getGattWrapper() {
        return this.operationQueue;
    }

	/**
	 * Drops every update while notifications are off, meaning before finishInitialisation succeeds
	 * on each connection.
	 */
	@Override
	protected void broadcastUpdate(long timestamp) {

		if (notificationsOn) {

			super.broadcastUpdate(timestamp);
		}
	}

	private class SensorReading extends BaseReading {

		/**
		 * Timestamp of the last changed characteristic whose bit matched this sensor's index.
		 */
		private long lastSeen = 0;

		@Override
		public float getTemperature() {
			// -9999.0 stands for "no reading" when the protocol handler reports this index as not
			// enabled.
			return isPresent() ? BleDevice.this.protocolHandler.getScaledValue(this.getIndex()) : -9999.0F;
		}

		private SensorReading(int index) {
			super(index);
		}

		@Override
		public Device getDevice() {
			return BleDevice.this;
		}

		public boolean isPresent() {
			return BleDevice.this.protocolHandler.isEnabled(this.getIndex());
		}

		private void setLastSeen(long timestamp) {
			this.lastSeen = timestamp;
		}

	}

	private class DeviceGattCallback extends BluetoothGattCallback {

		/**
		 * Acts only when the code differs from the current type, so a repeated code triggers no
		 * reads and no finishInitialisation. The cast to GattService requires that the installed
		 * protocol handler is a GattService. finishInitialisation is queued behind the protocol
		 * reads it needs.
		 */
		private void handleProtocolSwitch(BluetoothGatt gatt, int newProtocol) {

			if (newProtocol != getProtocolType()) {

				setProtocolType(newProtocol);
				setGattForProtocol(gatt);
				GattService service = (GattService) BleDevice.this.protocolHandler;
				Collection characteristics = service.getCharacteristics();

				ByteUtils.log(BleDevice.this, "Read protocol characteristics");
				readProtocolCharacteristics(characteristics);
				operationQueue.enqueue(new OperationQueue.Callback() {
					@Override
					public boolean execute() {
						BleDevice.this.finishInitialisation();
						return true;
					}

					@Override
					public void onComplete(OperationQueue.Result result) {
					}
				});

			}
		}

		private void logChanged(BluetoothGattCharacteristic characteristic) {

			// Logging runs only while DeviceManager.bluetoothEnabled is set, because
			// describeCharacteristic builds strings on each call.
			if (DeviceManager.bluetoothEnabled) {

				Log.d("BLEDevice", String.format("Characteristic changed for %s", describeCharacteristic(characteristic)));
			}
		}

		private void logCharacteristicResult(String operation, BluetoothGattCharacteristic characteristic, int status) {

			if (DeviceManager.bluetoothEnabled) {

				if (status != BluetoothGatt.GATT_SUCCESS) {

					Log.e("BLEDevice", String.format("Characteristic %s failed for %s: code %d", operation, describeCharacteristic(characteristic), status));

				} else {

					Log.d("BLEDevice", String.format("Characteristic %s succeeded for %s", operation, describeCharacteristic(characteristic)));

				}
			}
		}

		private void logDescriptorResult(String operation, BluetoothGattDescriptor descriptor, int status) {

			if (DeviceManager.bluetoothEnabled) {

				if (status != BluetoothGatt.GATT_SUCCESS) {

					Log.e("BLEDevice", String.format("Descriptor %s failed for %s: code %d", operation, describeDescriptor(descriptor), status));

				} else {

					Log.d("BLEDevice", String.format("Descriptor %s succeeded for %s", operation, describeDescriptor(descriptor)));

				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// Protocol characteristics go to broadcastNotification only while notifications are
			// on. Flag 3 starts a re-read with refresh-complete, and flag 2 marks a shutdown for
			// the next disconnect. Other characteristics update the battery or each matching
			// sensor's last-seen time, then broadcast an update through the gate.
			logChanged(characteristic);

			if (isProtocolCharacteristic(characteristic)) {

				if (notificationsOn) {
					int protocolFlag = getProtocolFlag(characteristic);
					broadcastNotification(protocolFlag, getProtocolValue(characteristic), System.currentTimeMillis());
					if (protocolFlag == 3) {
						startNotificationToggle();
					}

					if (protocolFlag == 2) {
						shutdownRequested = true;
					}
				}

			} else {

				long timestamp = System.currentTimeMillis();
				if (stateHandler.isFlagSet(characteristic)) {

					broadcastBattery(getBatteryLevel(), timestamp);

				} else {

					for (Sensor sensor : (List<Sensor>) getSensors()) {

						if (protocolHandler.checkBit(characteristic, sensor.getIndex())) {
							((SensorReading)sensor).setLastSeen(timestamp);
						}

					}
				}

				broadcastUpdate(timestamp);
			}
		}


		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		    logCharacteristicResult("read", characteristic, status);
		    // The queue entry is completed before the result is handled, so reads queued by
		    // handleProtocolSwitch below are not blocked behind this one.
		    BleDevice.this.operationQueue.completeCurrent();

		    int stateCode = getStateCode(characteristic);
            // -2 means the device is unsupported and -1 is ignored; any other code is treated as a
            // protocol type.
            switch (stateCode) {

				case -2: {

					BleDevice.this.onUnsupported();
					break;
				}

				case -1: {

					break;
				}

				default:

					handleProtocolSwitch(gatt, stateCode);
					broadcastUpdate(System.currentTimeMillis());
					break;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {

			logCharacteristicResult("write", characteristic, status);

			operationQueue.completeCurrent();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {

			// Stored before anything else so connect sees the newest link state.
			gattStatus = newState;

			BleDevice thisDevice = BleDevice.this;
			if (status != BluetoothGatt.GATT_SUCCESS) {

				Log.e("BLEDevice", String.format("Connection to device '%s' (Address: %s) failed", thisDevice.getName(), thisDevice.getAddress()));
			}

			// make sure we don't leave anything hanging
			cancelOperation();

			Log.d("BLEDevice", "BLE STATE : " + newState);

			ConnectionState connectionState;
			switch (newState) {

				case BluetoothProfile.STATE_CONNECTED:

					// start discovering device services iff we actually connected to GATT.
					ByteUtils.log(thisDevice, "BLE State -> connected - reset and start service discovery");
			        // Sets are cleared and notifications turned off before discovery, so nothing
			        // from a previous session counts until initialisation finishes again.
			        thisDevice.resetForConnect();
					connectionState = ConnectionState.CONNECTED;
			        thisDevice.setNotificationsOn(false);
			        gatt.discoverServices();
					break;

				case BluetoothProfile.STATE_DISCONNECTED:

					ByteUtils.log(thisDevice, "BLE State -> disconnected");
                    connectionState = thisDevice.resolveDisconnectState();
					break;

				case BluetoothProfile.STATE_CONNECTING:

					ByteUtils.log(thisDevice, "BLE State -> connecting");
					connectionState = ConnectionState.CONNECTING;
					break;

				case BluetoothProfile.STATE_DISCONNECTING:

					ByteUtils.log(thisDevice, "BLE State -> disconnecting");
					connectionState = ConnectionState.DISCONNECTING;
					break;

				default:

					ByteUtils.log(thisDevice, "BLE State -> unknown");
					connectionState = ConnectionState.UNKNOWN;
			}

			// Only finishInitialisation sets connected to true; any other state clears it.
			if (connectionState != ConnectionState.CONNECTED) {

				thisDevice.setConnected(false);

			}

			thisDevice.setState(connectionState, System.currentTimeMillis());
			// newState is a new BLE state.
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			logDescriptorResult("read", descriptor, status);

			operationQueue.completeCurrent();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {

			logDescriptorResult("write", descriptor, status);

			operationQueue.completeCurrent();

			if ((status == BluetoothGatt.GATT_SUCCESS)
					&& descriptor.getUuid().equals(CLIENT_CONFIG_UUID)) {

				// successful write of the client configuration descriptor:
				// enable local notifications when its flags match the characteristic sets.
				if (isNotifyDescriptor(descriptor)) {

					enableNotifications(descriptor.getCharacteristic());
				}
			}

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {

				// A failed RSSI read is reported as Integer.MIN_VALUE, not as a real strength.
				rssi = Integer.MIN_VALUE;
			}

			setRssi(rssi);
			broadcastRssi(rssi, System.currentTimeMillis());
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			BleDevice thisDevice = BleDevice.this;

			ByteUtils.log(thisDevice, "Service discovery complete");

			List<BluetoothGattService> readableServices = gatt.getServices();

			enumerateDescriptors(readableServices);

			// The state handler must be attached before the initial reads, because each read
			// result goes to getStateCode.
			thisDevice.setGattForState(gatt);

            thisDevice.setState(ConnectionState.CONNECTED, System.currentTimeMillis());
            thisDevice.startInitialRead();
		}

	}

}
