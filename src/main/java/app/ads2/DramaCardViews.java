/*
 * Immutable bundle of a card's child views, stored as the card root's tag so binding code can
 * reach the children without repeated lookups. DramaGridAdapter reads it back through
 * itemView.getTag().
 */
package app.ads2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 短剧卡片的视图持有者（作为卡片根视图的 tag 复用）。badge 可为空。
 */
public class DramaCardViews {
    public final View root;
    public final FrameLayout cover;
    public final ImageView coverImage;
    public final TextView coverText;
    /**
     * May be null, so code that sets badge text has to check it first.
     */
    public final TextView badge;
    public final TextView title;
    public final TextView subtitle;

    public DramaCardViews(View root, FrameLayout cover, ImageView coverImage, TextView coverText,
                          TextView badge, TextView title, TextView subtitle) {
        this.root = root;
        this.cover = cover;
        this.coverImage = coverImage;
        this.coverText = coverText;
        this.badge = badge;
        this.title = title;
        this.subtitle = subtitle;
    }
}
