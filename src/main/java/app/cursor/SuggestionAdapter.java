package app.cursor;

/** An adapter that SuggestionFilter fills. */
public interface SuggestionAdapter {
}
