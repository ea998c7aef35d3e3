package math.progression;

import kotlin.KotlinVersion;
import kotlin.internal.PlatformImplementations;

public abstract class PlatformBridge {

    /* Whether the current Kotlin version is at least major.minor.patch */
    public static final boolean isInRange(int major, int minor, int patch) {
        return KotlinVersion.CURRENT.isAtLeast(major, minor, patch);
    }

    /**
     * Created once when the class loads; every caller shares this single instance.
     */
    public static final PlatformImplementations implementations = new PlatformImplementations();
}
