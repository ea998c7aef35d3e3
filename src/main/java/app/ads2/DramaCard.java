/*
 * Plain holder of one drama card's display data. Every field except dramaId is fixed at
 * construction.
 */
package app.ads2;

/**
 * 首页 / 推荐 / 最近观看里的一张短剧卡片。id 只用于取封面底色，dramaId 为可播放的剧 ID。
 */
public class DramaCard {
    public final int id;
    public final String title;
    public final int episodeCount;
    public final String coverUrl;
    public final String category;
    public final int totalEpisodes;
    /**
     * Not a constructor parameter; it stays 0 until assigned after the card is built.
     */
    public long dramaId;

    public DramaCard(int id, String title, int episodeCount, String coverUrl, String category, int totalEpisodes) {
        this.id = id;
        this.title = title;
        this.episodeCount = episodeCount;
        this.coverUrl = coverUrl;
        this.category = category;
        this.totalEpisodes = totalEpisodes;
    }
}
