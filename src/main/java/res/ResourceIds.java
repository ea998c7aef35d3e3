package res;

import com.ralretec.R;

/**
 * App icons, aliases of the generated R.drawable.
 */
public abstract class ResourceIds {
    public static int ic_launcher = R.drawable.ic_launcher;
}
