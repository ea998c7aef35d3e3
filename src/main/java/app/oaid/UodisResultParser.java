/*
 * onServiceConnected turns the connected IBinder into an interface object; parse then sends two
 * raw transactions on its remote binder, code 1 for the OAID string and code 2 for a limit flag,
 * and returns both as a Pair, or null for a null service.
 */
package app.oaid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Pair;

/**
 * UODIS OAID 的转换器。
 * <p>
 * 转 AIDL 接口 → 取 OAID（事务 1）→ 取限制标志（事务 2），
 * 结果包装为 {@link Pair}（OAID + 标志）。
 */
public final class UodisResultParser
    implements ServiceConnector.Converter {
    @Override
    public Object parse(Object service) throws RemoteException {

        Pair<String,Boolean> result=null;
        if(service!=null) {
            // Expects the object onServiceConnected returned and uses its remote binder directly
            // rather than proxy methods.
            UodisIdService.Stub.Proxy proxy=(UodisIdService.Stub.Proxy)service;
            Parcel _data=null;
            Parcel _reply=null;

            // 1. 读取 OAID
            _data=Parcel.obtain();
            _reply=Parcel.obtain();
            String oaid;
            try {
                // The token must match the descriptor the remote side checks, or the transaction
                // fails.
                _data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                proxy.remote.transact(1,_data,_reply,0);
                // Rethrows an exception the service wrote into the reply, so a failure on either
                // call propagates out of parse.
                _reply.readException();
                oaid=_reply.readString();
            } finally {
                // Each call gets fresh parcels and recycles both in finally, also when transact
                // throws.
                _reply.recycle();
                _data.recycle();
            }

            // 2. 读取限制标志（非 0 即 true）
            _data=Parcel.obtain();
            _reply=Parcel.obtain();
            boolean isUodisLimit;
            try {
                _data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");

                proxy.remote.transact(2,_data,_reply,0);
                _reply.readException();
                isUodisLimit=_reply.readInt()!=0;
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            result=new Pair<>(oaid,isUodisLimit);
        }
        return result;
    }

    @Override
    public Object onServiceConnected(IBinder iBinder) {
        return UodisIdService.Stub.asInterface(iBinder);
    }
}
