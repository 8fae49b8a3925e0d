package app.dialog;

/**
 * Configuration value for the rating logic.
 */
public class RatingConfig {

    /**
     * A mutable static, so any code can change it at run time.
     */
    public static int LAUNCHES_UNTIL_PROMPT = 2;
}
