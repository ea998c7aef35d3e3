/*
 * Pulls an eCPM in cents out of an arbitrary ad object by reflection, trying a fixed chain of
 * getters and maps and stopping at the first positive value. invokeNoArg and invokeEnumMethod make
 * the calls and turn any failure into null, toCents turns whatever comes back into a positive int
 * or 0, and callForInt chains the two. A result of 0 always means nothing usable was found.
 */
package app.ads;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.Map;

import logging.AppLogger;

/**
 * Ad 对象 eCPM 反射探测。
 * <p>
 * 纯反射 + 防御：单点失败不能误伤主流程，
 * 所以全部路径 try/catch 兜底，返 0 表示「探测不到」（按 0 处理即可）。
 */
public abstract class EcpmProbe {
    /**
     * 尝试反射取 Ad 对象的 eCPM（整数分单位），返 0 表示「探测不到」。
     * 探测路径（按优先级）：
     * 1. 顶层 getECPM / getEcpm / getCpm / getPECPM
     * 2. getMediationManager()（没有则 Ad 本身）的 getShowEcpm().getEcpm / getEcpmCents
     * 3. 顶层 getMediaExtraInfo()["ecpm" / "ECPM" / "ecpm_cents"]
     * 4. getSDMAd().getEcpmInfo() → getEcpm(CURRENCY.RMB_CENT)，再试无参 getEcpm
     * 5. getSDMAd().getExtraInfo()["ecpm" / "ecpm_cents"] 兜底
     * <p>
     * 任一步得到 &gt;0 即不再尝试后续步骤。
     */
    public static int probeEcpm(Object ad) {
        if (ad == null) return 0;
        try {
            int ecpm;
            // 1. 顶层反射
            ecpm = callForInt(ad, "getECPM");
            if (ecpm <= 0) ecpm = callForInt(ad, "getEcpm");
            if (ecpm <= 0) ecpm = callForInt(ad, "getCpm");
            if (ecpm <= 0) ecpm = toCents(invokeNoArg(ad, "getPECPM"));

            // 2. 通用管理器子对象 getShowEcpm().getEcpm
            //    有 getMediationManager() 时从管理器取 getShowEcpm，否则直接从 Ad 取。
            if (ecpm <= 0) {
                // Without a manager the same getShowEcpm is tried on the ad itself; the Log.e
                // below runs every time this step is reached.
                Object manager = invokeNoArg(ad, "getMediationManager");
                Object info = manager != null
                        ? invokeNoArg(manager, "getShowEcpm")
                        : invokeNoArg(ad, "getShowEcpm");
                Log.e("EcpmProbe", "[probe] ad=" + ad.getClass().getName()
                        + " mgr=" + (manager == null ? "null" : manager.getClass().getName())
                        + " info=" + (info == null ? "null" : info.getClass().getName()));
                if (info != null) {
                    Object raw = invokeNoArg(info, "getEcpm");
                    ecpm = toCents(raw);
                    Log.e("EcpmProbe", "[probe] getEcpm raw=" + raw + " -> " + ecpm + " 分");
                    if (ecpm <= 0) {
                        ecpm = callForInt(info, "getEcpmCents");
                        Log.e("EcpmProbe", "[probe] getEcpmCents -> " + ecpm + " 分");
                    }
                }
            }

            // 3. getMediaExtraInfo() map 兜底
            if (ecpm <= 0) {
                Object extra = invokeNoArg(ad, "getMediaExtraInfo");
                if (extra instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> extraMap = (Map<String, Object>) extra;
                    // Fallback keys are consulted only when a key is absent: an "ecpm" entry that
                    // parses to 0 keeps "ECPM" and "ecpm_cents" from being read.
                    Object v = extraMap.get("ecpm");
                    if (v == null) v = extraMap.get("ECPM");
                    if (v == null) ecpm = toCents(extraMap.get("ecpm_cents"));
                    else ecpm = toCents(v);
                }
            }

            // 4. getSDMAd().getEcpmInfo().getEcpm(RMB_CENT)，失败再取无参 getEcpm
            if (ecpm <= 0) {
                Object sdmAd = invokeNoArg(ad, "getSDMAd");
                if (sdmAd != null) {
                    Object ecpmInfo = invokeNoArg(sdmAd, "getEcpmInfo");
                    if (ecpmInfo != null) {
                        // If that enum class is not loadable, the method or the constant is
                        // missing, the call yields null and so 0, which hands over to the no-arg
                        // getEcpm below.
                        Object raw = invokeEnumMethod(ecpmInfo, "getEcpm",
                                "com.smartdigimkt.sdk.api.SDMAdConst$CURRENCY", "RMB_CENT");
                        ecpm = toCents(raw);
                        if (ecpm <= 0) ecpm = toCents(invokeNoArg(ecpmInfo, "getEcpm"));
                        if (ecpm > 0) AppLogger.d("EcpmProbe", "塔酷 getSDMAd->getEcpmInfo->getEcpm(RMB_CENT) 命中: " + ecpm + " 分");
                    }

                    // 5. getSDMAd().getExtraInfo() map 兜底
                    if (ecpm <= 0) {
                        Object ext = invokeNoArg(sdmAd, "getExtraInfo");
                        if (ext instanceof Map) {
                            @SuppressWarnings("unchecked") Map<String, Object> em = (Map<String, Object>) ext;
                            Object v = em.get("ecpm");
                            if (v == null) v = em.get("ecpm_cents");
                            ecpm = toCents(v);
                            if (ecpm > 0) AppLogger.d("EcpmProbe", "塔酷 getSDMAd->getExtraInfo ecpm 兜底命中: " + ecpm + " 分");
                        }
                    }
                }
            }

            return ecpm > 0 ? ecpm : 0;
        } catch (Throwable t) {
            Log.w("EcpmProbe", "eCPM 探测失败（按 0 处理，服务端走保底）: " + t.getMessage());
            return 0;
        }
    }

    /** 反射调无参公开方法（返 null 表示无此方法或异常）。 */
    public static Object invokeNoArg(Object obj, String methodName) {
        if (obj == null || methodName == null) return null;
        try {
            // getMethod finds only public methods, inherited ones included; a non-public or
            // parameterised method of that name counts as absent.
            Method m = obj.getClass().getMethod(methodName);
            m.setAccessible(true);
            return m.invoke(obj);
        } catch (NoSuchMethodException ignored) {
            return null; // 很平常：某些 SDK 里无此方法，静默
        } catch (Throwable t) {
            Log.w("EcpmProbe", "[probe] 反射调用 " + methodName + " 失败: "
                    + t.getClass().getSimpleName() + " " + t.getMessage());
            return null;
        }
    }

    /** 调 obj.method(enumConst)。enumClassName 是枚举类名（如 SDMAdConst$CURRENCY），非枚举返 null */
    public static Object invokeEnumMethod(Object obj, String methodName,
                                           String enumClassName, String enumConstName) {
        if (obj == null || methodName == null || enumClassName == null || enumConstName == null) return null;
        try {
            Class<?> enumType = Class.forName(enumClassName);
            if (!enumType.isEnum()) return null;
            Method m = obj.getClass().getMethod(methodName, enumType);
            m.setAccessible(true);
            // Enum.valueOf throws when the constant name is missing, which the catch turns into
            // null like any other failure.
            Object enumConst = Enum.valueOf((Class) enumType, enumConstName);
            return m.invoke(obj, enumConst);
        } catch (Throwable t) {
            return null; // 任一步失败直接返 null（含 ClassNotFound / NoSuchMethod / 反射异常）
        }
    }

    /**
     * 把反射拿到的对象转成正整数（分）：
     * - Number 直接取 double→round
     * - 其它类型取字符串，含 "=" 时只解析最后一个 "=" 之后的部分（如 "cpm=12345"）
     * - 非正数或解析失败返 0
     */
    public static int toCents(Object raw) {
        if (raw == null) return 0;
        try {
            if (raw instanceof Number) {
                double d = ((Number) raw).doubleValue();
                // Rounds to nearest: 12.6 gives 13, 0.4 gives 0, and any negative gives 0.
                return d > 0 ? (int) Math.round(d) : 0;
            }
            String s = String.valueOf(raw).trim();
            if (s.isEmpty()) return 0;
            int eq = s.lastIndexOf('=');
            // Example: "cpm=12345" becomes "12345"; a string ending in "=" keeps its text, fails
            // to parse and yields 0, as does any non-numeric string.
            if (eq >= 0 && eq < s.length() - 1) s = s.substring(eq + 1).trim();
            double parsed = Double.parseDouble(s);
            return parsed > 0 ? (int) Math.round(parsed) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int callForInt(Object ad, String method) {
        Object raw = invokeNoArg(ad, method);
        return toCents(raw);
    }
}
