package platform;

import kotlin.internal.PlatformImplementations;

/**
 * 默认平台实现：沿用 Kotlin 标准库的基础实现。
 */
public class DefaultPlatformImplementations extends PlatformImplementations {
}
