/*
 * Binds to a vendor OAID service and waits for its binder. A Converter then turns the binder into
 * a value: onServiceConnected adapts the IBinder, and parse reads the result from that adapted
 * object. fetch blocks, and it returns null when binding fails, when no binder arrives within
 * three seconds, or when any step throws. A successful bind is undone in finally on every path.
 */
package app.oaid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.platform.PlatformLog;

/**
 * 绑定厂商 OAID 服务、等待连接（超时放弃）、交给转换器取值，最后解绑。须在后台线程调用。
 */
public final class ServiceConnector {

    /** 把服务 IBinder 转成接口，再从接口取出结果。 */
    public interface Converter {
        Object onServiceConnected(IBinder binder);

        Object parse(Object service) throws RemoteException;
    }

    private static final long TIMEOUT_MS = 3000L;

    private final Context context;
    private final Intent intent;
    private final Converter converter;

    public ServiceConnector(Context context, Intent intent, Converter converter) {
        this.context = context;
        this.intent = intent;
        this.converter = converter;
    }

    /** 结果（转换器给出 Pair 时取其第一项）；服务不存在、超时或出错时为 null。 */
    public Object fetch() {
        // Capacity one is enough to hand the single binder from the connection callback to the
        // poll below, which runs on the caller's thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) return null;
            // Waits at most TIMEOUT_MS (3000 ms). Android delivers onServiceConnected on the main
            // thread, so a fetch called there would always time out and return null.
            IBinder binder = binders.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (binder == null) return null;
            Object result = converter.parse(converter.onServiceConnected(binder));
            // A converter that gives (OAID, limit flag) hands on the OAID.
            return result instanceof Pair ? ((Pair<?, ?>) result).first : result;
        } catch (Exception e) {
            PlatformLog.log("OAID service failed: " + e.getMessage());
            return null;
        } finally {
            // Unbinds only what was bound, also on the timeout and exception paths. An unbind
            // failure is swallowed so it cannot replace the value being returned.
            if (bound) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
