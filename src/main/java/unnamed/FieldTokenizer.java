package unnamed;

/**
 * Lightweight string tokenizer for field-separated records.
 * Splits a string by a single-character delimiter.
 * Returns null after all tokens have been read.
 */
public class FieldTokenizer {
    private String text;
    private char delimiter;
    private int length;
    private int position;
    private boolean finished;

    public FieldTokenizer(String text, char delimiter) {
        this.text = text;
        this.delimiter = delimiter;
        // text must not be null.
        this.length = text.length();
        this.position = 0;
        this.finished = false;
    }

    /**
     * Every delimiter ends a token. Empty text gives one empty token, and with '|' the text "a||b"
     * gives "a", "" and "b"; null follows the last token.
     */
    public String nextToken() {
        if (this.finished) return null;

        int start = this.position;
        int end = this.text.indexOf(this.delimiter, start);
        if (end == -1) {
            // Last token 
            String token = this.text.substring(start);
            this.finished = true;
            return token;
        }

        String token = this.text.substring(start, end);
        this.position = end + 1;
        return token;
    }
}
