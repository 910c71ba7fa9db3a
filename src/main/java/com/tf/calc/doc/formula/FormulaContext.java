package com.tf.calc.doc.formula;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Recursive-descent parser context for Calc formulas.
 */
public class FormulaContext implements com.tf.calc.base.formula.FormulaParserApi,
                                       com.tf.cvcalc.base.formula.CvFormulaApi,
                                       com.tf.calc.base.formula.FormulaConstants {

    /**
     * Every rule pushes the node it builds here, so its result is the top entry when it returns. A
     * binary level merges its two operands with collapse(node, 2). Nodes are opened with
     * beginGroup and then closed with closeGroup or collapse. On failure a node still open is
     * abandoned with unwindTo, and a node already closed is popped instead.
     */
    protected ParseStack stack = new ParseStack();

    /** Whether a syntax error was recovered from during parsing. */
    private boolean hasError;

    /** Error reporting state. */
    private String errorMessage;
    /**
     * start sets errorStart to 1 and errorEnd to source.length - 2, so a source of length 12 gets
     * the default span 1 to 10. The rules that report an error replace both, so after a parse with
     * nothing reported the span keeps those defaults. Most operator rules set errorEnd to
     * errorStart + 1, a two-position span.
     */
    private int errorStart;
    private int errorEnd;
    /**
     * Set from formulaSource.position just after an operator or a function name is consumed, and
     * just before a number literal; error handlers copy it into errorStart. It is shared by all
     * rules, so a nested rule that runs later overwrites it before an outer handler reads it.
     */
    private int savedPosition;

    /** Source formula for error positions. */
    com.tf.calc.base.formula.FormulaInput formulaSource;

    /** Set once a missing closing parenthesis has been reported. */
    private boolean partialFlag;

    private static final boolean debugEnabled = com.tf.common.debug.DebugFlags.DEBUG;

    // ---- Lexer and token state ----

    /** The underlying lexer. */
    public FormulaLexer reader;

    /** The current token. */
    public com.tf.calc.base.formula.FormulaToken currentToken;

    /** The token following the current one, as last fetched by fetchLookahead. */
    public com.tf.calc.base.formula.FormulaToken peekToken;

    /** Cached lookahead token kind (-1 if not yet fetched). */
    private int lookahead;

    // ---- Speculative lookahead state ----

    /** Cursor of the speculative scan. */
    private com.tf.calc.base.formula.FormulaToken backtrackToken;

    /** Furthest token reached by the speculative scan. */
    private com.tf.calc.base.formula.FormulaToken backtrackEnd;

    /** Remaining token budget of the speculative scan. */
    private int backtrackDepth;

    /** Whether peek starts from the speculative cursor. */
    public boolean useBacktrack = false;

    // ---- Token counter and error bitmap ----

    /** Monotonically increasing token consumption counter. */
    private int tokenCounter;

    /** Token counter at the last visit of each choice point, -1 if none. */
    private final int[] ruleFailures = new int[40];

    // ---- Expected-token bitmasks per choice point, used for error messages ----
    // The low array covers token kinds 0-31, the high array kinds 32 and up.

    private final int[] firstSetLow = {2432, 129024, 129024, 131072, 384, 384, 96, 96, 1024, 122683776, 524288, 384, 384, 262144,
            384, 384, 512, 89128960, 122683776, 524288, 122683776, 68157440, 0, 0, 0, 129024, 129024, 131072, 384, 384,
            96, 96, 1024, 33554432, 122683776, 0, 524288, 67109248, 384, 384};

    /**
     * buildError reads both arrays at the same index as ruleFailures: bit b of firstSetLow[i]
     * marks token kind b and bit b of firstSetHigh[i] marks kind 32 + b. For index 0, set by
     * parseTop, 2432 has bits 7, 8 and 11 and 786432 has bits 18 and 19. Together they give kinds
     * 7, 8, 11, 50 and 51, the kinds parseTop accepts first.
     */
    private final int[] firstSetHigh = {786432, 0, 0, 0, 0, 0, 0, 0, 0, 49144, 0, 0, 0, 0, 0, 0, 0, 49144, 49144, 0, 49144, 49144,
            40960, 2032, 6144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49144, 1048576, 0, 8184, 0, 0};

    /**
     * Maps an operator token kind to the operator code of its node.
     */
    private int mapTokenType(com.tf.calc.base.formula.FormulaToken token) {
        // Called only by binary rules, after consuming a kind from their own switch, and each of
        // those kinds appears here, so those callers never reach the default 0. For example kind
        // 12 gives code 14 and kind 7 gives code 3. The single-kind levels set their codes, 8 and
        // 7, directly instead of calling this.
        switch (token.kind) {
            case 5:  return 5;
            case 6:  return 6;
            case 7:  return 3;
            case 8:  return 4;
            case 11: return 11;
            case 12: return 14;
            case 13: return 9;
            case 14: return 13;
            case 15: return 10;
            case 16: return 12;
            default: return 0;
        }
    }

    /**
     * Initialize parsing from a formula source.
     * Resets error state and the lexer.
     */
    public final void start(com.tf.calc.base.formula.FormulaInput source) {
        // Unlike reset, start also clears the message, the span defaults and partialFlag, so
        // errors recorded for an earlier formula do not carry over to this one.
        hasError = false;
        errorMessage = null;
        errorStart = 1;
        errorEnd = source.length - 2;
        // Kept so that the rules can take error positions from formulaSource.position and parseTop
        // from getPosition; the constructors do not set it, so start must run before parseTop.
        formulaSource = source;
        partialFlag = false;
        // Spaces the lexer counted at the end of the previous text must not go to this one.
        reader.stringCount = 0;
        // reset(FormulaInput) keeps the same lexer, points it at the new source and empties the
        // token chain, stack, counters, choice-point marks and scan records.
        reset(source);
    }

    /** Returns true if a syntax error was encountered during parsing. */
    public final boolean isError() {
        // True only for errors the rules recovered from and parsed past. A failure that ends in a
        // thrown FormulaParseException does not set it by itself, and parseTop sets it to false
        // when it writes the invalid-name message. A caller should therefore also check
        // getErrorMessage and whether parseTop threw.
        return hasError;
    }

    /** Returns the start offset of the error location. */
    public final int getErrorStart() {
        return errorStart;
    }

    /** Returns the end offset of the error location. */
    public final int getErrorEnd() {
        return errorEnd;
    }

    /** Returns the localized error message, or null. */
    public final String getErrorMessage() {
        // Non-null only after checkArgCount, parseFunctionCall or parseTop stored a localized
        // message; recovered operator errors leave it null and set only the span.
        return errorMessage;
    }

    /**
     * Completes a function node and validates its argument count.
     */
    private void checkArgCount(StringNode node, com.tf.calc.base.formula.FormulaToken funcToken,
                               boolean hasArgs, int argCount) throws com.tf.calc.base.formula.FormulaParseException {
        // A trailing separator without an argument gets an empty argument node
        if (!hasArgs && argCount != 0) {
            // Reached when the closing token is missing right after a separator, as in F(1, at the
            // end of the text: parseFunctionCall passes hasArgs false with argCount 1, and an
            // empty-argument node with id 22 is pushed. A trailing separator followed by the
            // closing token is handled in parseFunctionCall instead.
            OperatorNode parenNode = new OperatorNode(0);
            parenNode.setId(22);
            stack.beginGroup(parenNode);
            stack.collapse(parenNode, 0);
        }

        String funcName = funcToken.text;
        // The name looked up is the upper-cased text that parseFunctionCall wrote back into the
        // token.
        int funcIndex = com.tf.calc.doc.func.FunctionTable.getFunctionIndex(funcName);
        if (funcIndex == -1 && com.tf.calc.doc.func.FunctionTable.isAnalysisFunction(funcName)) {
            // A name that is not in the table but that isAnalysisFunction accepts is checked as
            // index 13.
            funcIndex = 13;
        }

        // Separators plus one, or zero when there is neither an argument nor a separator. F()
        // gives 0, F(1) gives 1 and F(1,2) gives 2. F(,) gives 2, because parseFunctionCall pushed
        // an empty node for each slot and counted one separator.
        byte expectedArgs = (byte)((!hasArgs && argCount == 0) ? 0 : argCount + 1);

        // The node is already closed on the stack when this runs, or is closed later by
        // parseFunctionCall's finally, so only its id, text and subType are set here. Resetting
        // stringCount keeps the count from being charged again to the next node.
        node.setId(33);
        node.setText(funcToken.text);
        node.setSubType(reader.stringCount);
        reader.stringCount = 0;

        // Names for which isDefined is false skip both count checks and pass with any number of
        // arguments.
        if (com.tf.calc.doc.func.FunctionTable.isDefined(funcIndex)) {
            com.tf.calc.doc.func.FormulaFunction template = com.tf.calc.doc.func.FunctionTable.getFunction(funcName);
            // The exception thrown here reaches parseFunctionCall's catch, which removes the
            // function node and rethrows, so the parse fails. Example: a template with getMaxArgs
            // 2 called as F(1,2,3) has expectedArgs 3. The span runs from savedPosition, last set
            // after the name or by a rule inside the arguments, to the current position.
            if (template.getMaxArgs() < expectedArgs) {
                errorMessage = com.tf.calc.doc.Messages.getString("ID_MSG_MANY_ARGUMENTS_FOR_FUNCTION");
                errorStart = savedPosition;
                errorEnd = formulaSource.position;
                throw new com.tf.calc.base.formula.FormulaParseException();
            }
            if (template.getMinArgs() > expectedArgs) {
                errorMessage = com.tf.calc.doc.Messages.getString("ID_MSG_FEW_ARGUMENTS_FOR_FUNCTION");
                errorStart = savedPosition;
                errorEnd = formulaSource.position;
                throw new com.tf.calc.base.formula.FormulaParseException();
            }
        }
    }

    /**
     * Top-level formula rule: a leading token of kind 7, 8, 11, 50 or 51,
     * an expression and the end token (kind 4).
     */
    public final OperatorNode parseTop() throws com.tf.calc.base.formula.FormulaParseException {
        // topNode is opened first, so every node the expression pushes ends up under it when the
        // finally closes the group.
        OperatorNode topNode = new OperatorNode(0);
        boolean commitNode = true;
        stack.beginGroup(topNode);
        try {
            try {
                // lookahead is -1 after every consume, so this reads the kind of currentToken.next
                // through fetchLookahead; when the kind is already cached the token is not read
                // again. Every choice point below uses the same idiom.
                int token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    case 7:
                        consume(7);
                        break;
                    case 8:
                        consume(8);
                        break;
                    case 11:
                        consume(11);
                        break;
                    case 50:
                        consume(50);
                        break;
                    case 51:
                        consume(51);
                        break;
                    default: {
                        // Choice points share this pattern. Setting ruleFailures[i] to
                        // tokenCounter marks point i as visited at this position, so buildError
                        // adds that point's kinds from firstSetLow and firstSetHigh. consume(-1)
                        // then fails and throws buildError's exception. Since expectedToken -1
                        // adds no kind of its own, the expected list comes only from the marked
                        // points. The throw after it runs only if a token of kind -1 is read.
                        ruleFailures[0] = tokenCounter;
                        consume(-1);
                        throw new com.tf.calc.base.formula.FormulaParseException();
                    }
                }

                // parseComparison handles its own recoverable operator errors and returns normally
                // after them; only unrecovered failures reach the catch below.
                parseComparison();

                // Kind 4 must follow the expression directly; any other kind left after it makes
                // this consume throw.
                consume(4);
                return topNode;
            } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                // For exceptions from buildError, the token is the last one consumed before the
                // failure, because consume restores currentToken before building the exception.
                // When that token is of kind 11 and no message was set, the span covers its text:
                // at position 5 with a three-character text the span is 5 to 7.
                if (errorMessage == null && parseException.token.kind == 11) {
                    hasError = false;
                    errorStart = formulaSource.getPosition();
                    errorEnd = errorStart + parseException.token.text.length() - 1;
                    errorMessage = com.tf.calc.doc.Messages.getString("ID_MSG_NAME_IS_NOT_VALID");
                }
                throw parseException;
            }
        } catch (Throwable throwable) {
            // commitNode is never cleared inside this try, so a failure always abandons the
            // still-open topNode group with unwindTo; clearing it here stops the finally from
            // closing the same group afterwards.
            if (commitNode) {
                stack.unwindTo(topNode);
                commitNode = false;
            } else {
                stack.pop();
            }
            // Java's checked-exception rules let the try throw only unchecked exceptions or
            // FormulaParseException, so each is rethrown with its own type and the final cast to
            // Error covers what remains.
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof com.tf.calc.base.formula.FormulaParseException) {
                throw (com.tf.calc.base.formula.FormulaParseException) throwable;
            }
            throw (Error) throwable;
        } finally {
            // Runs on success and closes the group, leaving topNode as the single entry that is
            // returned.
            if (commitNode) {
                stack.closeGroup(topNode, true);
            }
        }
    }

    /**
     * Operators of kinds 11-16 over parseConcatenation.
     */
    public final void parseComparison() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseConcatenation();

        // Each pass folds one operator and its right operand into the node built so far, so
        // operators of this level group from the left: A op B op C becomes (A op B) op C.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    // The cached kind is read again, so this inner switch always matches one of
                    // the outer cases and its default is not reached from here.
                    int operatorKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    com.tf.calc.base.formula.FormulaToken opToken;
                    switch (operatorKind) {
                        case 11:
                            opToken = consume(11);
                            break;
                        case 12:
                            opToken = consume(12);
                            break;
                        case 13:
                            opToken = consume(13);
                            break;
                        case 14:
                            opToken = consume(14);
                            break;
                        case 15:
                            opToken = consume(15);
                            break;
                        case 16:
                            opToken = consume(16);
                            break;
                        default: {
                            ruleFailures[2] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    // The stringCount gathered up to and including the operator belongs to the
                    // operator node and is stored in its flags; resetting it lets the right
                    // operand start from zero.
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    // Recorded so that a failure in the right operand is reported from the point
                    // just after the operator.
                    savedPosition = formulaSource.position;
                    try {
                        parseConcatenation();
                        // The right operand is now on top of the left one. Opening opNode and
                        // collapsing it with 2 moves those two nodes under it, so opNode is the
                        // single result. commitNode is cleared right after that collapse, so the
                        // finally collapses again only if the first collapse threw.
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Id and flags are set after the collapse, while the node already sits
                            // on the stack.
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        // The failure is swallowed: no operator node is built, the error is kept
                        // in hasError and a two-position span, and the loop goes on with whatever
                        // token comes next. The exception never reaches parseTop, so isError is
                        // how a caller learns of it.
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    // Marks this exit as visited at the current position, so if the next consume
                    // fails buildError also lists the operator kinds that could have continued
                    // here.
                    ruleFailures[1] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Operator of kind 17 over parseAddition.
     */
    public final void parseConcatenation() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseAddition();

        // Same left-to-right fold as parseComparison, with kind 17 as the only operator, so no
        // inner switch is needed.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 17: {
                    consume(17);
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseAddition();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Kind 17 is always stored as code 8, without mapTokenType.
                            opNode.setId(8);
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        // Recovered like the other binary levels: the right operand's failure is
                        // recorded and the loop continues.
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[3] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Operators of kinds 7 and 8 over parseMultiplication.
     */
    public final void parseAddition() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseMultiplication();

        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 7:
                case 8: {
                    // As in parseComparison, the inner switch gets the cached kind, so only kinds
                    // 7 and 8 reach it.
                    int opTokenKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    com.tf.calc.base.formula.FormulaToken opToken;
                    switch (opTokenKind) {
                        case 7:
                            opToken = consume(7);
                            break;
                        case 8:
                            opToken = consume(8);
                            break;
                        default: {
                            ruleFailures[5] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseMultiplication();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // mapTokenType turns kind 7 into code 3 and kind 8 into code 4.
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    // firstSetLow[4] is 384, bits 7 and 8, so this exit adds kinds 7 and 8 to the
                    // expected list when a consume fails at this position.
                    ruleFailures[4] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Operators of kinds 5 and 6 over parsePower.
     */
    public final void parseMultiplication() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parsePower();

        // Operators here bind tighter than kinds 7 and 8 because parseAddition calls this rule for
        // each of its operands: A op7 B op5 C gives A op7 (B op5 C).
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 5:
                case 6: {
                    int opTokenKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    com.tf.calc.base.formula.FormulaToken opToken;
                    switch (opTokenKind) {
                        case 5:
                            opToken = consume(5);
                            break;
                        case 6:
                            opToken = consume(6);
                            break;
                        default: {
                            ruleFailures[7] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parsePower();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Kind 5 keeps code 5 and kind 6 keeps code 6.
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        // Recovered as at the other levels, with a span from savedPosition to
                        // savedPosition + 1.
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[6] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Operator of kind 10 over parseUnaryOp.
     */
    public final void parsePower() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseUnaryOp();

        // Kind 10 is folded left to right like the other levels: A op B op C gives (A op B) op C.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 10: {
                    consume(10);
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseUnaryOp();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Stored as code 7 directly, without mapTokenType.
                            opNode.setId(7);
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[8] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Juxtaposed operands of parsePostfix, joined by operator code 15,
     * unless the token after the next one is of kind 7 or 8.
     */
    public final void parseUnaryOp() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parsePostfix();

        // With useBacktrack false, peek(1) is currentToken.next, the same token the lookahead
        // below reads. When it is kind 7 or 8 the loop is skipped, so that token is left to
        // parseAddition as a binary operator. The test runs once, before the first juxtaposition
        // only.
        int peekKind = peek(1).kind;
        if (peekKind != 7 && peekKind != 8) {
            while (true) {
                int token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    // The kinds that can start a juxtaposed operand: signs 7 and 8, name kind 25
                    // and every kind parseOperand accepts. Inside the loop a sign does start a new
                    // operand, because the kind 7 or 8 test above is not repeated.
                    case 7: case 8: case 20: case 22: case 24:
                    case 25: case 26: case 35: case 36: case 37:
                    case 38: case 39: case 40: case 41: case 42:
                    case 43: case 44: case 45: case 47: {
                        // The spaces read before the operand belong to this operator.
                        int savedStringCount = reader.stringCount;
                        reader.stringCount = 0;
                        // There is no catch here, unlike the binary levels, so a failure in this
                        // operand propagates to the caller.
                        parsePostfix();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            opNode.setId(15);
                            // The flags keep one less than the saved count, never below zero: a
                            // count of 3 is stored as 2, and 0 or 1 is stored as 0. The node gets
                            // code 15, with the two adjacent operands as its children.
                            opNode.setFlags(Math.max(0, savedStringCount - 1));
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                        continue;
                    }
                    default:
                        ruleFailures[9] = tokenCounter;
                        return;
                }
            }
        }
    }

    /**
     * Operator of kind 19 over parseReference.
     */
    public final void parsePostfix() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseReference();

        // Kind 19 is handled only in this ladder. The argument ladder reaches parseReference
        // through parseAtom and never calls this rule, so inside a call kind 19 is left to
        // parseFunctionCall as a separator. Inside parentheses, parseParenthesized restarts at
        // parseComparison, so kind 19 is handled here again.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 19: {
                    consume(19);
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    // No catch: a failure in the right operand propagates, unlike the recovered
                    // levels above.
                    parseReference();

                    OperatorNode opNode = new OperatorNode(0);
                    boolean commitNode = true;
                    stack.beginGroup(opNode);
                    try {
                        stack.collapse(opNode, 2);
                        commitNode = false;
                        // Code 16 with the two operands as children, grouped from the left like
                        // the other levels.
                        opNode.setId(16);
                        opNode.setFlags(savedStringCount);
                    } finally {
                        if (commitNode) {
                            stack.collapse(opNode, 2);
                        }
                    }
                    continue;
                }
                default:
                    ruleFailures[10] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Reference rule: an optional signed name prefix (kind 25), range tails
     * joined by the operator of kind 18.
     * A name token whose text contains ':' is split into a range of two names.
     *
     * @return true if such a split range was built
     */
    public final boolean parseReference() throws com.tf.calc.base.formula.FormulaParseException {
        // hasUnionPrefix becomes the return value, signedRefCount counts the sign nodes pushed
        // before the name, and afterColon holds the text cut from a name after its ':'.
        boolean hasUnionPrefix = false;
        int prefixOp = 0;
        com.tf.calc.base.formula.FormulaToken nameToken = null;
        int signedRefCount = 0;
        boolean hasSheetRange = false;
        String afterColon = null;
        // hasBytesLookahead scans ahead without consuming and is true when zero or more tokens of
        // kind 7 or 8 are followed by kind 25; only then are signs and a name taken here. Tokens
        // the scan read from the lexer stay linked in the chain, so the consumes below reuse them.
        if (hasBytesLookahead(Integer.MAX_VALUE)) {
            loop:
            while (true) {
                // Each sign becomes a node closed with collapse(signNode, 0), which adds no
                // children. These nodes stay on the stack until the end of this method, which may
                // wrap them around the reference.
                int token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    case 7:
                    case 8: {
                        com.tf.calc.base.formula.FormulaToken sign;
                        int signKind = lookahead == -1 ? fetchLookahead() : lookahead;
                        switch (signKind) {
                            case 7:
                                sign = consume(7);
                                break;
                            case 8:
                                sign = consume(8);
                                break;
                            default: {
                                ruleFailures[12] = tokenCounter;
                                consume(-1);
                                throw new com.tf.calc.base.formula.FormulaParseException();
                            }
                        }
                        OperatorNode signNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(signNode);
                        try {
                            stack.collapse(signNode, 0);
                            commitNode = false;
                            // Kind 7 gives id 18 and kind 8 gives id 19, the same ids
                            // parseRangeTail uses.
                            signNode.setId(sign.kind == 7 ? 18 : 19);
                            signNode.setFlags(reader.stringCount);
                            reader.stringCount = 0;
                            ++signedRefCount;
                        } finally {
                            if (commitNode) {
                                stack.collapse(signNode, 0);
                            }
                        }
                        continue;
                    }
                    default:
                        break loop;
                }
            }
            // Marks the point after the signs, just before the required name is consumed.
            ruleFailures[11] = tokenCounter;
            // This test applies when no sign was taken and the last consumed token is itself kind
            // 25, as after parseAtom took a name and called here. The next name is cut at its
            // first ':': a text X:Y leaves X in the token and Y in afterColon.
            if (currentToken.kind == 25 && currentToken.next.kind == 25 && currentToken.next.text.indexOf(":") != -1) {
                hasSheetRange = true;
                afterColon = currentToken.next.text.substring(currentToken.next.text.indexOf(":") + 1);
                currentToken.next.text = currentToken.next.text.substring(0, currentToken.next.text.indexOf(":"));
            }
            // Consumes the required name, which after the cut above holds only the part before
            // ':'.
            nameToken = consume(25);
            // Here the name token has just been consumed and its successor holds the ':'. That
            // successor is cut the same way.
            // It is fetched first: at the top level nothing has read it yet (signs are not
            // wrapped around such a range, so it is not fetched after them).
            if (!hasSheetRange && signedRefCount == 0 && lookahead == -1) fetchLookahead();
            if (currentToken.kind == 25 && currentToken.next != null && currentToken.next.kind == 25 && currentToken.next.text.indexOf(":") != -1) {
                hasSheetRange = true;
                afterColon = currentToken.next.text.substring(currentToken.next.text.indexOf(":") + 1);
                currentToken.next.text = currentToken.next.text.substring(0, currentToken.next.text.indexOf(":"));
                // No rule took the first sheet before this one (parseAtom does in a call): it is
                // pushed here and the cut cell becomes the name token, as in the case above.
                NamedNode sheetNode = new NamedNode(2);
                // Opened and closed with nothing in between, so this node has no children and sits
                // directly below the cut name pushed next.
                stack.beginGroup(sheetNode);
                stack.closeGroup(sheetNode, true);
                sheetNode.setId(35);
                sheetNode.setName(nameToken.text);
                nameToken = consume(25);
            }
            // The consumed name token is relabelled kind 47 and given a fresh kind-25 successor
            // holding the text after ':', so parseRangeTail reads that text next as its optional
            // name. The fresh token has no successor, so the token after it comes from the lexer.
            if (hasSheetRange) {
                currentToken.kind = 47;
                currentToken.next = new com.tf.calc.base.formula.FormulaToken();
                currentToken.next.kind = 25;
                currentToken.next.text = afterColon;
            }

            // The name node, id 35, is closed with no children and stays a separate entry; either
            // the split-range merge or the id-26 merge at the end joins it with what follows.
            NamedNode nameNode = new NamedNode(2);
            boolean commitNode = true;
            stack.beginGroup(nameNode);
            try {
                stack.closeGroup(nameNode, true);
                commitNode = false;
                nameNode.setId(35);
                nameNode.setName(nameToken.text);
            } finally {
                if (commitNode) {
                    stack.closeGroup(nameNode, true);
                }
            }
        }
        // Parsed whether or not a name prefix was taken: every reference has at least one range
        // tail.
        parseRangeTail();
        // After a split range the stack holds, from the bottom, the first name (from parseAtom or
        // the sheet node above), the part before ':', the part after ':', and the operand node.
        // All four are popped and attached in that order as children 0 to 3 of an id-59 node.
        // Names A and X:Y and then an operand give children A, X, Y and the operand.
        if (hasSheetRange) {
            // Clearing nameToken keeps the end of this method from also merging the name with id
            // 26 and wrapping signs around it.
            nameToken = null;
            OperatorNode unionNode = new OperatorNode(0);
            IdFormulaNode childB = (IdFormulaNode) stack.pop();
            IdFormulaNode childA = (IdFormulaNode) stack.pop();
            IdFormulaNode childD = (IdFormulaNode) stack.pop();
            IdFormulaNode childC = (IdFormulaNode) stack.pop();
            stack.beginGroup(unionNode);
            childC.attach(unionNode);
            unionNode.attachChildren(childC, 0);
            childD.attach(unionNode);
            unionNode.attachChildren(childD, 1);
            childA.attach(unionNode);
            unionNode.attachChildren(childA, 2);
            childB.attach(unionNode);
            unionNode.attachChildren(childB, 3);
            // collapse with 0 pushes the node without taking further entries, since its children
            // were attached by hand.
            stack.collapse(unionNode, 0);
            // The true return tells parseAtom that its leading name was already used here, so it
            // skips its own id-26 merge.
            hasUnionPrefix = true;
            unionNode.setId(59);
        }
        // Kind 18 joins the node so far with another range tail; each pass pops the right operand
        // (childB) and then the left one (childA).
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 18: {
                    consume(18);
                    int countValue = reader.stringCount;
                    reader.stringCount = 0;
                    parseRangeTail();
                    OperatorNode unionNode = new OperatorNode(0);
                    boolean commitNode = true;
                    IdFormulaNode childB = (IdFormulaNode) stack.pop();
                    IdFormulaNode childA = (IdFormulaNode) stack.pop();
                    try {
                        // Unless both operands are of ids 31, 33 or 35, the new node takes the
                        // place of the left operand's first child
                        if (childA.getId() != 35 && childA.getId() != 33 && childA.getId() != 31
                                || childB.getId() != 31 && childB.getId() != 33 && childB.getId() != 35) {
                            // Example: when childA is a sign node (id 18) over X, the new node
                            // takes X and childB as children and becomes child 0 of the sign,
                            // giving id18(X op B). childA is reopened with beginGroup and pushed
                            // back by collapse(childA, 0).
                            stack.beginGroup(childA);
                            IdFormulaNode childE = (IdFormulaNode) childA.childAt(0);
                            childE.attach(unionNode);
                            unionNode.attachChildren(childE, 0);
                            childB.attach(unionNode);
                            unionNode.attachChildren(childB, 1);
                            unionNode.exit();
                            unionNode.attach(childA);
                            childA.attachChildren(unionNode, 0);
                            stack.collapse(childA, 0);
                            unionNode.setId(17);
                        } else {
                            // Both operands are number, function or name nodes (ids 31, 33 and 35,
                            // as set by the number rules, checkArgCount and the name rules), so
                            // they simply become children 0 and 1 of the new node.
                            stack.beginGroup(unionNode);
                            childA.attach(unionNode);
                            unionNode.attachChildren(childA, 0);
                            childB.attach(unionNode);
                            unionNode.attachChildren(childB, 1);
                            stack.collapse(unionNode, 0);
                            unionNode.setId(17);
                        }
                        commitNode = false;
                        // The flags take the stringCount saved right after the kind-18 token was
                        // consumed.
                        unionNode.setFlags(countValue);
                    } finally {
                        if (commitNode) {
                            stack.collapse(unionNode, 2);
                        }
                    }
                    continue;
                }
                default:
                    ruleFailures[13] = tokenCounter;
                    // Only when a name prefix was taken and not split. The name and the top node
                    // are merged under id 26, then the sign nodes pushed before the name are
                    // popped and wrapped around it, the last-pushed innermost. Signs of kinds 8
                    // then 7 before name N and tail T give id19(id18(id26(N, T))).
                    if (nameToken != null) {
                        OperatorNode rangeNode = new OperatorNode(0);
                        rangeNode.setId(26);
                        stack.beginGroup(rangeNode);
                        stack.collapse(rangeNode, 2);
                        FormulaNode signNode = stack.pop();
                        for (int j = 0; j < signedRefCount; ++j) {
                            FormulaNode childE = stack.pop();
                            childE.attachChildren(signNode, 0);
                            signNode.attach(childE);
                            signNode = childE;
                        }
                        // The outermost node is pushed back as the single result of this rule.
                        stack.beginGroup(signNode);
                        stack.collapse(signNode, 0);
                    }
                    return hasUnionPrefix;
            }
        }
    }

    /**
     * Range tail rule: signs (kinds 7, 8), an optional name (kind 25),
     * an operand and trailing operators of kind 9.
     * The signs are wrapped around the operand.
     */
    public final void parseRangeTail() throws com.tf.calc.base.formula.FormulaParseException {
        // Counts the sign nodes pushed below; they are later wrapped around the operand, the last
        // sign innermost.
        int signCount = 0;

        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 7:
                case 8: {
                    com.tf.calc.base.formula.FormulaToken sign;
                    int signKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    switch (signKind) {
                        case 7:
                            sign = consume(7);
                            break;
                        case 8:
                            sign = consume(8);
                            break;
                        default: {
                            ruleFailures[15] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    OperatorNode signNode = new OperatorNode(0);
                    boolean commitNode = true;
                    stack.beginGroup(signNode);
                    try {
                        stack.collapse(signNode, 0);
                        commitNode = false;
                        signNode.setId(sign.kind == 7 ? 18 : 19);
                        signNode.setFlags(reader.stringCount);
                        reader.stringCount = 0;
                        ++signCount;
                    } finally {
                        if (commitNode) {
                            stack.collapse(signNode, 0);
                        }
                    }
                    continue;
                }
                default: {
                    ruleFailures[14] = tokenCounter;
                    // currentToken.next is the token whose kind the lookahead above just read, so
                    // this tests that same token. A kind-25 name is taken as its own node before
                    // the operand and is left beside it on the stack, not merged here.
                    if (currentToken.next.kind == 25) {
                        com.tf.calc.base.formula.FormulaToken nameToken = consume(25);
                        NamedNode nameNode = new NamedNode(2);
                        boolean commitNode = true;
                        stack.beginGroup(nameNode);
                        try {
                            stack.closeGroup(nameNode, true);
                            commitNode = false;
                            nameNode.setId(35);
                            nameNode.setName(nameToken.text);
                        } finally {
                            if (commitNode) {
                                stack.closeGroup(nameNode, true);
                            }
                        }

                        // Only records choice point 14 again when the token after the name is not
                        // a sign; either way the rule goes on to parseOperand, which needs an
                        // operand kind next.
                        int afterNameKind = lookahead == -1 ? fetchLookahead() : lookahead;
                        switch (afterNameKind) {
                            case 7:
                            case 8:
                                break;
                            default:
                                ruleFailures[14] = tokenCounter;
                                break;
                        }
                    }

                    // Parse the range operand
                    parseOperand();
                    // The operand's node is popped so the signs can become its parents: signs of
                    // kinds 8 then 7 before X give id19(id18(X)).
                    FormulaNode rangeNode = stack.pop();

                    // Attach preceding signs as wrapper nodes
                    for (int i = 0; i < signCount; ++i) {
                        FormulaNode signNode = stack.pop();
                        signNode.attachChildren(rangeNode, 0);
                        rangeNode.attach(signNode);
                        rangeNode = signNode;
                    }
                    // Pushed back as one entry, which the postfix loop below takes as its child.
                    stack.beginGroup(rangeNode);
                    stack.collapse(rangeNode, 0);

                    while (true) {
                        int token2 = lookahead == -1 ? fetchLookahead() : lookahead;
                        switch (token2) {
                            // Each kind-9 token wraps the current top entry, because
                            // collapse(opNode, 1) moves one node under it. X followed by two
                            // kind-9 tokens gives id20(id20(X)), outside any signs.
                            case 9: {
                                consume(9);
                                OperatorNode opNode = new OperatorNode(0);
                                boolean commitNode = true;
                                stack.beginGroup(opNode);
                                try {
                                    stack.collapse(opNode, 1);
                                    commitNode = false;
                                    opNode.setId(20);
                                    // The stringCount read after the kind-9 token goes to that
                                    // operator node.
                                    opNode.setFlags(reader.stringCount);
                                    reader.stringCount = 0;
                                } finally {
                                    if (commitNode) {
                                        stack.collapse(opNode, 1);
                                    }
                                }
                                continue;
                            }
                            default:
                                ruleFailures[16] = tokenCounter;
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Operand rule: parenthesized expression, function call or single item.
     */
    public final void parseOperand() throws com.tf.calc.base.formula.FormulaParseException {
        // Dispatches on the next kind only. Kind 25 is not accepted here, so a name must already
        // have been taken by parseReference, parseRangeTail or parseAtom.
        int token = lookahead == -1 ? fetchLookahead() : lookahead;
        switch (token) {
            case 20:
            case 26:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
                parseRefOperator();
                break;
            case 22:
                parseParenthesized();
                break;
            case 24:
                parseFunctionCall();
                break;
            default: {
                ruleFailures[17] = tokenCounter;
                consume(-1);
                throw new com.tf.calc.base.formula.FormulaParseException();
            }
        }
    }

    /**
     * Parenthesized rule: kind 22, expression, kind 23.
     * A missing closing token is recorded as a recoverable error.
     */
    public final void parseParenthesized() throws com.tf.calc.base.formula.FormulaParseException {
        // The node is opened before the opening token is consumed so that, on success,
        // collapse(argListNode, 1) in the finally puts the single inner expression under it.
        IntNode argListNode = new IntNode(3);
        boolean commitNode = true;
        stack.beginGroup(argListNode);
        int groupCount = 0;
        try {
            consume(22);
            // The stringCount right after the opening token goes to the flags; the count after the
            // closing token goes to the index in the finally below.
            int initialCount = reader.stringCount;
            reader.stringCount = 0;
            parseComparison();

            // A missing closing token is recovered: hasError and partialFlag are set and parsing
            // goes on as if it were present. This rule does not set savedPosition, so errorStart
            // gets whatever the last rule inside or before the parentheses stored.
            try {
                consume(23);
            } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                hasError = true;
                partialFlag = true;
                errorStart = savedPosition;
                errorEnd = formulaSource.position - 1;
            } finally {
                // Runs whether or not the closing token was found, so the node always gets id 21
                // and both counts.
                argListNode.setId(21);
                argListNode.setFlags(initialCount);
                argListNode.setIndex(reader.stringCount);
                reader.stringCount = 0;
            }
        } catch (Throwable throwable) {
            // As in parseTop, commitNode is not cleared inside the try, so failures unwind the
            // open group and the finally skips the collapse.
            if (commitNode) {
                stack.unwindTo(argListNode);
                commitNode = false;
            } else {
                stack.pop();
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof com.tf.calc.base.formula.FormulaParseException) {
                throw (com.tf.calc.base.formula.FormulaParseException) throwable;
            }
            throw (Error) throwable;
        } finally {
            if (commitNode) {
                stack.collapse(argListNode, 1);
            }
        }
    }

    /**
     * Function call rule: name (kind 24), arguments separated by kind 19,
     * closing kind 23.
     */
    public final void parseFunctionCall() throws com.tf.calc.base.formula.FormulaParseException {
        // The call node is opened before the name is consumed, so every argument node pushed later
        // ends up under it when the group is closed.
        StringNode funcNode = new StringNode(4);
        boolean commitNode = true;
        stack.beginGroup(funcNode);
        // argSeparatorCount counts kind-19 separators. hasArgList tells whether the current slot
        // holds an argument, and consumedComma whether the last thing read was a separator with no
        // argument after it yet.
        int argSeparatorCount = 0;
        boolean hasArgList = false;
        boolean consumedComma = false;
        try {
            com.tf.calc.base.formula.FormulaToken nameToken = consume(24);
            // The stringCount up to the name goes to the flags; checkArgCount later puts whatever
            // count is left at that point into subType.
            funcNode.setFlags(reader.stringCount);
            reader.stringCount = 0;
            // Recorded just after the name and used for the error span when the closing token is
            // missing or the argument count is wrong, unless a rule inside the arguments set it
            // again.
            savedPosition = formulaSource.position;
            // Upper-casing with Locale.US keeps the result independent of the default locale. The
            // token's text is replaced in the chain, so the node and the table lookups both see
            // the upper-case name.
            nameToken.text = nameToken.text.toUpperCase(Locale.US);

            // Parse optional first argument
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                // The kinds that start an argument, the same set as parseUnaryOp's loop; any other
                // first token means there is no first argument, as in F() or F(,1).
                case 7: case 8: case 20: case 22: case 24: case 25: case 26: case 35: case 36:
                case 37: case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45:
                case 47: {
                    parseArgList();
                    hasArgList = true;
                    consumedComma = false;
                    break;
                }
                default:
                    ruleFailures[18] = tokenCounter;
                    break;
            }

            // Parse argument separators and further arguments
            while (true) {
                int token2 = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token2) {
                    // A separator with no argument before it gets an empty-argument node (id 22):
                    // F(,1) yields an empty node and then 1. For F(1,,2) the first separator adds
                    // nothing, the second adds an empty node, then 2 follows, with two separators
                    // counted.
                    case 19: {
                        consumedComma = true;
                        consume(19);
                        ++argSeparatorCount;
                        if (!hasArgList) {
                            OperatorNode emptyArg = new OperatorNode(0);
                            emptyArg.setId(22);
                            stack.beginGroup(emptyArg);
                            stack.collapse(emptyArg, 0);
                        }
                        hasArgList = false;
                        // An argument after a separator is optional. When none follows, hasArgList
                        // stays false and the loop comes back for the next separator or the end.
                        int nextToken = lookahead == -1 ? fetchLookahead() : lookahead;
                        switch (nextToken) {
                            case 7: case 8: case 20: case 22: case 24: case 25: case 26: case 35: case 36:
                            case 37: case 38: case 39: case 40: case 41: case 42: case 43: case 44: case 45:
                            case 47:
                                parseArgList();
                                hasArgList = true;
                                consumedComma = false;
                                continue;
                            default:
                                ruleFailures[20] = tokenCounter;
                                continue;
                        }
                    }
                    // A separator directly before the closing token also gets an empty argument,
                    // so F(1,) has children 1 and an empty node and checkArgCount counts 2
                    // arguments.
                    case 23: {
                        if (!hasArgList && consumedComma) {
                            OperatorNode emptyArg = new OperatorNode(0);
                            emptyArg.setId(22);
                            stack.beginGroup(emptyArg);
                            stack.collapse(emptyArg, 0);
                            hasArgList = true;
                        }
                        ruleFailures[19] = tokenCounter;
                        break;
                    }
                    // Both exits leave only the switch, not the loop. The code below returns on
                    // every path, so the loop repeats only through the separator case.
                    default:
                        ruleFailures[19] = tokenCounter;
                        break;
                }

                // Consume closing token
                try {
                    consume(23);
                } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                    // The first missing closing token of a parse, in a call or in parentheses,
                    // only sets partialFlag here; once partialFlag is set, another one also sets
                    // hasError.
                    if (partialFlag) {
                        hasError = true;
                    } else {
                        partialFlag = true;
                    }
                    errorStart = savedPosition;
                    errorEnd = formulaSource.position;

                    // Functions with required arguments cannot omit the closing token
                    String funcName = nameToken.text;
                    int funcIndex = com.tf.calc.doc.func.FunctionTable.getFunctionIndex(funcName);
                    if (funcIndex == -1 && com.tf.calc.doc.func.FunctionTable.isAnalysisFunction(funcName)) {
                        funcIndex = 13;
                    }
                    // A function with getMinArgs above zero still fails outright with the
                    // missing-parenthesis message. Functions that isDefined rejects, or that allow
                    // zero arguments, are completed and kept.
                    if (com.tf.calc.doc.func.FunctionTable.isDefined(funcIndex)
                            && com.tf.calc.doc.func.FunctionTable.getFunction(funcName).getMinArgs() > 0) {
                        errorMessage = com.tf.calc.doc.Messages.getString("ID_MSG_FORMULA_MISSING_PARENTHESIS");
                        errorStart = savedPosition;
                        errorEnd = formulaSource.position;
                        throw new com.tf.calc.base.formula.FormulaParseException();
                    }
                    // Returning while commitNode is still true lets the finally close the call
                    // group, so the node is kept with the arguments read so far.
                    checkArgCount(funcNode, nameToken, hasArgList, argSeparatorCount);
                    return;
                }
                // On the normal path the group is closed before the count check, so if
                // checkArgCount then throws, commitNode is false and the catch pops the closed
                // node instead of unwinding.
                stack.closeGroup(funcNode, true);
                commitNode = false;
                checkArgCount(funcNode, nameToken, hasArgList, argSeparatorCount);
                return;
            }
        } catch (Throwable throwable) {
            if (commitNode) {
                stack.unwindTo(funcNode);
                commitNode = false;
            } else {
                stack.pop();
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof com.tf.calc.base.formula.FormulaParseException) {
                throw (com.tf.calc.base.formula.FormulaParseException) throwable;
            }
            throw (Error) throwable;
        } finally {
            if (commitNode) {
                stack.closeGroup(funcNode, true);
            }
        }
    }

    /**
     * Single item rule: array constant, number, name, special constant,
     * boolean or identifier.
     */
    public final void parseRefOperator() throws com.tf.calc.base.formula.FormulaParseException {
        // The kinds handled here are exactly those parseOperand sends to this rule, each routed to
        // its leaf rule.
        int token = lookahead == -1 ? fetchLookahead() : lookahead;
        switch (token) {
            case 20:
                parseArrayConstant();
                break;
            case 26:
                // Set just before the number is consumed, replacing any earlier value.
                savedPosition = formulaSource.position;
                parseNumberLiteral();
                break;
            case 35:
                parseNameToken();
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                parseUnion();
                break;
            case 43:
            case 44:
                parseBoolean();
                break;
            case 45:
            case 47:
                parseUnionItem();
                break;
            default: {
                ruleFailures[21] = tokenCounter;
                consume(-1);
                throw new com.tf.calc.base.formula.FormulaParseException();
            }
        }
    }

    /**
     * Identifier rule: token of kind 45 or 47.
     */
    public final void parseUnionItem() throws com.tf.calc.base.formula.FormulaParseException {
        // Kinds 45 and 47 both give a name node with id 35, the same id as kind-25 names, so the
        // kind-18 merge in parseReference treats them alike. Kind 47 is also the kind
        // parseReference gives to a split name token.
        NamedNode nameRef = new NamedNode(2);
        boolean commitNode = true;
        stack.beginGroup(nameRef);
        Object vector4A = null;
        try {
            com.tf.calc.base.formula.FormulaToken idToken;
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 45: {
                    idToken = consume(45);
                    break;
                }
                case 47: {
                    idToken = consume(47);
                    break;
                }
                default: {
                    ruleFailures[22] = tokenCounter;
                    consume(-1);
                    throw new com.tf.calc.base.formula.FormulaParseException();
                }
            }
            // The node is closed right after its token, before its fields are set; commitNode is
            // cleared at once, so the finally does not close it a second time.
            stack.closeGroup(nameRef, true);
            commitNode = false;
            nameRef.setId(35);
            nameRef.setName(idToken.text);
            nameRef.setFlags(reader.stringCount);
            reader.stringCount = 0;
        } finally {
            if (commitNode) {
                stack.closeGroup(nameRef, true);
            }
        }
    }

    /**
     * Number literal rule: token of kind 26, parsed locale-independently.
     */
    public final void parseNumberLiteral() throws com.tf.calc.base.formula.FormulaParseException {
        NumberNode numNode = new NumberNode(5);
        boolean commitNode = true;
        stack.beginGroup(numNode);
        Object vec52 = null;
        try {
            com.tf.calc.base.formula.FormulaToken numToken = consume(26);
            stack.closeGroup(numNode, true);
            commitNode = false;
            String numText = numToken.text;
            double numValue = 0.0;
            try {
                // NumberParser gets an explicit locale with empty language and country rather than
                // the default locale. Text it rejects with NumberFormatException leaves the value
                // at 0.0.
                com.tf.cvcalc.base.util.NumberParser valueConverter = new com.tf.cvcalc.base.util.NumberParser(new Locale("", ""));
                valueConverter.parse(null, numText.toCharArray());
                numValue = valueConverter.getValue();
            } catch (NumberFormatException ignored) {
            }
            // Id 31 marks a number node; parseReference's kind-18 merge treats id 31 like ids 33
            // and 35.
            numNode.setId(31);
            numNode.setValue(numValue);
            numNode.setFlags(reader.stringCount);
            reader.stringCount = 0;
        } finally {
            if (commitNode) {
                stack.closeGroup(numNode, true);
            }
        }
    }

    /**
     * Special constant rule: one of the token kinds 36-42.
     */
    public final void parseUnion() throws com.tf.calc.base.formula.FormulaParseException {
        IntNode specialNode = new IntNode(3);
        boolean commitNode = true;
        stack.beginGroup(specialNode);
        Object vec52 = null;
        try {
            com.tf.calc.base.formula.FormulaToken specialToken;
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 36: {
                    specialToken = consume(36);
                    break;
                }
                case 37: {
                    specialToken = consume(37);
                    break;
                }
                case 38: {
                    specialToken = consume(38);
                    break;
                }
                case 39: {
                    specialToken = consume(39);
                    break;
                }
                case 40: {
                    specialToken = consume(40);
                    break;
                }
                case 41: {
                    specialToken = consume(41);
                    break;
                }
                case 42: {
                    specialToken = consume(42);
                    break;
                }
                default: {
                    ruleFailures[23] = tokenCounter;
                    consume(-1);
                    throw new com.tf.calc.base.formula.FormulaParseException();
                }
            }
            stack.closeGroup(specialNode, true);
            commitNode = false;
            // Every special constant gets id 28; which token it came from is kept only in the
            // index.
            specialNode.setId(28);
            byte subType = 0;
            // Kinds 36 to 42 map in order to OperatorTable.codeFor(0) to codeFor(6); kind 38, for
            // example, stores codeFor(2). The default is not reached, because the token came from
            // the switch above.
            switch (specialToken.kind) {
                case 36: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(0);
                    break;
                }
                case 37: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(1);
                    break;
                }
                case 38: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(2);
                    break;
                }
                case 39: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(3);
                    break;
                }
                case 40: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(4);
                    break;
                }
                case 41: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(5);
                    break;
                }
                case 42: {
                    subType = com.tf.cvcalc.base.formula.OperatorTable.codeFor(6);
                    break;
                }
                default:
                    break;
            }
            specialNode.setIndex(subType);
            specialNode.setFlags(reader.stringCount);
            reader.stringCount = 0;
        } finally {
            if (commitNode) {
                stack.closeGroup(specialNode, true);
            }
        }
    }

    /**
     * Name rule: token of kind 35.
     */
    public final void parseNameToken() throws com.tf.calc.base.formula.FormulaParseException {
        NamedNode refNode = new NamedNode(2);
        boolean commitNode = true;
        stack.beginGroup(refNode);
        Object vec51 = null;
        try {
            com.tf.calc.base.formula.FormulaToken nameToken = consume(35);
            stack.closeGroup(refNode, true);
            commitNode = false;
            // Kind 35 gives id 23, unlike the kind-25, 45 and 47 names, which get id 35;
            // parseReference's kind-18 merge does not treat id 23 as one of its plain operands.
            refNode.setId(23);
            refNode.setName(nameToken.text);
            refNode.setFlags(reader.stringCount);
            reader.stringCount = 0;
        } finally {
            if (commitNode) {
                stack.closeGroup(refNode, true);
            }
        }
    }

    /**
     * Boolean rule: token of kind 43 (true) or 44 (false).
     */
    public final void parseBoolean() throws com.tf.calc.base.formula.FormulaParseException {
        IntNode boolNode = new IntNode(3);
        boolean commitNode = true;
        stack.beginGroup(boolNode);
        Object vec52 = null;
        try {
            com.tf.calc.base.formula.FormulaToken boolToken;
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 43: {
                    boolToken = consume(43);
                    break;
                }
                case 44: {
                    boolToken = consume(44);
                    break;
                }
                default: {
                    ruleFailures[24] = tokenCounter;
                    consume(-1);
                    throw new com.tf.calc.base.formula.FormulaParseException();
                }
            }
            stack.closeGroup(boolNode, true);
            commitNode = false;
            boolNode.setId(29);
            // Kind 43 stores index 1 and kind 44 stores index 0; both get id 29.
            boolNode.setIndex(boolToken.kind == 43 ? 1 : 0);
            boolNode.setFlags(reader.stringCount);
            reader.stringCount = 0;
        } finally {
            if (commitNode) {
                stack.closeGroup(boolNode, true);
            }
        }
    }

    /**
     * Function argument: operators of kinds 11-16 over parseAddSub.
     */
    public final void parseArgList() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseAddSub();

        // Same operator kinds and codes as parseComparison. The ladder below differs in having no
        // level for kind 19, so a separator ends the argument.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    com.tf.calc.base.formula.FormulaToken opToken;
                    int opTokenKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    switch (opTokenKind) {
                        case 11:
                            opToken = consume(11);
                            break;
                        case 12:
                            opToken = consume(12);
                            break;
                        case 13:
                            opToken = consume(13);
                            break;
                        case 14:
                            opToken = consume(14);
                            break;
                        case 15:
                            opToken = consume(15);
                            break;
                        case 16:
                            opToken = consume(16);
                            break;
                        default: {
                            ruleFailures[26] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseAddSub();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        // Recovered as in parseComparison: the error is recorded and the argument
                        // goes on.
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[25] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Function argument: operator of kind 17 over parseMulDiv.
     */
    public final void parseAddSub() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseMulDiv();

        // Kind 17 at this level, stored as code 8, over parseMulDiv.
        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 17: {
                    consume(17);
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseMulDiv();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            opNode.setId(8);
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[27] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Function argument: operators of kinds 7 and 8 over parseUnaryPrefix.
     */
    public final void parseMulDiv() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseUnaryPrefix();

        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 7:
                case 8: {
                    int opTokenKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    com.tf.calc.base.formula.FormulaToken opToken;
                    switch (opTokenKind) {
                        case 7:
                            opToken = consume(7);
                            break;
                        case 8:
                            opToken = consume(8);
                            break;
                        default: {
                            ruleFailures[29] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseUnaryPrefix();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Kind 7 gives code 3 and kind 8 gives code 4.
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        // Unlike the other levels, the span ends one before the current position
                        // instead of one after savedPosition.
                        errorEnd = formulaSource.position - 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[28] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Function argument: operators of kinds 5 and 6 over parseArgPower.
     */
    public final void parseUnaryPrefix() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseArgPower();

        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 5:
                case 6: {
                    int opTokenKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    com.tf.calc.base.formula.FormulaToken opToken;
                    switch (opTokenKind) {
                        case 5:
                            opToken = consume(5);
                            break;
                        case 6:
                            opToken = consume(6);
                            break;
                        default: {
                            ruleFailures[31] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }

                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseArgPower();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Kind 5 gives code 5 and kind 6 gives code 6.
                            opNode.setId(mapTokenType(opToken));
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[30] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Function argument: operator of kind 10 over parseAtom.
     */
    public final void parseArgPower() throws com.tf.calc.base.formula.FormulaParseException {

        // First operand
        parseAtom();

        while (true) {
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 10: {
                    consume(10);
                    int savedStringCount = reader.stringCount;
                    reader.stringCount = 0;
                    savedPosition = formulaSource.position;
                    try {
                        parseAtom();
                        OperatorNode opNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(opNode);
                        try {
                            stack.collapse(opNode, 2);
                            commitNode = false;
                            // Kind 10 is stored as code 7, as in parsePower.
                            opNode.setId(7);
                            opNode.setFlags(savedStringCount);
                        } finally {
                            if (commitNode) {
                                stack.collapse(opNode, 2);
                            }
                        }
                    } catch (com.tf.calc.base.formula.FormulaParseException parseException) {
                        hasError = true;
                        errorStart = savedPosition;
                        errorEnd = errorStart + 1;
                    }
                    continue;
                }
                default:
                    ruleFailures[32] = tokenCounter;
                    return;
            }
        }
    }

    /**
     * Function argument: optional name (kind 25), a reference and
     * juxtaposed references joined by operator code 15.
     */
    public final void parseAtom() throws com.tf.calc.base.formula.FormulaParseException {
        com.tf.calc.base.formula.FormulaToken identToken = null;
        // parseReference takes a name only after a successful speculative scan, but this rule
        // takes a leading kind-25 name whenever it is next, without a scan.
        int token = lookahead == -1 ? fetchLookahead() : lookahead;
        switch (token) {
            case 25: {
                identToken = consume(25);
                NamedNode namedNode = new NamedNode(2);
                boolean commitNode = true;
                stack.beginGroup(namedNode);
                try {
                    stack.closeGroup(namedNode, true);
                    commitNode = false;
                    namedNode.setId(35);
                    namedNode.setName(identToken.text);
                } finally {
                    if (commitNode) {
                        stack.closeGroup(namedNode, true);
                    }
                }
                break;
            }
            default:
                ruleFailures[33] = tokenCounter;
                break;
        }

        // parseReference may find a split name right after this one and build the id-59 node from
        // it, including the node just pushed; it then returns true.
        boolean tailTaken = parseReference();
        // A leading name not consumed as a split range is joined with operator code 26
        if (identToken != null && !tailTaken) {
            // The leading name and the reference's node become the two children of an id-26 node.
            OperatorNode rangeNode = new OperatorNode(0);
            rangeNode.setId(26);
            stack.beginGroup(rangeNode);
            stack.collapse(rangeNode, 2);
        }

        // Same once-only check as in parseUnaryOp: a sign right after the first reference is left
        // to parseMulDiv as a binary operator.
        int peekKind = peek(1).kind;
        if (peekKind != 7 && peekKind != 8) {
            while (true) {
                token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    case 7: case 8: case 20: case 22: case 24:
                    case 25: case 26: case 35: case 36: case 37:
                    case 38: case 39: case 40: case 41: case 42:
                    case 43: case 44: case 45: case 47: {
                        int savedStringCount = reader.stringCount;
                        reader.stringCount = 0;
                        // Juxtaposed operands here go through parseReference rather than
                        // parsePostfix, which keeps kind 19 out of the argument ladder.
                        parseReference();
                        OperatorNode concatNode = new OperatorNode(0);
                        boolean commitNode = true;
                        stack.beginGroup(concatNode);
                        try {
                            stack.collapse(concatNode, 2);
                            commitNode = false;
                            concatNode.setId(15);
                            // Same flags rule as in parseUnaryOp: a saved count of 2 is stored as
                            // 1.
                            concatNode.setFlags(Math.max(0, savedStringCount - 1));
                        } finally {
                            if (commitNode) {
                                stack.collapse(concatNode, 2);
                            }
                        }
                        continue;
                    }
                    default:
                        ruleFailures[34] = tokenCounter;
                        return;
                }
            }
        }
    }

    /**
     * Array constant rule: kind 20, rows separated by kind 52, kind 21.
     */
    public final void parseArrayConstant() throws com.tf.calc.base.formula.FormulaParseException {
        // The row nodes are pushed between this node's beginGroup and closeGroup; a failed consume
        // anywhere inside unwinds the whole group.
        OperatorNode arrayNode = new OperatorNode(0);
        boolean commitNode = true;
        stack.beginGroup(arrayNode);
        try {
            consume(20);
            // The first row is required; parseArrayRow returns its element count, which is at
            // least 1.
            int columnCount = parseArrayRow();
            while (true) {
                int token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    case 52: {
                        // Kind 52 separates rows, and any number of further rows may follow.
                        consume(52);
                        if (columnCount != parseArrayRow()) {
                            // Rows of differing length are accepted
                        }
                        continue;
                    }
                    default: {
                        ruleFailures[35] = tokenCounter;
                        // Any kind other than 52 ends the rows, and the closing kind 21 must
                        // follow; otherwise consume throws and the catch unwinds the array group.
                        consume(21);
                        stack.closeGroup(arrayNode, true);
                        commitNode = false;
                        // The array and its rows both get id 32; only the array takes stringCount
                        // as flags.
                        arrayNode.setId(32);
                        arrayNode.setFlags(reader.stringCount);
                        reader.stringCount = 0;
                        return;
                    }
                }
            }
        } catch (Throwable throwable) {
            if (commitNode) {
                stack.unwindTo(arrayNode);
                commitNode = false;
            } else {
                stack.pop();
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof com.tf.calc.base.formula.FormulaParseException) {
                throw (com.tf.calc.base.formula.FormulaParseException) throwable;
            }
            throw (Error) throwable;
        } finally {
            if (commitNode) {
                stack.closeGroup(arrayNode, true);
            }
        }
    }

    /**
     * Array row rule: elements separated by kind 19.
     *
     * @return the number of elements in the row
     */
    public final int parseArrayRow() throws com.tf.calc.base.formula.FormulaParseException {
        OperatorNode rowNode = new OperatorNode(0);
        boolean commitNode = true;
        stack.beginGroup(rowNode);
        int elementCount = 0;
        try {
            // An element is required first, so an empty row or an empty constant fails in
            // parseArrayElement.
            parseArrayElement();
            elementCount++;
            while (true) {
                int token = lookahead == -1 ? fetchLookahead() : lookahead;
                switch (token) {
                    case 19: {
                        // Kind 19 separates elements within a row, the same kind that separates
                        // function arguments.
                        consume(19);
                        parseArrayElement();
                        elementCount++;
                        continue;
                    }
                    default:
                        ruleFailures[36] = tokenCounter;
                        // The row keeps no stringCount; the element count is returned to
                        // parseArrayConstant.
                        stack.closeGroup(rowNode, true);
                        commitNode = false;
                        rowNode.setId(32);
                        return elementCount;
                }
            }
        } catch (Throwable throwable) {
            if (commitNode) {
                stack.unwindTo(rowNode);
                commitNode = false;
            } else {
                stack.pop();
            }
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            }
            if (throwable instanceof com.tf.calc.base.formula.FormulaParseException) {
                throw (com.tf.calc.base.formula.FormulaParseException) throwable;
            }
            throw (Error) throwable;
        } finally {
            if (commitNode) {
                stack.closeGroup(rowNode, true);
            }
        }
    }

    /**
     * Array element rule: signed number, name, special constant or boolean.
     */
    public final void parseArrayElement() throws com.tf.calc.base.formula.FormulaParseException {
        // Elements are leaf values only: a signed or plain number, a kind-35 name, a special
        // constant or a boolean. Any other kind throws through consume(-1).
        int token = lookahead == -1 ? fetchLookahead() : lookahead;
        switch (token) {
            case 7:
            case 8:
            case 26:
                parseSignedNumber();
                break;
            case 35:
                parseNameToken();
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                parseUnion();
                break;
            case 43:
            case 44:
                parseBoolean();
                break;
            default: {
                ruleFailures[37] = tokenCounter;
                consume(-1);
                throw new com.tf.calc.base.formula.FormulaParseException();
            }
        }
    }

    /**
     * Signed number rule: optional sign (kind 7 or 8) and a number (kind 26).
     */
    public final void parseSignedNumber() throws com.tf.calc.base.formula.FormulaParseException {
        NumberNode numNode = new NumberNode(5);
        boolean commitNode = true;
        stack.beginGroup(numNode);
        com.tf.calc.base.formula.FormulaToken sign = null;
        try {
            // At most one sign is taken; a second sign makes the consume(26) below fail.
            int token = lookahead == -1 ? fetchLookahead() : lookahead;
            switch (token) {
                case 7:
                case 8: {
                    int signKind = lookahead == -1 ? fetchLookahead() : lookahead;
                    switch (signKind) {
                        case 7:
                            sign = consume(7);
                            break;
                        case 8:
                            sign = consume(8);
                            break;
                        default: {
                            ruleFailures[38] = tokenCounter;
                            consume(-1);
                            throw new com.tf.calc.base.formula.FormulaParseException();
                        }
                    }
                    break;
                }
                default:
                    ruleFailures[39] = tokenCounter;
                    break;
            }
            com.tf.calc.base.formula.FormulaToken numToken = consume(26);
            stack.closeGroup(numNode, true);
            commitNode = false;
            String numText = numToken.text;
            double numValue = 0.0;
            try {
                // Double.parseDouble reads the text with '.' as the decimal separator whatever the
                // locale; text it rejects leaves the value at 0.0.
                numValue = Double.parseDouble(numText);
            } catch (NumberFormatException ignored) {
            }
            // Kind 8 negates: tokens 8 and 26 with text 2.5 give -2.5, while kind 7 leaves the
            // value as read.
            if (sign != null && sign.kind == 8) {
                numValue = -numValue;
            }
            // The node gets id 31 but no flags, and stringCount is neither read nor reset here.
            numNode.setId(31);
            numNode.setValue(numValue);
        } finally {
            if (commitNode) {
                stack.closeGroup(numNode, true);
            }
        }
    }

    /**
     * Speculatively checks whether signs followed by a token of kind 25 come next.
     *
     * @param maxCount maximum number of tokens to scan
     * @return true if the scan succeeds
     */
    private final boolean hasBytesLookahead(int maxCount) {
        // The scan starts at currentToken with a budget of maxCount new tokens, and backtrackEnd
        // tracks the furthest token reached. For tokens 8, 7, 25 ahead, matchesComparisonOp skips
        // both signs, finds 25 and returns false, so the result is true. For 8 then 26 it returns
        // true, so the result is false.
        backtrackDepth = maxCount;
        backtrackEnd = backtrackToken = currentToken;
        boolean result = !matchesComparisonOp();
        // The scan start and budget are stored under label 0, so buildError can replay the scan
        // with recording on.
        storeChain(0, maxCount);
        return result;
    }

    /** Returns true if the next speculative token is not of kind 8. */
    private final boolean matchesMulOp() {
        // Returns the mismatch result of matchesToken(8), true when the next speculative token is
        // not kind 8; both later branches return false. The cursor moves one token either way.
        if (matchesToken(8)) {
            return true;
        }
        if (backtrackDepth == 0 && backtrackToken == backtrackEnd) {
            return false;
        }
        return false;
    }

    /** Returns true if the next speculative token is not of kind 7. */
    private final boolean matchesAddOp() {
        // Returns the mismatch result of matchesToken(7), true when the next speculative token is
        // not kind 7; both later branches return false. The cursor moves one token either way.
        if (matchesToken(7)) {
            return true;
        }
        if (backtrackDepth == 0 && backtrackToken == backtrackEnd) {
            return false;
        }
        return false;
    }

    /** Returns true if the next speculative token is neither of kind 7 nor 8. */
    private final boolean matchesConcatOp() {
        // Moves the cursor exactly one token. On a kind-7 token it stops after the first test;
        // otherwise it rewinds to savedBT and tests the same token for kind 8. The result is true
        // only for a token that is neither 7 nor 8.
        com.tf.calc.base.formula.FormulaToken savedBT = backtrackToken;
        if (matchesAddOp()) {
            backtrackToken = savedBT;
            if (matchesMulOp()) {
                return true;
            }
            if (backtrackDepth == 0 && backtrackToken == backtrackEnd) {
                return false;
            }
        } else if (backtrackDepth == 0 && backtrackToken == backtrackEnd) {
            return false;
        }
        return false;
    }

    /**
     * Skips signs speculatively and returns true if the token after them
     * is not of kind 25.
     */
    private final boolean matchesComparisonOp() {
        // Each pass takes one token: a sign is skipped and the loop repeats, and any other token
        // is re-tested for kind 25 after rewinding to it. A run of signs therefore ends at its
        // first non-sign token; the budget test ends the loop only after maxCount new tokens.
        do {
            com.tf.calc.base.formula.FormulaToken savedBT = backtrackToken;
            if (matchesConcatOp()) {
                backtrackToken = savedBT;
                if (matchesToken(25)) {
                    return true;
                }
                if (backtrackDepth == 0 && backtrackToken == backtrackEnd) {
                    return false;
                }
                return false;
            }
        } while (backtrackDepth != 0 || backtrackToken != backtrackEnd);
        return false;
    }


    // ---- Infrastructure methods ----

    /** Create a new FormulaContext with a char-based lexer. */
    public FormulaContext(com.tf.calc.base.formula.FormulaInput source) {
        // Builds a new lexer over the source. start must still be called before parseTop, since
        // only start sets formulaSource, which the rules read for positions.
        reader = new FormulaLexer(source);
        currentToken = new com.tf.calc.base.formula.FormulaToken();
        lookahead = -1;
        tokenCounter = 0;
        // -1 in every slot means no choice point has been visited, so buildError matches none
        // until a rule records tokenCounter.
        for (int i = 0; i < 40; ++i) ruleFailures[i] = -1;

        // One record chain per scan label; chainHeads has a single entry, for the scan started by
        // hasBytesLookahead.
        for (int i = 0; i < chainHeads.length; ++i) {
            chainHeads[i] = new ParseNode();
        }
    }

    /** Reset with a new lexer source, clearing all parse state. */
    public void reset(com.tf.calc.base.formula.FormulaInput source) {
        // Reuses the existing lexer with the new source; the error fields and partialFlag are left
        // as they are, and start clears them itself.
        reader.reset(source);
        currentToken = new com.tf.calc.base.formula.FormulaToken();
        lookahead = -1;
        // Drops any nodes left from an earlier parse.
        stack.clear();
        tokenCounter = 0;
        for (int i = 0; i < 40; ++i) ruleFailures[i] = -1;

        for (int i = 0; i < chainHeads.length; ++i) {
            chainHeads[i] = new ParseNode();
        }
    }

    /** Create a new FormulaContext with a FormulaLexer instance. */
    public FormulaContext(FormulaLexer lexer) {
        // The given lexer is used as it is; nothing here resets it.
        reader = lexer;
        currentToken = new com.tf.calc.base.formula.FormulaToken();
        lookahead = -1;
        tokenCounter = 0;
        for (int i = 0; i < 40; ++i) ruleFailures[i] = -1;

        for (int i = 0; i < chainHeads.length; ++i) {
            chainHeads[i] = new ParseNode();
        }
    }

    /** Reset with a new FormulaLexer instance, clearing all parse state. */
    public void reset(FormulaLexer lexer) {
        // Swaps in another lexer; the stack and counters are cleared as in reset(FormulaInput).
        reader = lexer;
        currentToken = new com.tf.calc.base.formula.FormulaToken();
        lookahead = -1;
        stack.clear();
        tokenCounter = 0;
        for (int i = 0; i < 40; ++i) ruleFailures[i] = -1;

        for (int i = 0; i < chainHeads.length; ++i) {
            chainHeads[i] = new ParseNode();
        }
    }

    /**
     * Consumes the next token if it has the expected kind.
     *
     * @param type the expected token kind
     * @return the consumed token
     * @throws com.tf.calc.base.formula.FormulaParseException on mismatch
     */
    private final com.tf.calc.base.formula.FormulaToken consume(int type) throws com.tf.calc.base.formula.FormulaParseException {
        // currentToken is the last consumed token, and the token to consume is its successor. The
        // successor is taken from the chain when a lookahead or a speculative scan already read
        // it; otherwise it comes from the lexer and is linked in.
        com.tf.calc.base.formula.FormulaToken savedToken = currentToken;

        if (currentToken.next != null) {
            currentToken = currentToken.next;
        } else {
            currentToken = currentToken.next = reader.getNextToken();
        }

        // The cached kind belonged to the token just taken, so it is dropped whether or not the
        // match succeeds.
        lookahead = -1; // invalidate cached lookahead
        if (currentToken.kind == type) {
            // tokenCounter counts successful consumes only; ruleFailures and the scan records
            // compare against it to tell which choice points and scans belong to the current
            // position.
            ++tokenCounter;
            // Periodically drop stale lookahead chain positions
            if (++cacheCounter > 100) {
                cacheCounter = 0;
                for (int i = 0; i < chainHeads.length; ++i) {
                    ParseNode node = chainHeads[i];
                    while (node != null) {
                        if (node.kind < tokenCounter) {
                            node.value = null;
                        }
                        node = node.next;
                    }
                }
            }
            return currentToken;
        }
        else {
            // On a mismatch the position returns to the last consumed token, but the token read
            // stays linked as its successor, so the next attempt gets it without the lexer.
            currentToken = savedToken;

            // buildError adds this kind to the expected list and resets it to -1, so consume(-1)
            // at a choice point adds no kind of its own.
            expectedToken = type;

            throw buildError();
        }
    }

    /**
     * Advances the speculative cursor by one token.
     * Returns true on mismatch.
     *
     * @param type expected token kind
     * @return true if the token does not have the expected kind
     */
    private final boolean matchesToken(int type) {
        // At the furthest token the cursor steps onto a new one, read from the lexer when the
        // chain ends, and uses one unit of budget. Inside already scanned tokens it just follows
        // the chain.
        if (backtrackToken == backtrackEnd) {
            --backtrackDepth;
            if (backtrackToken.next == null) {
                com.tf.calc.base.formula.FormulaToken saved = backtrackToken;
                com.tf.calc.base.formula.FormulaToken newToken = reader.getNextToken();
                saved.next = newToken;
                backtrackToken = newToken;
                backtrackEnd = newToken;
            } else {
                backtrackToken = backtrackEnd = backtrackToken.next;
            }
        } else {
            backtrackToken = backtrackToken.next;
        }

        // Only during recomputeExpected. chainIndex is the distance from currentToken to the
        // cursor, 1 for the token right after the last consumed one, and the tested kind is
        // recorded at that position.
        if (recording) {
            int chainIndex = 0;
            com.tf.calc.base.formula.FormulaToken node = currentToken;
            while (node != null && node != backtrackToken) {
                ++chainIndex;
                node = node.next;
            }
            if (node != null) {
                recordExpected(type, chainIndex);
            }
        }

        // True on mismatch, so callers read true as "not this kind".
        return backtrackToken.kind != type;
    }

    /**
     * Advance to the next token.
     *
     * @return the new current token
     */
    public final com.tf.calc.base.formula.FormulaToken advance() {
        // Takes the next token without a kind check and counts it, like a successful consume but
        // without the periodic cleanup.
        if (currentToken.next != null) {
            currentToken = currentToken.next;
        } else {
            currentToken = currentToken.next = reader.getNextToken();
        }
        lookahead = -1;
        ++tokenCounter;
        return currentToken;
    }

    /**
     * Peek ahead N tokens without advancing.
     *
     * @param offset number of tokens to look ahead (1 = next token)
     * @return the token at the given offset
     */
    public final com.tf.calc.base.formula.FormulaToken peek(int offset) {
        // useBacktrack chooses the start: the speculative cursor or the last consumed token.
        // Offset 1 is the next token after the start, and offset 0 returns the start itself.
        // Missing tokens are read from the lexer and linked in, so peeking never loses one.
        com.tf.calc.base.formula.FormulaToken token = useBacktrack ? backtrackToken : currentToken;

        for (int i = 0; i < offset; ++i) {
            if (token.next != null) {
                token = token.next;
            } else {
                token = token.next = reader.getNextToken();
            }
        }

        return token;
    }

    /**
     * Fetch the lookahead token kind.
     * Caches the result in the lookahead field.
     */
    private final int fetchLookahead() {
        // peekToken is assigned before the null test, so when the token has to be read from the
        // lexer peekToken stays null and only the chain and lookahead are updated.
        if ((peekToken = currentToken.next) == null) {
            return lookahead = (currentToken.next = reader.getNextToken()).kind;
        }
        return lookahead = peekToken.kind;
    }

    /**
     * Track expected token sequences for error message generation.
     */
    private void recordExpected(int expectedToken, int tokenIndex) {
        // Positions of 100 and above are ignored, which keeps every write inside the 100 slots of
        // expectedBuffer.
        if (tokenIndex >= 100) return;

        // A call for the position right after the current sequence extends it. Any other position
        // first saves the current sequence to expectedSets unless an equal array is already there,
        // then cuts the sequence to tokenIndex and puts the kind at its end. Example: (7, 1) then
        // (25, 2) build [7, 25]; a following (8, 1) saves [7, 25] and restarts as [8].
        if (tokenIndex == expectedCount + 1) {
            expectedBuffer[expectedCount++] = expectedToken;
        } else if (expectedCount != 0) {
            currentExpected = new int[expectedCount];
            for (int i = 0; i < expectedCount; ++i) {
                currentExpected[i] = expectedBuffer[i];
            }
            boolean found = false;
            Enumeration e = expectedSets.elements();
            while (e.hasMoreElements()) {
                int[] existing = (int[])e.nextElement();
                if (existing.length == currentExpected.length) {
                    found = true;
                    for (int j = 0; j < currentExpected.length; ++j) {
                        if (existing[j] != currentExpected[j]) {
                            found = false;
                            break;
                        }
                    }
                    if (found) break;
                }
            }
            if (!found) {
                expectedSets.addElement(currentExpected);
            }
            // tokenIndex 0, as buildError passes it, only saves the pending sequence and starts no
            // new one.
            if (tokenIndex != 0) {
                int[] buf = expectedBuffer;
                int idx = tokenIndex;
                expectedCount = idx;
                idx -= 1;
                buf[idx] = expectedToken;
            }
        }
    }

    /**
     * Build a FormulaParseException with the expected-token information
     * and the current token at the point of failure.
     */
    public final com.tf.calc.base.formula.FormulaParseException buildError() {
        // Reset expected set tracking
        expectedSets.removeAllElements();

        // One flag per token kind 0 to 52, so each expected kind is listed once, however many
        // sources name it.
        boolean[] tokenMask = new boolean[53];
        for (int i = 0; i < 53; i++) tokenMask[i] = false;

        // Include the specific expected token (from consume() calls)
        if (expectedToken >= 0) {
            tokenMask[expectedToken] = true;
            expectedToken = -1;
        }

        // Include the tokens of all choice points visited at the current token position
        for (int i = 0; i < 40; i++) {
            // A choice point counts only if it was last visited after the same number of consumed
            // tokens as now, that is at the failing position.
            if (ruleFailures[i] == tokenCounter) {
                for (int bit = 0; bit < 32; bit++) {
                    if ((firstSetLow[i] & (1 << bit)) != 0) {
                        tokenMask[bit] = true;
                    }
                    if ((firstSetHigh[i] & (1 << bit)) != 0) {
                        tokenMask[32 + bit] = true;
                    }
                }
            }
        }

        // Convert bitmask to expectedSets entries
        for (int i = 0; i < 53; i++) {
            // Each expected kind becomes its own one-element sequence.
            if (tokenMask[i]) {
                currentExpected = new int[1];
                currentExpected[0] = i;
                expectedSets.addElement(currentExpected);
            }
        }

        // Add the sequences from the speculative scans
        expectedCount = 0;
        // expectedCount starts at 0 so the replayed scans build fresh sequences; recordExpected(0,
        // 0) then saves the last one.
        recomputeExpected();
        recordExpected(0, 0);

        // Copy expected sets to array
        int[][] expectedArrays = new int[expectedSets.size()][];
        for (int i = 0; i < expectedSets.size(); ++i) {
            expectedArrays[i] = (int[])expectedSets.elementAt(i);
        }

        // The exception carries currentToken, the last consumed token, together with the expected
        // sequences and the token names.
        return new com.tf.calc.base.formula.FormulaParseException(currentToken, expectedArrays, com.tf.calc.base.formula.FormulaConstants.TOKEN_NAMES);
    }

    /** Does nothing. */
    public final void enableTracing() {
    }

    /** Does nothing. */
    public final void disableTracing() {
    }

    /**
     * Replays the stored speculative scans with recording enabled.
     */
    private final void recomputeExpected() {
        // While recording is on, matchesToken reports each tested kind to recordExpected as the
        // stored scans are replayed.
        recording = true;
        for (int i = 0; i < 1; ++i) {
            ParseNode node = chainHeads[i];
            do {
                // Only scans whose end lies past the current position are replayed. Each restarts
                // from its stored start token and budget and runs the same matchesComparisonOp
                // check.
                if (node.kind > tokenCounter) {
                    backtrackDepth = node.flags;
                    backtrackToken = backtrackEnd = node.value;
                    switch (i) {
                        case 0:
                            matchesComparisonOp();
                            break;
                        default:
                            break;
                    }
                }
                node = node.next;
            } while (node != null);
        }
        // Cleared afterwards so that ordinary speculative scans do not record.
        recording = false;
    }


    /** Start positions of speculative scans. */
    private final ParseNode[] chainHeads = new ParseNode[1];

    /** Whether matchesToken records expected tokens. */
    private boolean recording = false;
    /**
     * Counts successful consumes since the last cleanup of stale scan records in consume.
     */
    private int cacheCounter = 0;
    // ---- Error bitmask collection for buildError ----
    private Vector expectedSets = new Vector();
    private int[] currentExpected;  // per-call scratch, referenced by expectedSets
    private int expectedToken = -1;         // expected token ID from failed consume()
    /**
     * Sized to match the cutoff at position 100 in recordExpected.
     */
    private int[] expectedBuffer = new int[100];
    private int expectedCount;      // number of entries in expectedBuffer

    /**
     * Stores the start position of a speculative scan so it can be replayed
     * for error messages.
     */
    private final void storeChain(int label, int chainIndex) {
        // Walks the records of this label and reuses the first one whose end is not past the
        // current position; when all are still live, a new record is appended.
        ParseNode node;
        for (node = chainHeads[label]; node.kind > tokenCounter; node = node.next) {
            if (node.next == null) {
                node = node.next = new ParseNode();
                break;
            }
        }
        // End position: tokenCounter plus the number of tokens the scan read past its start. With
        // tokenCounter 5, chainIndex Integer.MAX_VALUE and 3 new tokens read, backtrackDepth is
        // Integer.MAX_VALUE - 3 and the result is 8. The sum overflows first, but int arithmetic
        // wraps back on the subtraction.
        node.kind = tokenCounter + chainIndex - backtrackDepth;
        // Stores the scan's start token; flags keeps the budget so the replay runs with the same
        // limit.
        node.value = currentToken;
        node.flags = chainIndex;
    }
}
