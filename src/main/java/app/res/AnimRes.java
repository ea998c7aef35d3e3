package app.res;

import com.ralretec.R;

/**
 * Animations, aliases of the generated R.anim.
 */
public abstract class AnimRes {
    public static int coin_reward_in = R.anim.coin_reward_in;
    public static int coin_reward_out = R.anim.coin_reward_out;
}
