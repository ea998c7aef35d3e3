package app.ads2;

/**
 * 答题页的一道题（服务端下发，不含答案）。
 */
public class QuizQuestion {
    public final int id;
    public final String question;
    /**
     * The array is stored as given; the answer is later submitted as an index into it.
     */
    public final String[] options;
    public final int rewardCoins;

    public QuizQuestion(int id, String question, String[] options, int rewardCoins) {
        this.id = id;
        this.question = question;
        this.options = options;
        this.rewardCoins = rewardCoins;
    }
}
