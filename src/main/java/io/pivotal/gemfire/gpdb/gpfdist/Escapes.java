package io.pivotal.gemfire.gpdb.gpfdist;

/**
 * Escape characters and escaped sequences of the row format.
 */
public interface Escapes {

    public static final char ESCAPE = '\\';

    public static final char ESCAPE_UNICODE_SUP = 'U';

    public static final char ESCAPE_UNICODE = 'u';

    public static final char ESCAPE_ASCII_HEX = 'x';

    public static final char ESCAPE_BACKSLASH = '\\';
    public static final char CHAR_BACKSLASH = ESCAPE_BACKSLASH;
    public static final char[] ESCAPED_BACKSLASH = {ESCAPE_BACKSLASH, CHAR_BACKSLASH};

    public static final char ESCAPE_NULL = 'N';
    public static final char CHAR_NULL = '\u0000';
    public static final char[] ESCAPED_NULL = {ESCAPE_BACKSLASH, ESCAPE_NULL};

    public static final char ESCAPE_NEWLINE = 'n';
    public static final char CHAR_NEWLINE = '\n';
    public static final char[] ESCAPED_NEWLINE = {ESCAPE_BACKSLASH, ESCAPE_NEWLINE};

    public static final char ESCAPE_TAB = 't';
    public static final char CHAR_TAB = '\t';

    public static final char ESCAPE_VERTICAL_TAB = 'v';
    public static final char CHAR_VERTICAL_TAB = '\u000b';

    public static final char ESCAPE_RETURN = 'r';
    public static final char CHAR_RETURN = '\r';
    public static final char[] ESCAPED_RETURN = {ESCAPE_BACKSLASH, ESCAPE_RETURN};

    public static final char ESCAPE_FORM_FEED = 'f';
    public static final char CHAR_FORM_FEED = '\f';

    public static final char CHAR_BACKSPACE = '\b';
    public static final char ESCAPE_BACKSPACE = 'b';

    public static final char CHAR_DELIMITER = '\u001f'; // Unit separator
    public static final char[] ESCAPED_DELIMITER = {ESCAPE_BACKSLASH, ESCAPE_ASCII_HEX, '1', 'f'};


}
