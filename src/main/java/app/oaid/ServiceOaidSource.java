package app.oaid;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.platform.VendorService;

/**
 * 「Intent → Service OAID」源的统一基类。
 * <p>
 * 连接握手委托给公共的 {@link ServiceConnector}。
 * 子类只需补两件事：{@link #createIntent} 构造 Intent，{@link #createConverter}
 * 提供把 Service 返回的 IBinder 转成结果的转换器。
 */
public abstract class ServiceOaidSource
    implements OaidSource {
    /**
     * 查询是否支持本 OAID 源（按 serviceName 判定）。
     */
    public Caller caller = new Caller() {
        @Override
        public Object call(Object[] args) {
            // args[0] must be a Context; support depends only on serviceName.
            return VendorService.isAvailable((Context)args[0],serviceName);
        }
    };

    /**
     * 本 OAID 源对应的服务名，用于支持性判定。
     */
    public final String serviceName;

    public ServiceOaidSource(String serviceName) {
        this.serviceName=serviceName;
    }

    /**
     * 构造连接目标 Service 的 Intent。
     */
    public abstract Intent createIntent(Context context);

    /**
     * 提供把 onServiceConnected 拿到的 IBinder 转成结果的转换器。
     */
    public abstract ServiceConnector.Converter createConverter();

    @Override
    public Result getOaid(Context context) {
        // The converter's final value must be a String or null.
        String oaid=(String)new ServiceConnector(context,createIntent(context),createConverter()).fetch();
        // Both null and an empty string mean no OAID, and null is returned instead of a Result.
        if(TextUtils.isEmpty(oaid)) {
            return null;
        }
        Result result=new Result();
        result.oaid=oaid;
        return result;
    }

    @Override
    public boolean isSupported(Context context) {
        // A null context reports unsupported without running the query.
        return context!=null&&(Boolean)caller.get(context);
    }
}
