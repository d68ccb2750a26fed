/*
 * Splits a character stream into the operator tokens of a SMARTS bond expression. getNextToken
 * skips blanks and then calls jjMoveStringLiteralDfa0_0 to match one-character operators. For '/'
 * and '\\' it calls jjMoveStringLiteralDfa1_0, which reads one more character to find a trailing
 * '?'. The matched kind and position are kept in shared fields, which jjFillToken reads to build
 * the Token. There is a single lexical state, so SwitchTo accepts only 0.
 */
package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.PrintStream;

public class SmartsBondTreeParserTokenManager implements SmartsBondTreeParserConstants
{
    public PrintStream debugStream;
    static final int[] jjnextStates;
    public static final String[] jjstrLiteralImages;
    public static final String[] lexStateNames;
    static final long[] jjtoToken;
    static final long[] jjtoSkip;
    protected SimpleCharStream input_stream;
    private final int[] jjrounds;
    private final int[] jjstateSet;
    protected char curChar;
    int curLexState;
    int defaultLexState;
    int jjnewStateCnt;
    int jjround;
    int jjmatchedPos;
    int jjmatchedKind;
    
    public void setDebugStream(final PrintStream ds) {
        this.debugStream = ds;
    }
    
    /**
     * Stores the matched kind and returns the number of characters consumed; pos is zero-based, so
     * a match at 0 returns 1.
     */
    private final int jjStopAtPos(final int pos, final int kind) {
        this.jjmatchedKind = kind;
        return (this.jjmatchedPos = pos) + 1;
    }
    
    private final int jjMoveStringLiteralDfa0_0() {
        switch (this.curChar) {
            case 33: {
                return this.jjStopAtPos(0, 18);
            }
            case 35: {
                return this.jjStopAtPos(0, 11);
            }
            case 38: {
                return this.jjStopAtPos(0, 15);
            }
            case 44: {
                return this.jjStopAtPos(0, 17);
            }
            case 45: {
                return this.jjStopAtPos(0, 5);
            }
            case 47: {
                // A lone '/' is already a complete token of kind 6, so that match is recorded
                // first; bit 0x100 (kind 8, "/?") says a longer match is still possible after one
                // more character.
                this.jjmatchedKind = 6;
                return this.jjMoveStringLiteralDfa1_0(256L);
            }
            case 58: {
                return this.jjStopAtPos(0, 12);
            }
            case 59: {
                return this.jjStopAtPos(0, 16);
            }
            case 61: {
                return this.jjStopAtPos(0, 10);
            }
            case 64: {
                return this.jjStopAtPos(0, 14);
            }
            case 92: {
                // The same two-step match as for '/': a lone '\\' is kind 7, and bit 0x200 allows
                // the longer "\\?" of kind 9.
                this.jjmatchedKind = 7;
                return this.jjMoveStringLiteralDfa1_0(512L);
            }
            case 93: {
                return this.jjStopAtPos(0, 19);
            }
            case 126: {
                return this.jjStopAtPos(0, 13);
            }
            default: {
                // An unlisted character leaves jjmatchedKind at Integer.MAX_VALUE, which
                // getNextToken reports as a lexical error.
                return 1;
            }
        }
    }
    
    /**
     * active0 holds the kinds that can still complete, one bit per kind; bit n set means kind n is
     * still possible.
     */
    private final int jjMoveStringLiteralDfa1_0(final long active0) {
        try {
            this.curChar = this.input_stream.readChar();
        }
        catch (IOException e) {
            // When input ends after '/' or '\\', the one-character match already recorded stands,
            // and returning 1 means nothing needs to be backed up.
            return 1;
        }
        switch (this.curChar) {
            case 63: {
                if ((active0 & 0x100L) != 0x0L) {
                    return this.jjStopAtPos(1, 8);
                }
                if ((active0 & 0x200L) != 0x0L) {
                    return this.jjStopAtPos(1, 9);
                }
                break;
            }
        }
        // Returns 2 when the lookahead is not '?'; getNextToken then backs up 2 - 0 - 1 = 1
        // character, so the lookahead starts the next token.
        return 2;
    }
    
    public SmartsBondTreeParserTokenManager(final SimpleCharStream stream) {
        this.debugStream = System.out;
        // No NFA states are used, so both the round array and the state array are empty.
        this.jjrounds = new int[0];
        this.jjstateSet = new int[0];
        this.curLexState = 0;
        this.defaultLexState = 0;
        this.input_stream = stream;
    }
    
    public SmartsBondTreeParserTokenManager(final SimpleCharStream stream, final int lexState) {
        this(stream);
        this.SwitchTo(lexState);
    }
    
    public void ReInit(final SimpleCharStream stream) {
        this.jjmatchedPos = (this.jjnewStateCnt = 0);
        this.curLexState = this.defaultLexState;
        this.input_stream = stream;
        this.ReInitRounds();
    }
    
    private final void ReInitRounds() {
        this.jjround = -2147483647;
        int i = 0;
        while (i-- > 0) {
            this.jjrounds[i] = Integer.MIN_VALUE;
        }
    }
    
    public void ReInit(final SimpleCharStream stream, final int lexState) {
        this.ReInit(stream);
        this.SwitchTo(lexState);
    }
    
    public void SwitchTo(final int lexState) {
        // Only state 0 ("DEFAULT") exists; any other value throws TokenMgrError and leaves
        // curLexState as it was.
        if (lexState >= 1 || lexState < 0) {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        }
        this.curLexState = lexState;
    }
    
    protected Token jjFillToken() {
        final Token t = Token.newToken(this.jjmatchedKind);
        t.kind = this.jjmatchedKind;
        // Kinds with a fixed literal take that string as their image; kinds whose entry is null (1
        // to 4) take the text read from the stream, and EOF (kind 0) gets "".
        final String im = SmartsBondTreeParserTokenManager.jjstrLiteralImages[this.jjmatchedKind];
        t.image = ((im == null) ? this.input_stream.GetImage() : im);
        t.beginLine = this.input_stream.getBeginLine();
        t.beginColumn = this.input_stream.getBeginColumn();
        t.endLine = this.input_stream.getEndLine();
        t.endColumn = this.input_stream.getEndColumn();
        return t;
    }
    
    public Token getNextToken() {
        Token specialToken = null;
        int curPos = 0;
    Label_0002:
        while (true) {
            try {
                this.curChar = this.input_stream.BeginToken();
            }
            catch (IOException e) {
                this.jjmatchedKind = 0;
                final Token matchedToken = this.jjFillToken();
                return matchedToken;
            }
            try {
                this.input_stream.backup(0);
                // skip space, tab, line feed and carriage return
                while (this.curChar <= ' ' && (0x100002600L & 1L << (int)this.curChar) != 0x0L) {
                    this.curChar = this.input_stream.BeginToken();
                }
            }
            catch (IOException e) {
                // If input ends while blanks are being skipped, the loop starts over; BeginToken
                // then fails at once and the EOF token is returned.
                continue Label_0002;
            }
            this.jjmatchedKind = Integer.MAX_VALUE;
            this.jjmatchedPos = 0;
            curPos = this.jjMoveStringLiteralDfa0_0();
            if (this.jjmatchedKind == Integer.MAX_VALUE) {
                // No operator starts with this character, so control falls through to build the
                // error.
                break;
            }
            if (this.jjmatchedPos + 1 < curPos) {
                // Pushes back the lookahead characters read past the end of the match.
                this.input_stream.backup(curPos - this.jjmatchedPos - 1);
            }
            // jjtoToken has bits 0 and 5 to 19 set, which covers EOF and every literal; kinds 1 to
            // 4 are only in jjtoSkip (30). Any literal match therefore returns here.
            if ((SmartsBondTreeParserTokenManager.jjtoToken[this.jjmatchedKind >> 6] & 1L << (this.jjmatchedKind & 0x3F)) != 0x0L) {
                final Token matchedToken = this.jjFillToken();
                return matchedToken;
            }
        }
        int error_line = this.input_stream.getEndLine();
        int error_column = this.input_stream.getEndColumn();
        String error_after = null;
        boolean EOFSeen = false;
        try {
            // Reads one more character to tell an error at end of input apart from an ordinary bad
            // character.
            this.input_stream.readChar();
            this.input_stream.backup(1);
        }
        catch (IOException e2) {
            EOFSeen = true;
            // When curPos is at most 1, nothing beyond the offending character was read, so the
            // reported text is empty.
            error_after = ((curPos <= 1) ? "" : this.input_stream.GetImage());
            // The error position moves past the offending character; a line break moves it to
            // column 0 of the next line.
            if (this.curChar == '\n' || this.curChar == '\r') {
                ++error_line;
                error_column = 0;
            }
            else {
                ++error_column;
            }
        }
        if (!EOFSeen) {
            this.input_stream.backup(1);
            error_after = ((curPos <= 1) ? "" : this.input_stream.GetImage());
        }
        throw new TokenMgrError(EOFSeen, this.curLexState, error_line, error_column, error_after, this.curChar, 0);
    }
    
    static {
        jjnextStates = new int[0];
        // Indexed by token kind; null marks a kind whose text comes from the input.
        jjstrLiteralImages = new String[] { "", null, null, null, null, "-", "/", "\\", "/?", "\\?", "=", "#", ":", "~", "@", "&", ";", ",", "!", "]" };
        lexStateNames = new String[] { "DEFAULT" };
        jjtoToken = new long[] { 1048545L };
        jjtoSkip = new long[] { 30L };
    }
}
