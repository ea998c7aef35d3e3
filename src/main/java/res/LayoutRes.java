package res;

import com.ralretec.R;

/**
 * Layouts, aliases of the generated R.layout.
 */
public abstract class LayoutRes {
    public static int activity_main = R.layout.activity_main;
}
