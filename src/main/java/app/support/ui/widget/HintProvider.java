package app.support.ui.widget;

/**
 * A view whose hint is lent to the text fields inside it.
 */
public interface HintProvider {

    CharSequence getHint();
}
