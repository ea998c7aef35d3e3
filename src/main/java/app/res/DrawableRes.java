package app.res;

import com.ralretec.R;

/**
 * Drawables, aliases of the generated R.drawable.
 */
public abstract class DrawableRes {
    public static int ic_coin_reward = R.drawable.ic_coin_reward;
}
