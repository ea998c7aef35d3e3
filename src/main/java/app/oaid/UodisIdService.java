/*
 * Declares an AIDL-style interface under DESCRIPTOR with the usual Stub/Proxy split. asInterface
 * returns the same-process implementation when queryLocalInterface finds one, otherwise it wraps
 * the binder in a Proxy that only carries it.
 */
package app.oaid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * UODIS 开放设备标识服务（com.uodis.opendevice.aidl.OpenDeviceIdentifierService）的 AIDL 形态接口。
 */
public interface UodisIdService extends IInterface {

    String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";

    abstract class Stub extends Binder implements UodisIdService {

        /** 同进程返回本地实现，否则返回代理。 */
        public static UodisIdService asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy.
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof UodisIdService) return (UodisIdService) local;
            return new Proxy(binder);
        }

        public static class Proxy implements UodisIdService {
            public final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
