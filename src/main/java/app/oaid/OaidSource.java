package app.oaid;

import android.content.Context;

/**
 * 厂商 OAID 来源：取 OAID、判断本机是否支持。
 */
public interface OaidSource {

    /** 取到的 OAID；oaid 为 null 表示没有。 */
    class Result {
        public String oaid;
    }

    Result getOaid(Context context);

    boolean isSupported(Context context);
}
