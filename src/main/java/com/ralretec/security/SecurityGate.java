package com.ralretec.security;

/**
 * 核心业务门控开关。
 *
 * <p>{@link #blockCoreBusiness()} 阻断核心业务，{@link #allowCoreBusiness()} 恢复放行，
 * {@link #isCoreBusinessBlocked()} 查询当前状态；默认放行。</p>
 */
public final class SecurityGate {

    /** 默认放行：未调用阻断前不阻断核心业务。 */
    private static volatile boolean sCoreBusinessBlocked = false;

    private SecurityGate() {
    }

    /** 阻断核心业务。 */
    public static void blockCoreBusiness() {
        // The field is volatile, so a block set on one thread is seen by readers on every thread.
        // It stays set until allowCoreBusiness is called.
        sCoreBusinessBlocked = true;
    }

    /** 恢复放行。 */
    public static void allowCoreBusiness() {
        sCoreBusinessBlocked = false;
    }

    /** 核心业务是否被阻断。 */
    public static boolean isCoreBusinessBlocked() {
        return sCoreBusinessBlocked;
    }
}
