package res;

import com.ralretec.R;

/**
 * Colours, aliases of the generated R.color.
 */
public abstract class ColorRes {
    public static int ml_orange = R.color.ml_orange;
}
