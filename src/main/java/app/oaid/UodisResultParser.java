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
    public Object parse(Object iUnknownService) throws RemoteException {

        Pair<String,Boolean> raw=null;
        // Null input returns null, not a Pair.
        if(iUnknownService!=null) {
            UodisIdService iInterface=(UodisIdService)iUnknownService;
            // The cast assumes the proxy form of the interface; both transactions go straight to
            // its remote binder.
            UodisIdService.Stub.Proxy asInterface=(UodisIdService.Stub.Proxy)iInterface;
            Parcel _data=null;
            Parcel _reply=null;

            // 1. 读取 OAID
            _data=Parcel.obtain();
            _reply=Parcel.obtain();
            String oaid;
            try {
                _data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                // Transaction 1 returns the OAID; readException rethrows a remote failure before
                // the reply is read.
                asInterface.remote.transact(1,_data,_reply,0);
                _reply.readException();
                oaid=_reply.readString();
            } finally {
                // Recycling in finally returns both parcels to the pool even when the transaction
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

                asInterface.remote.transact(2,_data,_reply,0);
                _reply.readException();
                int i=_reply.readInt();
                // Any non-zero value means limited; only 0 means not limited.
                isUodisLimit=i==0?false:true;
            } finally {
                _reply.recycle();
                _data.recycle();
            }

            raw=new Pair<String,Boolean>(oaid,isUodisLimit);
        }
        return raw;
    }

    @Override
    public Object onServiceConnected(IBinder iBinder) {
        UodisIdService iInterface=UodisIdService.Stub.asInterface(iBinder);
        return iInterface;
    }
}
