/*
 * Declares a Binder interface under a fixed descriptor string. The Stub base is for local
 * implementations and the Proxy is for remote binders. Both pass that same descriptor to their
 * superclasses.
 */
package remote.wrapper;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zza;
import com.google.android.gms.internal.common.zzb;

public interface ObjectWrapper extends IInterface {
	public static abstract class Stub extends zzb implements ObjectWrapper {
		public Stub() {
			super("com.google.android.gms.dynamic.IObjectWrapper");
		}

		/** Returns the local implementation if the binder lives in this process, otherwise a proxy. */
		public static ObjectWrapper asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			// A same-process implementation is found only when its descriptor matches the one
			// given in the Stub constructor.
			IInterface localIInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
			if ((localIInterface instanceof ObjectWrapper)) {
				return (ObjectWrapper) localIInterface;
			}
			return new Proxy(binder);
		}

		public static final class Proxy extends zza implements ObjectWrapper {
			Proxy(IBinder binder) {
				super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
			}
		}
	}
}
