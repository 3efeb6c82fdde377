/*
 * Registers receivers with the app-local LocalBroadcastManager so each one hears a single shared
 * set of device and cache actions, and unregisters them again. The static block fills one
 * IntentFilter when the class loads. register passes that same filter for every receiver, so an
 * action added there reaches every receiver registered through this class. Because
 * LocalBroadcastManager is used, these broadcasts stay inside the app process.
 */
package talnolix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Declared abstract with only static members, so it is used through the class and is not
 * instantiated directly.
 */
abstract class BroadcastHelper
{
	//region private fields

	private static IntentFilter actionFilter = new IntentFilter();

	//endregion

	//region static constructor

	static
	{
		// Each action must equal the one senders put on their intents character for character. An
		// action left out of this block is never delivered to receivers registered here.
		actionFilter.addAction("uk.co.etiltd.talnolix.dnew");
		actionFilter.addAction("uk.co.etiltd.talnolix.ddel");

		actionFilter.addAction("uk.co.etiltd.talnolix.dscncmplt");
		actionFilter.addAction("uk.co.etiltd.talnolix.dcnxchng");
		actionFilter.addAction("uk.co.etiltd.talnolix.dmsg");

		actionFilter.addAction("uk.co.etiltd.talnolix.dupd");
		actionFilter.addAction("uk.co.etiltd.talnolix.drfrcmplt");
		actionFilter.addAction("uk.co.etiltd.talnolix.dnot");
		actionFilter.addAction("uk.co.etiltd.talnolix.drssi");
		actionFilter.addAction("uk.co.etiltd.talnolix.dbat");
		actionFilter.addAction("uk.co.etiltd.talnolix.drdy");

        actionFilter.addAction("uk.co.etiltd.talnolix.unxdscn");
        actionFilter.addAction("uk.co.etiltd.talnolix.svrqcmpl");
        actionFilter.addAction("uk.co.etiltd.talnolix.dvrqaccmpl");
        actionFilter.addAction("uk.co.etiltd.talnolix.dvrvaccmpl");

        actionFilter.addAction("uk.co.etiltd.talnolix.remotesc");

		actionFilter.addAction("uk.co.etiltd.talnolix.cacheup");
		actionFilter.addAction("uk.co.etiltd.talnolix.cachefull");
	}

	//endregion

	//region static methods

	static void register(Context context, DeviceBroadcastReceiver receiver)
	{
		// Every registration shares the same filter object, so any receiver registered here
		// matches the same actions.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, actionFilter);
	}

	static void unregister(Context context, Object receiver)
	{
		// The parameter is typed Object, so a null or a non-receiver argument is ignored and no
		// unregister call is made.
		if (receiver instanceof BroadcastReceiver)
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver((BroadcastReceiver)receiver);
		}
	}

	//endregion
}
