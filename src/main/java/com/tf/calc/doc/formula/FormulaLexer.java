/*
 * Turns formula text read from a FormulaInput into FormulaToken objects, one per getNextToken
 * call. Lexical state 0 runs runDfa, and state 1, entered after an opening '"', runs runStringDfa.
 * Both keep a set of automaton states for each character and record the longest match, with ties
 * going to the lower kind number. getNextToken backs the input up to the end of that match and
 * uses three kind masks to decide whether the match is returned as a token, skipped, or kept as a
 * string piece. finishToken, finishStringPart and appendChar build images in tokenBuffer, and
 * lexStateAfterMatch switches the lexical state.
 */
package com.tf.calc.doc.formula;

import java.io.IOException;
import java.io.PrintStream;

import com.tf.calc.base.formula.FormulaInput;
import com.tf.calc.base.formula.FormulaConstants;
import com.tf.calc.base.formula.TokenMgrError;
import com.tf.calc.base.formula.FormulaToken;

/**
 * Splits formula text from a FormulaInput into tokens. Lexical state 0 (DEFAULT) and state 1
 * (WithinString) each have their own automaton. Most operators are accepted in ASCII and in
 * fullwidth form and give the same kind. The image keeps the form read unless finishToken rewrites
 * it.
 */
public class FormulaLexer implements FormulaConstants {

    /**
     * Incremented by appendChar once for each kind 1 match, which is the single space that
     * scanFirstState recognises.
     */
    int stringCount;

    public PrintStream out = System.out;

    public void setOutput(PrintStream out) {
        this.out = out;
    }

    private final int lookupState(int stateIndex, long charSet) {
        switch (stateIndex) {
        }
        return -1;
    }

    private final int scanFrom(int state, long code) {
        return runDfa(lookupState(state, code), state + 1);
    }

    /**
     * Records a match that ends at index line (0-based within the token) and returns line + 1, the
     * number of characters read. getNextToken compares that count with matchLength + 1 to decide
     * how much to back up. Example: recordMatch(0, 52) for ';' returns 1, so matchLength + 1
     * equals matchedPos and nothing is backed up.
     */
    private final int recordMatch(int line, int kind) {
        this.matchedKind = kind;
        this.matchLength = line;
        return line + 1;
    }

    private final int scanAfterAdvance(int line, int kind, int fromState) {
        matchedKind = kind;
        matchLength = line;
        try { curChar = charStream.readChar(); }
        catch (IOException e) { return line + 1; }
        return runDfa(fromState, line + 1);
    }

    /**
     * Decides some one-character tokens without entering the automaton: space (kind 1), ';' (52),
     * CR (4), '@' (50) and the character 65312 (51). Each of them ends the match after its first
     * character, so none can start a longer token. Every other character starts runDfa from state
     * 0 at index 0. curChar must already hold the first character, which getNextToken arranges
     * through beginToken.
     */
    private final int scanFirstState() {
        switch (curChar) {
            case ' ':
                return recordMatch(0, 1);
            case ';':
                return recordMatch(0, 52);
            case 13:
                return recordMatch(0, 4);
            case 65312:
                return recordMatch(0, 51);
            case 64:
                return recordMatch(0, 50);
            default:
                return runDfa(0, 0);
        }
    }

    /**
     * Queues state for the next character unless it was already queued during this character.
     * stateSeen holds the generation in which each state was last added, and runDfa bumps
     * generation once per character, so old marks go stale without clearing the array.
     */
    private final void addState(int state) {
        if (stateSeen[state] != generation) {
            stateStack[stackTop++] = state;
            stateSeen[state] = generation;
        }
    }

    /**
     * Pushes nextStatesTable[start] through nextStatesTable[end], both ends included, with no
     * stateSeen check. The do-while compares before it increments, so addStateRange(13, 19) pushes
     * seven entries: 65, 70, 76, 82, 86, 91 and 95. end must not be below start, or the loop would
     * walk past the range it was meant to cover.
     */
    private final void addStateRange(int start, int end) {
        do {
            stateStack[stackTop++] = nextStatesTable[start];
        } while (start++ != end);
    }

    /**
     * Adds two states through addState, so each is deduplicated on its own. Self-loops such as
     * state 15 use it to stay in place and also offer the following state.
     */
    private final void addStatePair(int s0, int s1) {
        addState(s0);
        addState(s1);
    }

    /**
     * Same inclusive walk as addStateRange, but every entry goes through addState, so a state
     * already queued for this character is not pushed twice. For example, addStatesFromTable(0, 3)
     * queues 18, 19, 21 and 25, the follow-ups of a first kind 26 character.
     */
    private final void addStatesFromTable(int start, int end) {
        do {
            addState(nextStatesTable[start]);
        } while (start++ != end);
    }

    private final void addTablePair(int i) {
        addState(nextStatesTable[i]);
        addState(nextStatesTable[i + 1]);
    }

    // Runs the automaton of the DEFAULT state; the two halves of stateStack hold the current and next state sets.
    private final int runDfa(int startState, int line) {
        // stateStack[state .. pos) holds the states live for curChar, popped from pos down to
        // state. States for the next character are pushed from stackTop into the other half, 98
        // slots away. line is the index of curChar within the token.
        int state = 0;
        // The first batch of next states goes to the upper half, because the start state sits in
        // slot 0 of the lower half.
        stackTop = 98;
        int pos = 1;
        stateStack[0] = startState;
        // Lowest kind accepted by any live state on this character. Every accepting branch only
        // ever lowers it, so when several rules end at the same length the lower kind number wins.
        // Integer.MAX_VALUE means nothing has been accepted yet.
        int bestCandidate = Integer.MAX_VALUE;
        int savePos = 0;
        while (true) {
            // A new generation per character makes every stateSeen mark from the previous
            // character stale. When the counter would reach Integer.MAX_VALUE, clearStates
            // restarts it and rewrites the marks so that none can equal a generation still to
            // come.
            if (++generation == Integer.MAX_VALUE) {
                clearStates();
            }
            // Characters are split three ways because each branch tests a 64-bit mask. Codes 0 to
            // 63 use their own bit, codes 64 to 127 use the bit of curChar & 63, and anything
            // higher goes through the row-table lookups of the is... methods.
            if (curChar < '@') {
                // Bit curChar of a 64-bit set; a state accepts the character if its mask shares
                // this bit.
                long charBit = 1L << curChar;
                do {
                    // Each popped state checks curChar, may lower bestCandidate to the kind it
                    // completes, and pushes its successors for the next character. A state with no
                    // case here has no move on characters below 64.
                    switch (stateStack[--pos]) {
                        case 0:
                            // State 0 is the start of every token. The first mask class completes
                            // kind 26 at once and queues 18, 19, 21 and 25, which continue the
                            // same kind. The else-if chain tests these classes before the
                            // single-character operators.
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                if (bestCandidate > 26) {
                                    bestCandidate = 26;
                                }
                                addStatesFromTable(0, 3);
                            } else if ((0x401000000000L & charBit) != 0L) {
                                if (bestCandidate > 47) {
                                    bestCandidate = 47;
                                }
                                addStatesFromTable(4, 12);
                            } else if (curChar == '#') {
                                addStateRange(13, 19);
                            } else if (curChar == '>') {
                                if (bestCandidate > 14) {
                                    bestCandidate = 14;
                                }
                                stateStack[stackTop++] = 52;
                            } else if (curChar == '<') {
                                if (bestCandidate > 13) {
                                    bestCandidate = 13;
                                }
                                addStateRange(20, 21);
                            } else if (curChar == '"') {
                                if (bestCandidate > 32) {
                                    bestCandidate = 32;
                                }
                            } else if (curChar == '\'') {
                                addState(15);
                            } else if (curChar == ')') {
                                if (bestCandidate > 23) {
                                    bestCandidate = 23;
                                }
                            } else if (curChar == '(') {
                                if (bestCandidate > 22) {
                                    bestCandidate = 22;
                                }
                            } else if (curChar == ',') {
                                if (bestCandidate > 19) {
                                    bestCandidate = 19;
                                }
                            } else if (curChar == ':') {
                                if (bestCandidate > 18) {
                                    bestCandidate = 18;
                                }
                            } else if (curChar == '&') {
                                if (bestCandidate > 17) {
                                    bestCandidate = 17;
                                }
                            } else if (curChar == '=') {
                                if (bestCandidate > 11) {
                                    bestCandidate = 11;
                                }
                            } else if (curChar == '%') {
                                if (bestCandidate > 9) {
                                    bestCandidate = 9;
                                }
                            } else if (curChar == '-') {
                                if (bestCandidate > 8) {
                                    bestCandidate = 8;
                                }
                            } else if (curChar == '+') {
                                if (bestCandidate > 7) {
                                    bestCandidate = 7;
                                }
                            } else if (curChar == '/') {
                                if (bestCandidate > 6) {
                                    bestCandidate = 6;
                                }
                            } else if (curChar == '*' && bestCandidate > 5) {
                                bestCandidate = 5;
                            }
                            // Checked outside the else-if chain so that a leading '.' starts state
                            // 27, the digits after a decimal point. A '.' on its own accepts
                            // nothing.
                            if (curChar == '.') {
                                addState(27);
                            }
                            break;
                        case 1:
                            if (curChar == '/' && bestCandidate > 6) {
                                bestCandidate = 6;
                            }
                            break;
                        case 2:
                            if (curChar == '+' && bestCandidate > 7) {
                                bestCandidate = 7;
                            }
                            break;
                        case 3:
                            if (curChar == '-' && bestCandidate > 8) {
                                bestCandidate = 8;
                            }
                            break;
                        case 4:
                            if (curChar == '%' && bestCandidate > 9) {
                                bestCandidate = 9;
                            }
                            break;
                        case 6:
                            if (curChar == '=' && bestCandidate > 11) {
                                bestCandidate = 11;
                            }
                            break;
                        case 7:
                            if (curChar == '&' && bestCandidate > 17) {
                                bestCandidate = 17;
                            }
                            break;
                        case 8:
                            if (curChar == ':' && bestCandidate > 18) {
                                bestCandidate = 18;
                            }
                            break;
                        case 9:
                            if (curChar == ',' && bestCandidate > 19) {
                                bestCandidate = 19;
                            }
                            break;
                        case 12:
                            if (curChar == '(' && bestCandidate > 22) {
                                bestCandidate = 22;
                            }
                            break;
                        case 13:
                            if (curChar == ')' && bestCandidate > 23) {
                                bestCandidate = 23;
                            }
                            break;
                        case 14:
                            if (curChar == '\'') {
                                addState(15);
                            }
                            break;
                        case 15:
                            // Inside a quoted name, every character except the apostrophe stays in
                            // 15 and also offers 16, which needs the closing apostrophe. So at
                            // least one character must stand between the quotes.
                            if ((~0x8000000000L & charBit) != 0L) {
                                addStatePair(15, 16);
                            }
                            break;
                        case 16:
                            // The closing apostrophe moves to 17, which waits for '!'.
                            if (curChar == '\'') {
                                addState(17);
                            }
                            break;
                        case 17:
                            // State 17 is shared by the quoted form and by plain sheet names
                            // reached through states 58 and 61. '!' completes kind 25, and
                            // finishToken later stores that kind's image without the '!'.
                            if (curChar == '!' && bestCandidate > 25) {
                                bestCandidate = 25;
                            }
                            // A quote written twice inside a quoted name ('It''s'!) goes on with
                            // the name.
                            if (curChar == '\'') {
                                addStatePair(15, 16);
                            }
                            break;
                        case 18:
                            // Repeats the start-of-number move. Another character of the same
                            // class keeps kind 26 and requeues 18, 19, 21 and 25, so a run of such
                            // characters stays one token. Example: for '12+', kind 26 is recorded
                            // at indexes 0 and 1, and the '+' finds no state.
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(0, 3);
                            break;
                        case 19:
                            // A '.' after the integer part keeps kind 26 accepted, so '12.' is a
                            // whole token. It also queues 20, 21 and 25 (table entries 22 to 24)
                            // for the fraction and the exponent.
                            if (curChar != '.') {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(22, 24);
                            break;
                        case 20:
                            // Fraction characters loop through table entries 22 to 24, which keeps
                            // 21 and 25 live so an exponent may still follow.
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(22, 24);
                            break;
                        case 21:
                            // Starts the '**' exponent form without accepting anything. In '12*3',
                            // state 22 then sees '3' and dies, so the scan backs up to '12', and
                            // '*' lexes next as kind 5.
                            if (curChar == '*') {
                                stateStack[stackTop++] = 22;
                            }
                            break;
                        case 22:
                            // The second '*' queues 23 for an optional sign and 24 for the
                            // exponent digits. Nothing is accepted until a digit follows, so '1**'
                            // backs up to '1'.
                            if (curChar == '*') {
                                addStatePair(23, 24);
                            }
                            break;
                        case 23:
                            // A character of the sign class (isFullwidthSign in the high branch)
                            // moves to 24. Because 24 is also queued directly, the sign is
                            // optional.
                            if ((0x280000000000L & charBit) != 0L) {
                                addState(24);
                            }
                            break;
                        case 24:
                            // Exponent characters complete kind 26 and loop on 24. No '.' or
                            // second exponent can follow from here.
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addState(24);
                            break;
                        case 26:
                            if (curChar == '.') {
                                addState(27);
                            }
                            break;
                        case 27:
                            // After a leading decimal point, each character of the class completes
                            // kind 26 and queues 27, 21 and 25 (table entries 25 to 27). So '.5'
                            // is kind 26 and may still take an exponent.
                            if ((0x3ff000000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(25, 27);
                            break;
                        case 28:
                            if (curChar == '"' && bestCandidate > 32) {
                                bestCandidate = 32;
                            }
                            break;
                        case 40:
                            // Inside R[...] an optional '-' leads to the offset characters of
                            // state 41; table entries 45 and 46 queue 40 and 41 together.
                            if (curChar == '-') {
                                addState(41);
                            }
                            break;
                        case 41:
                            // Offset characters loop in 41 and offer 42, which waits for the ']'
                            // that leads on to 43.
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                addStatePair(41, 42);
                            }
                            break;
                        case 43:
                            // the row number of R2C[-1] before its 'C'
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                addState(43);
                            }
                            break;
                        case 44:
                            // the column number of R[-1]C2 after its 'C'
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                if (bestCandidate > 45) {
                                    bestCandidate = 45;
                                }
                                addState(44);
                            }
                            break;
                        case 45:
                            // The same optional '-' for a bracketed column offset after 'C'.
                            if (curChar == '-') {
                                addState(46);
                            }
                            break;
                        case 46:
                            // Column offset characters loop in 46 and offer 47, which completes
                            // kind 45 on ']'.
                            if ((0x3ff000000000000L & charBit) != 0L) {
                                addStatePair(46, 47);
                            }
                            break;
                        case 48:
                            if (curChar != '<') {
                                break;
                            }
                            if (bestCandidate > 13) {
                                bestCandidate = 13;
                            }
                            addStateRange(20, 21);
                            break;
                        case 49:
                            // '<' followed by '>' completes kind 12. It is one character longer
                            // than the kind 13 recorded for the '<', so it replaces it.
                            if (curChar == '>' && bestCandidate > 12) {
                                bestCandidate = 12;
                            }
                            break;
                        case 50:
                            // '<' followed by '=' completes kind 15.
                            if (curChar == '=' && bestCandidate > 15) {
                                bestCandidate = 15;
                            }
                            break;
                        case 51:
                            if (curChar != '>') {
                                break;
                            }
                            if (bestCandidate > 14) {
                                bestCandidate = 14;
                            }
                            stateStack[stackTop++] = 52;
                            break;
                        case 52:
                            // '>' followed by '=' completes kind 16.
                            if (curChar == '=' && bestCandidate > 16) {
                                bestCandidate = 16;
                            }
                            break;
                        case 53:
                            if ((0x401000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatesFromTable(4, 12);
                            break;
                        case 54:
                            // A further name-start character from 54 queues 54, 55 and 56 again
                            // (table entries 28 to 30), which keeps the route to kind 24 open.
                            if ((0x401000000000L & charBit) != 0L) {
                                addStatesFromTable(28, 30);
                            }
                            break;
                        case 55:
                            // Name characters keep 55 and offer 56, so a name followed at once by
                            // '(' can become kind 24.
                            if ((0x3ff401000000000L & charBit) != 0L) {
                                addStatePair(55, 56);
                            }
                            break;
                        case 56:
                            // '(' completes kind 24. Being one character longer than the kind 47
                            // name before it, it wins, and finishToken later drops the '(' from
                            // the image.
                            if (curChar == '(' && bestCandidate > 24) {
                                bestCandidate = 24;
                            }
                            break;
                        case 57:
                            if ((0x401000000000L & charBit) != 0L) {
                                addStatesFromTable(31, 34);
                            }
                            break;
                        case 58:
                            if ((0x3ff401000000000L & charBit) != 0L) {
                                addStatesFromTable(35, 37);
                            }
                            break;
                        case 59:
                            // States 57 to 61 read references that end in '!'. Name characters
                            // lead to 17 either directly or through ':' here and a second name in
                            // 60 and 61. Example: 'A:B!' goes 0, 59, 60, 17 and completes kind 25
                            // on the '!'.
                            if (curChar == ':') {
                                addState(60);
                            }
                            break;
                        case 60:
                            if ((0x401000000000L & charBit) != 0L) {
                                addStatesFromTable(38, 40);
                            }
                            break;
                        case 61:
                            // Second-name characters loop in 61 and keep 17 on offer for the
                            // closing '!'.
                            if ((0x3ff401000000000L & charBit) != 0L) {
                                addStatePair(61, 17);
                            }
                            break;
                        case 62:
                            // States 62 and 63 carry a plain name. Every further accepted
                            // character re-records kind 47, so the name grows as long as the class
                            // allows.
                            if ((0x401000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatePair(62, 63);
                            break;
                        case 63:
                            if ((0x3ff401000000000L & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addState(63);
                            break;
                        case 64:
                            if (curChar == '#') {
                                addStateRange(13, 19);
                            }
                            break;
                        case 69:
                            // The '#' chains end here and in the cases below. '!' or '?' completes
                            // kinds 36 to 41, and state 97 in the next branch completes 42. A
                            // chain that breaks off before its last step leaves no match from the
                            // '#'.
                            if (curChar == '!' && bestCandidate > 36) {
                                bestCandidate = 36;
                            }
                            break;
                        case 73:
                            if (curChar == '/') {
                                stateStack[stackTop++] = 74;
                            }
                            break;
                        case 74:
                            if (curChar == '0') {
                                stateStack[stackTop++] = 75;
                            }
                            break;
                        case 75:
                            if (curChar == '!' && bestCandidate > 37) {
                                bestCandidate = 37;
                            }
                            break;
                        case 81:
                            if (curChar == '!' && bestCandidate > 38) {
                                bestCandidate = 38;
                            }
                            break;
                        case 85:
                            if (curChar == '!' && bestCandidate > 39) {
                                bestCandidate = 39;
                            }
                            break;
                        case 90:
                            if (curChar == '?' && bestCandidate > 40) {
                                bestCandidate = 40;
                            }
                            break;
                        case 94:
                            if (curChar == '!' && bestCandidate > 41) {
                                bestCandidate = 41;
                            }
                            break;
                        case 96:
                            if (curChar == '/') {
                                stateStack[stackTop++] = 97;
                            }
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            } else if (curChar < 128) {
                // In this branch only the low six bits choose the mask bit, so every mask here is
                // read as characters 64 plus the bit number.
                long charBit = 1L << (curChar & 077);
                do {
                    switch (stateStack[--pos]) {
                        case 0:
                            // A name-start character gives kind 47 and the same successors as in
                            // the first branch. The else-if chain handles '}', '{' and '^' only
                            // when the character is not in that class.
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                if (bestCandidate > 47) {
                                    bestCandidate = 47;
                                }
                                addStatesFromTable(4, 12);
                            } else if (curChar == '}') {
                                if (bestCandidate > 21) {
                                    bestCandidate = 21;
                                }
                            } else if (curChar == '{') {
                                if (bestCandidate > 20) {
                                    bestCandidate = 20;
                                }
                            } else if (curChar == '^' && bestCandidate > 10) {
                                bestCandidate = 10;
                            }
                            // These two masks push the heads 34 and 30 of the chains that end in
                            // kinds 44 and 43, skipping 33 and 29. If the character is also a name
                            // start, the kind 47 path above runs as well. Longest match, with ties
                            // to the lower kind, then decides: the word beats a kind 47 name of
                            // equal length, one more name character makes kind 47 longer, and a
                            // following '(' gives kind 24.
                            if ((0x4000000040L & charBit) != 0L) {
                                stateStack[stackTop++] = 34;
                                break;
                            }
                            if ((0x10000000100000L & charBit) != 0L) {
                                stateStack[stackTop++] = 30;
                                break;
                            }
                            // 'R' starts both row routes: 39 for a bracketed offset and 43 for a
                            // plain row number. Kind 45 completes only once 'C' is read, so 'R'
                            // alone stays a kind 47 name.
                            if (curChar == 'R') {
                                addStatePair(39, 43);
                            }
                            break;
                        case 5:
                            if (curChar == '^' && bestCandidate > 10) {
                                bestCandidate = 10;
                            }
                            break;
                        case 10:
                            if (curChar == '{' && bestCandidate > 20) {
                                bestCandidate = 20;
                            }
                            break;
                        case 11:
                            if (curChar == '}' && bestCandidate > 21) {
                                bestCandidate = 21;
                            }
                            break;
                        case 15:
                            // Inside a quoted name, every character from 64 to 127 continues it;
                            // table entries 41 and 42 are states 15 and 16.
                            addStateRange(41, 42);
                            break;
                        case 25:
                            // The exponent letter after a number, in either case since the two
                            // mask bits are 32 apart, queues 23 and 24 for an optional sign and
                            // digits. Like '**', it completes nothing by itself, so '2E' backs up
                            // to '2'.
                            if ((0x2000000020L & charBit) != 0L) {
                                addStateRange(43, 44);
                            }
                            break;
                        case 29:
                            if ((0x10000000100000L & charBit) != 0L) {
                                stateStack[stackTop++] = 30;
                            }
                            break;
                        case 30:
                            if ((0x4000000040000L & charBit) != 0L) {
                                stateStack[stackTop++] = 31;
                            }
                            break;
                        case 31:
                            if ((0x20000000200000L & charBit) != 0L) {
                                stateStack[stackTop++] = 32;
                            }
                            break;
                        case 32:
                            // Last letter of the four-character chain 30 to 32, which completes
                            // kind 43. Each mask in the chain accepts its letter in both cases.
                            if ((0x2000000020L & charBit) != 0L && bestCandidate > 43) {
                                bestCandidate = 43;
                            }
                            break;
                        case 33:
                            if ((0x4000000040L & charBit) != 0L) {
                                stateStack[stackTop++] = 34;
                            }
                            break;
                        case 34:
                            if ((0x200000002L & charBit) != 0L) {
                                stateStack[stackTop++] = 35;
                            }
                            break;
                        case 35:
                            if ((0x100000001000L & charBit) != 0L) {
                                stateStack[stackTop++] = 36;
                            }
                            break;
                        case 36:
                            if ((0x8000000080000L & charBit) != 0L) {
                                stateStack[stackTop++] = 37;
                            }
                            break;
                        case 37:
                            // Last letter of the chain 34 to 37, which completes kind 44.
                            if ((0x2000000020L & charBit) != 0L && bestCandidate > 44) {
                                bestCandidate = 44;
                            }
                            break;
                        case 38:
                            if (curChar == 'R') {
                                addStatePair(39, 43);
                            }
                            break;
                        case 39:
                            // '[' opens a relative row offset, queueing 40 for the optional '-'
                            // and 41 for its characters.
                            if (curChar == '[') {
                                addStateRange(45, 46);
                            }
                            break;
                        case 42:
                            // ']' closes the row offset and hands over to 43, which then needs
                            // 'C'.
                            if (curChar == ']') {
                                addState(43);
                            }
                            break;
                        case 43:
                            // 'C' completes kind 45 straight away, so R1C and R[1]C are whole
                            // references. State 44 may then extend the match with a column number
                            // or a bracketed offset.
                            if (curChar != 'C') {
                                break;
                            }
                            if (bestCandidate > 45) {
                                bestCandidate = 45;
                            }
                            stateStack[stackTop++] = 44;
                            break;
                        case 44:
                            // '[' after 'C' queues 45 and 46 (table entries 47 and 48) for a
                            // bracketed column offset.
                            if (curChar == '[') {
                                addStateRange(47, 48);
                            }
                            break;
                        case 47:
                            // ']' ends the column offset and completes kind 45 again at the longer
                            // length.
                            if (curChar == ']' && bestCandidate > 45) {
                                bestCandidate = 45;
                            }
                            break;
                        case 53:
                            if ((0x7fffffeaffffffeL & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatesFromTable(4, 12);
                            break;
                        case 54:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatesFromTable(28, 30);
                            }
                            break;
                        case 55:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatePair(55, 56);
                            }
                            break;
                        case 57:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatesFromTable(31, 34);
                            }
                            break;
                        case 58:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatesFromTable(35, 37);
                            }
                            break;
                        case 60:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatesFromTable(38, 40);
                            }
                            break;
                        case 61:
                            if ((0x7fffffeaffffffeL & charBit) != 0L) {
                                addStatePair(61, 17);
                            }
                            break;
                        case 62:
                            if ((0x7fffffeaffffffeL & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatePair(62, 63);
                            break;
                        case 63:
                            if ((0x7fffffeaffffffeL & charBit) == 0L) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addState(63);
                            break;
                        case 65:
                            // The letters of the '#' chains are also matched in either case. Each
                            // mask sets two bits 32 apart, which are the upper-case and lower-case
                            // codes of the same letter.
                            if ((0x400000004000L & charBit) != 0L) {
                                stateStack[stackTop++] = 66;
                            }
                            break;
                        case 66:
                            if ((0x20000000200000L & charBit) != 0L) {
                                stateStack[stackTop++] = 67;
                            }
                            break;
                        case 67:
                            if ((0x100000001000L & charBit) != 0L) {
                                stateStack[stackTop++] = 68;
                            }
                            break;
                        case 68:
                            if ((0x100000001000L & charBit) != 0L) {
                                stateStack[stackTop++] = 69;
                            }
                            break;
                        case 70:
                            if ((0x1000000010L & charBit) != 0L) {
                                stateStack[stackTop++] = 71;
                            }
                            break;
                        case 71:
                            if ((0x20000000200L & charBit) != 0L) {
                                stateStack[stackTop++] = 72;
                            }
                            break;
                        case 72:
                            if ((0x40000000400000L & charBit) != 0L) {
                                stateStack[stackTop++] = 73;
                            }
                            break;
                        case 76:
                            if ((0x40000000400000L & charBit) != 0L) {
                                stateStack[stackTop++] = 77;
                            }
                            break;
                        case 77:
                            if ((0x200000002L & charBit) != 0L) {
                                stateStack[stackTop++] = 78;
                            }
                            break;
                        case 78:
                            if ((0x100000001000L & charBit) != 0L) {
                                stateStack[stackTop++] = 79;
                            }
                            break;
                        case 79:
                            if ((0x20000000200000L & charBit) != 0L) {
                                stateStack[stackTop++] = 80;
                            }
                            break;
                        case 80:
                            if ((0x2000000020L & charBit) != 0L) {
                                stateStack[stackTop++] = 81;
                            }
                            break;
                        case 82:
                            if ((0x4000000040000L & charBit) != 0L) {
                                stateStack[stackTop++] = 83;
                            }
                            break;
                        case 83:
                            if ((0x2000000020L & charBit) != 0L) {
                                stateStack[stackTop++] = 84;
                            }
                            break;
                        case 84:
                            if ((0x4000000040L & charBit) != 0L) {
                                stateStack[stackTop++] = 85;
                            }
                            break;
                        case 86:
                            if ((0x400000004000L & charBit) != 0L) {
                                stateStack[stackTop++] = 87;
                            }
                            break;
                        case 87:
                            if ((0x200000002L & charBit) != 0L) {
                                stateStack[stackTop++] = 88;
                            }
                            break;
                        case 88:
                            if ((0x200000002000L & charBit) != 0L) {
                                stateStack[stackTop++] = 89;
                            }
                            break;
                        case 89:
                            if ((0x2000000020L & charBit) != 0L) {
                                stateStack[stackTop++] = 90;
                            }
                            break;
                        case 91:
                            if ((0x400000004000L & charBit) != 0L) {
                                stateStack[stackTop++] = 92;
                            }
                            break;
                        case 92:
                            if ((0x20000000200000L & charBit) != 0L) {
                                stateStack[stackTop++] = 93;
                            }
                            break;
                        case 93:
                            if ((0x200000002000L & charBit) != 0L) {
                                stateStack[stackTop++] = 94;
                            }
                            break;
                        case 95:
                            if ((0x400000004000L & charBit) != 0L) {
                                stateStack[stackTop++] = 96;
                            }
                            break;
                        case 97:
                            // Last step of the chain that starts at 95; completes kind 42.
                            if ((0x200000002L & charBit) != 0L && bestCandidate > 42) {
                                bestCandidate = 42;
                            }
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            } else {
                // For characters from 128 up, hiByte selects a row of 256 characters. hiIndex and
                // hiBit locate that row's bit among the 256 rows, and loIndex and loBit locate the
                // character's bit in the four 64-bit words of a row table. Example: 0x4E00 gives
                // hiByte 78, hiIndex 1, hiBit 1L << 14, loIndex 0 and loBit 1L.
                int hiByte = curChar >> 8;
                int hiIndex = hiByte >> 6;
                long hiBit = 1L << (hiByte & 077);
                int loIndex = (curChar & 0xff) >> 6;
                long loBit = 1L << (curChar & 077);
                do {
                    switch (stateStack[--pos]) {
                        case 0:
                            // State 0 repeats the start-of-token moves for fullwidth characters,
                            // giving each the same kind and successors as the matching ASCII rule.
                            // Unlike the ASCII else-if chain, these are independent ifs, so every
                            // test that matches is applied.
                            if (isFullwidthAsterisk(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 5) {
                                bestCandidate = 5;
                            }
                            if (isFullwidthSlash(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 6) {
                                bestCandidate = 6;
                            }
                            if (isFullwidthPlus(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 7) {
                                bestCandidate = 7;
                            }
                            if (isFullwidthMinus(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 8) {
                                bestCandidate = 8;
                            }
                            if (isFullwidthPercent(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 9) {
                                bestCandidate = 9;
                            }
                            if (isFullwidthCaret(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 10) {
                                bestCandidate = 10;
                            }
                            if (isFullwidthEquals(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 11) {
                                bestCandidate = 11;
                            }
                            if (isFullwidthAmpersand(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 17) {
                                bestCandidate = 17;
                            }
                            if (isFullwidthColon(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 18) {
                                bestCandidate = 18;
                            }
                            if (isFullwidthComma(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 19) {
                                bestCandidate = 19;
                            }
                            if (isFullwidthLeftBrace(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 20) {
                                bestCandidate = 20;
                            }
                            if (isFullwidthRightBrace(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 21) {
                                bestCandidate = 21;
                            }
                            if (isFullwidthLeftParen(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 22) {
                                bestCandidate = 22;
                            }
                            if (isFullwidthRightParen(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 23) {
                                bestCandidate = 23;
                            }
                            if (isFullwidthApostrophe(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(15);
                            }
                            if (isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                if (bestCandidate > 26) {
                                    bestCandidate = 26;
                                }
                                addStatesFromTable(0, 3);
                            }
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 32) {
                                bestCandidate = 32;
                            }
                            if (isFullwidthLetterT(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 30;
                            }
                            if (isFullwidthLetterF(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 34;
                            }
                            if (isFullwidthLessThan(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                if (bestCandidate > 13) {
                                    bestCandidate = 13;
                                }
                                addStateRange(20, 21);
                            }
                            if (isFullwidthGreaterThan(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                if (bestCandidate > 14) {
                                    bestCandidate = 14;
                                }
                                stateStack[stackTop++] = 52;
                            }
                            // The name-start class also covers rows outside 0xFF (see
                            // isIdentifierStart), so characters from those rows begin kind 47
                            // names as well.
                            if (isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                if (bestCandidate > 47) {
                                    bestCandidate = 47;
                                }
                                addStatesFromTable(4, 12);
                            }
                            if (isFullwidthHash(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStateRange(13, 19);
                            }
                            break;
                        case 1:
                            if (isFullwidthSlash(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 6) {
                                bestCandidate = 6;
                            }
                            break;
                        case 2:
                            if (isFullwidthPlus(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 7) {
                                bestCandidate = 7;
                            }
                            break;
                        case 3:
                            if (isFullwidthMinus(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 8) {
                                bestCandidate = 8;
                            }
                            break;
                        case 4:
                            if (isFullwidthPercent(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 9) {
                                bestCandidate = 9;
                            }
                            break;
                        case 5:
                            if (isFullwidthCaret(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 10) {
                                bestCandidate = 10;
                            }
                            break;
                        case 6:
                            if (isFullwidthEquals(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 11) {
                                bestCandidate = 11;
                            }
                            break;
                        case 7:
                            if (isFullwidthAmpersand(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 17) {
                                bestCandidate = 17;
                            }
                            break;
                        case 8:
                            if (isFullwidthColon(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 18) {
                                bestCandidate = 18;
                            }
                            break;
                        case 9:
                            if (isFullwidthComma(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 19) {
                                bestCandidate = 19;
                            }
                            break;
                        case 10:
                            if (isFullwidthLeftBrace(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 20) {
                                bestCandidate = 20;
                            }
                            break;
                        case 11:
                            if (isFullwidthRightBrace(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 21) {
                                bestCandidate = 21;
                            }
                            break;
                        case 12:
                            if (isFullwidthLeftParen(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 22) {
                                bestCandidate = 22;
                            }
                            break;
                        case 13:
                            if (isFullwidthRightParen(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 23) {
                                bestCandidate = 23;
                            }
                            break;
                        case 14:
                            if (isFullwidthApostrophe(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(15);
                            }
                            break;
                        case 15:
                            // isNonApostrophe lets a quoted name hold characters from 128 up,
                            // except the fullwidth apostrophe, which closes the name through 16
                            // instead.
                            if (isNonApostrophe(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(15, 16);
                            }
                            break;
                        case 16:
                            if (isFullwidthApostrophe(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(17);
                            }
                            break;
                        case 17:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 25) {
                                bestCandidate = 25;
                            }
                            break;
                        case 18:
                            // Fullwidth digits follow the same number states as ASCII ones. This
                            // is why finishToken converts kind 26 images back to ASCII.
                            if (!isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(0, 3);
                            break;
                        case 20:
                            if (!isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(22, 24);
                            break;
                        case 21:
                            if (isFullwidthAsterisk(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 22;
                            }
                            break;
                        case 22:
                            if (isFullwidthAsterisk(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(23, 24);
                            }
                            break;
                        case 23:
                            if (isFullwidthSign(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(24);
                            }
                            break;
                        case 24:
                            if (!isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addState(24);
                            break;
                        case 25:
                            // The fullwidth exponent letter moves on to 23 and 24 like its ASCII
                            // form in the previous branch.
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(23, 24);
                            }
                            break;
                        case 27:
                            if (!isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 26) {
                                bestCandidate = 26;
                            }
                            addStatesFromTable(25, 27);
                            break;
                        case 28:
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 32) {
                                bestCandidate = 32;
                            }
                            break;
                        case 29:
                            if (isFullwidthLetterT(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 30;
                            }
                            break;
                        case 30:
                            if (isFullwidthLetterR(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 31;
                            }
                            break;
                        case 31:
                            if (isFullwidthLetterU(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 32;
                            }
                            break;
                        case 32:
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 43) {
                                bestCandidate = 43;
                            }
                            break;
                        case 33:
                            if (isFullwidthLetterF(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 34;
                            }
                            break;
                        case 34:
                            if (isFullwidthLetterA(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 35;
                            }
                            break;
                        case 35:
                            if (isFullwidthLetterL(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 36;
                            }
                            break;
                        case 36:
                            if (isFullwidthLetterS(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 37;
                            }
                            break;
                        case 37:
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 44) {
                                bestCandidate = 44;
                            }
                            break;
                        case 40:
                            if (isFullwidthMinus(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(41);
                            }
                            break;
                        case 41:
                            if (isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(41, 42);
                            }
                            break;
                        case 45:
                            if (isFullwidthMinus(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(46);
                            }
                            break;
                        case 46:
                            if (isFullwidthDigit(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(46, 47);
                            }
                            break;
                        case 48:
                            if (!isFullwidthLessThan(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 13) {
                                bestCandidate = 13;
                            }
                            addStateRange(20, 21);
                            break;
                        case 49:
                            if (isFullwidthGreaterThan(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 12) {
                                bestCandidate = 12;
                            }
                            break;
                        case 50:
                            if (isFullwidthEquals(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 15) {
                                bestCandidate = 15;
                            }
                            break;
                        case 51:
                            if (!isFullwidthGreaterThan(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 14) {
                                bestCandidate = 14;
                            }
                            stateStack[stackTop++] = 52;
                            break;
                        case 52:
                            if (isFullwidthEquals(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 16) {
                                bestCandidate = 16;
                            }
                            break;
                        case 53:
                            if (!isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatesFromTable(4, 12);
                            break;
                        case 54:
                            if (isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatesFromTable(28, 30);
                            }
                            break;
                        case 55:
                            if (isIdentifierPart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(55, 56);
                            }
                            break;
                        case 56:
                            if (isFullwidthLeftParen(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 24) {
                                bestCandidate = 24;
                            }
                            break;
                        case 57:
                            if (isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatesFromTable(31, 34);
                            }
                            break;
                        case 58:
                            if (isIdentifierPart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatesFromTable(35, 37);
                            }
                            break;
                        case 59:
                            if (isFullwidthColon(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addState(60);
                            }
                            break;
                        case 60:
                            if (isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatesFromTable(38, 40);
                            }
                            break;
                        case 61:
                            if (isIdentifierPart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStatePair(61, 17);
                            }
                            break;
                        case 62:
                            if (!isIdentifierStart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addStatePair(62, 63);
                            break;
                        case 63:
                            if (!isIdentifierPart(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                break;
                            }
                            if (bestCandidate > 47) {
                                bestCandidate = 47;
                            }
                            addState(63);
                            break;
                        case 64:
                            if (isFullwidthHash(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStateRange(13, 19);
                            }
                            break;
                        case 65:
                            if (isFullwidthLetterN(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 66;
                            }
                            break;
                        case 66:
                            if (isFullwidthLetterU(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 67;
                            }
                            break;
                        case 67:
                            if (isFullwidthLetterL(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 68;
                            }
                            break;
                        case 68:
                            if (isFullwidthLetterL(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 69;
                            }
                            break;
                        case 69:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 36) {
                                bestCandidate = 36;
                            }
                            break;
                        case 70:
                            if (isFullwidthLetterD(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 71;
                            }
                            break;
                        case 71:
                            if (isFullwidthLetterI(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 72;
                            }
                            break;
                        case 72:
                            if (isFullwidthLetterV(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 73;
                            }
                            break;
                        case 73:
                            if (isFullwidthSlash(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 74;
                            }
                            break;
                        case 74:
                            if (isFullwidthZero(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 75;
                            }
                            break;
                        case 75:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 37) {
                                bestCandidate = 37;
                            }
                            break;
                        case 76:
                            if (isFullwidthLetterV(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 77;
                            }
                            break;
                        case 77:
                            if (isFullwidthLetterA(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 78;
                            }
                            break;
                        case 78:
                            if (isFullwidthLetterL(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 79;
                            }
                            break;
                        case 79:
                            if (isFullwidthLetterU(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 80;
                            }
                            break;
                        case 80:
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 81;
                            }
                            break;
                        case 81:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 38) {
                                bestCandidate = 38;
                            }
                            break;
                        case 82:
                            if (isFullwidthLetterR(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 83;
                            }
                            break;
                        case 83:
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 84;
                            }
                            break;
                        case 84:
                            if (isFullwidthLetterF(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 85;
                            }
                            break;
                        case 85:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 39) {
                                bestCandidate = 39;
                            }
                            break;
                        case 86:
                            if (isFullwidthLetterN(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 87;
                            }
                            break;
                        case 87:
                            if (isFullwidthLetterA(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 88;
                            }
                            break;
                        case 88:
                            if (isFullwidthLetterM(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 89;
                            }
                            break;
                        case 89:
                            if (isFullwidthLetterE(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 90;
                            }
                            break;
                        case 90:
                            if (isFullwidthQuestion(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 40) {
                                bestCandidate = 40;
                            }
                            break;
                        case 91:
                            if (isFullwidthLetterN(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 92;
                            }
                            break;
                        case 92:
                            if (isFullwidthLetterU(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 93;
                            }
                            break;
                        case 93:
                            if (isFullwidthLetterM(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 94;
                            }
                            break;
                        case 94:
                            if (isFullwidthExclamation(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 41) {
                                bestCandidate = 41;
                            }
                            break;
                        case 95:
                            if (isFullwidthLetterN(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 96;
                            }
                            break;
                        case 96:
                            if (isFullwidthSlash(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                stateStack[stackTop++] = 97;
                            }
                            break;
                        case 97:
                            if (isFullwidthLetterA(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 42) {
                                bestCandidate = 42;
                            }
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            }
            // The match is updated only on characters that completed some kind. So matchedKind and
            // matchLength keep the longest match so far while the automaton reads on without
            // success, and getNextToken later backs up the unused characters.
            if (bestCandidate != Integer.MAX_VALUE) {
                matchedKind = bestCandidate;
                matchLength = line;
                bestCandidate = Integer.MAX_VALUE;
            }
            // line now counts the characters read, which is what runDfa returns.
            line++;
            // Swaps the halves. stackTop goes to the start of the half just consumed, state
            // becomes the base of the half just filled, and pos becomes its end. If pos equals
            // that base, no state survived this character and the scan ends. Example: with the set
            // in slot 0 and two states pushed at 98 and 99, stackTop becomes 0, state becomes 98
            // and pos becomes 100.
            if ((pos = stackTop) == (state = 98 - (stackTop = state))) {
                return line;
            }
            // The next character is read only while some state is still live. An IOException ends
            // the scan with the count so far, and any match already recorded stands.
            try { curChar = charStream.readChar(); }
            catch (IOException e) { return line; }
        }
    }

    /**
     * Lexical state 1 has no single-character shortcuts, so every string character goes through
     * runStringDfa from state 0.
     */
    private final int scanStringStart() {
        return runStringDfa(0, 0);
    }

    // Runs the automaton of the WithinString state.
    private final int runStringDfa(int startState, int line) {
        int state = 0;
        // The string automaton uses slots 0 to 5 and 6 to 11 of stateStack as its two halves and
        // swaps them after each character, as runDfa does.
        stackTop = 6;
        int pos = 1;
        stateStack[0] = startState;
        int bestCandidate = Integer.MAX_VALUE;
        while (true) {
            if (++generation == Integer.MAX_VALUE) {
                clearStates();
            }
            if (curChar < 64) {
                long charBit = 1L << curChar;
                do {
                    switch (stateStack[--pos]) {
                        case 0:
                            // Any character below 64 other than '"' is one content character and
                            // completes kind 33, a string piece. '"' queues 3 and 4 (table entries
                            // 49 and 50) to look for a second quote.
                            if ((~0x400000000L & charBit) != 0L) {
                                if (bestCandidate > 33) {
                                    bestCandidate = 33;
                                }
                            } else if (curChar == '"') {
                                addStateRange(49, 50);
                            }
                            // A lone '"' completes kind 35, the end of the string. If state 3 then
                            // sees another '"', kind 34 at length 2 is the longer match, and the
                            // pair becomes one literal quote in finishStringPart.
                            if (curChar == '"' && bestCandidate > 35) {
                                bestCandidate = 35;
                            }
                            break;
                        case 1:
                            if (curChar == '"' && bestCandidate > 35) {
                                bestCandidate = 35;
                            }
                            break;
                        case 2:
                            if (curChar == '"') {
                                addStateRange(49, 50);
                            }
                            break;
                        case 3:
                            if (curChar == '"' && bestCandidate > 34) {
                                bestCandidate = 34;
                            }
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            } else if (curChar < 128) {
                long charBit = 1L << (curChar & 077);
                do {
                    switch (stateStack[--pos]) {
                        case 0:
                            // Every character from 64 to 127 is string content. No other state has
                            // a move here, so the plain assignment cannot displace a lower kind.
                            bestCandidate = 33;
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            } else {
                int hiByte = curChar >> 8;
                int hiIndex = hiByte >> 6;
                long hiBit = 1L << (hiByte & 077);
                int loIndex = (curChar & 0xff) >> 6;
                long loBit = 1L << (curChar & 077);
                do {
                    switch (stateStack[--pos]) {
                        case 0:
                            // Characters from 128 up are content unless they are the fullwidth
                            // quote. That quote ends the string like '"', and when doubled it
                            // gives kind 34 through state 4.
                            if (isNonQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 33) {
                                bestCandidate = 33;
                            }
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 35) {
                                bestCandidate = 35;
                            }
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStateRange(49, 50);
                            }
                            break;
                        case 1:
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 35) {
                                bestCandidate = 35;
                            }
                            break;
                        case 4:
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit) && bestCandidate > 34) {
                                bestCandidate = 34;
                            }
                            break;
                        case 5:
                            if (isFullwidthQuote(hiByte, hiIndex, loIndex, hiBit, loBit)) {
                                addStateRange(49, 50);
                            }
                            break;
                        default:
                            break;
                    }
                } while (pos != state);
            }
            if (bestCandidate != Integer.MAX_VALUE) {
                matchedKind = bestCandidate;
                matchLength = line;
                bestCandidate = Integer.MAX_VALUE;
            }
            line++;
            // The same half swap as in runDfa, with halves 6 slots apart.
            if ((pos = stackTop) == (state = 6 - (stackTop = state))) {
                return line;
            }
            try { curChar = charStream.readChar(); }
            catch (IOException e) { return line; }
        }
    }

    // Character class tests for non-ASCII characters; hiByte 255 is the fullwidth form block.

    private static final boolean isFullwidthAsterisk(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        // Each is... test answers for one character class. A class confined to the 0xFF row checks
        // bit loBit of word loIndex in its four-word table, and every other row is outside it.
        // hiIndex and hiBit matter only to the classes that also accept whole other rows.
        switch (hiByte) {
            case 255:
                return (fullwidthAsterisk[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthSlash(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthSlash[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthPlus(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthPlus[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthMinus(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthMinus[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthPercent(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthPercent[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthCaret(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthCaret[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthEquals(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthEquals[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthAmpersand(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthAmpersand[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthColon(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthColon[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthComma(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthComma[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLeftBrace(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLeftBrace[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthRightBrace(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthRightBrace[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLeftParen(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLeftParen[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthRightParen(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthRightParen[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthApostrophe(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthApostrophe[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isNonApostrophe(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            // hiByte 0 here means codes 128 to 255, because this branch only sees curChar of 128
            // or more. That row has its own table.
            case 0:
                return (latinUpperHalf[loIndex] & loBit) != 0L;
            case 255:
                return (fullwidthNonApostrophe[loIndex] & loBit) != 0L;
            default:
                // Every other row is accepted or refused as a whole by bit hiBit of word hiIndex
                // in otherHighBytes. So outside rows 0 and 255, this class cannot split a row.
                if ((otherHighBytes[hiIndex] & hiBit) != 0L) {
                    return true;
                }
                return false;
        }
    }

    private static final boolean isFullwidthExclamation(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthExclamation[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthDigit(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthDigit[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthSign(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthSign[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterE(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterE[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthQuote(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthQuote[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterT(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterT[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterR(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterR[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterU(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterU[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterF(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterF[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterA(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterA[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterL(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterL[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterS(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterS[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLessThan(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLessThan[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthGreaterThan(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthGreaterThan[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isIdentifierStart(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            // Rows 0, 48, 49, 51, 61, 215 and 255 have per-character tables. Every other row is
            // wholly in or out of the class, decided by identifierRows.
            case 0:
                return (identifierRow00[loIndex] & loBit) != 0L;
            case 48:
                return (identifierRow30[loIndex] & loBit) != 0L;
            case 49:
                return (identifierRow31[loIndex] & loBit) != 0L;
            case 51:
                return (identifierRow33[loIndex] & loBit) != 0L;
            case 61:
                return (identifierRow3D[loIndex] & loBit) != 0L;
            case 215:
                return (identifierRowD7[loIndex] & loBit) != 0L;
            // The 0xFF row is the only place where this method differs from isIdentifierPart.
            case 255:
                return (identifierStartRowFF[loIndex] & loBit) != 0L;
            default:
                if ((identifierRows[hiIndex] & hiBit) != 0L) {
                    return true;
                }
                return false;
        }
    }

    private static final boolean isIdentifierPart(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 0:
                return (identifierRow00[loIndex] & loBit) != 0L;
            case 48:
                return (identifierRow30[loIndex] & loBit) != 0L;
            case 49:
                return (identifierRow31[loIndex] & loBit) != 0L;
            case 51:
                return (identifierRow33[loIndex] & loBit) != 0L;
            case 61:
                return (identifierRow3D[loIndex] & loBit) != 0L;
            case 215:
                return (identifierRowD7[loIndex] & loBit) != 0L;
            case 255:
                return (identifierPartRowFF[loIndex] & loBit) != 0L;
            default:
                if ((identifierRows[hiIndex] & hiBit) != 0L) {
                    return true;
                }
                return false;
        }
    }

    private static final boolean isFullwidthHash(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthHash[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterN(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterN[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterD(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterD[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterI(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterI[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterV(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterV[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthZero(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthZero[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthLetterM(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthLetterM[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isFullwidthQuestion(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            case 255:
                return (fullwidthQuestion[loIndex] & loBit) != 0L;
            default:
                return false;
        }
    }

    private static final boolean isNonQuote(int hiByte, int hiIndex, int loIndex, long hiBit, long loBit) {
        switch (hiByte) {
            // As in isNonApostrophe, hiByte 0 stands for codes 128 to 255, and other rows are
            // judged whole through otherHighBytes.
            case 0:
                return (latinUpperHalf[loIndex] & loBit) != 0L;
            case 255:
                return (fullwidthNonQuote[loIndex] & loBit) != 0L;
            default:
                if ((otherHighBytes[hiIndex] & hiBit) != 0L) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Row tables for the is... tests. Each holds four 64-bit words covering the 256 characters of
     * one row, with bit loBit of word loIndex standing for one character.
     */
    static final long[] fullwidthAsterisk = {1024L, 0L, 0L, 0L};
    static final long[] fullwidthSlash = {32768L, 0L, 0L, 0L};
    static final long[] fullwidthPlus = {2048L, 0L, 0L, 0L};
    static final long[] fullwidthMinus = {8192L, 0L, 0L, 0L};
    static final long[] fullwidthPercent = {32L, 0L, 0L, 0L};
    static final long[] fullwidthCaret = {4611686018427387904L, 0L, 0L, 0L};
    static final long[] fullwidthEquals = {536870912L, 0L, 0L, 0L};
    static final long[] fullwidthAmpersand = {64L, 0L, 0L, 0L};
    static final long[] fullwidthColon = {67108864L, 0L, 0L, 0L};
    static final long[] fullwidthComma = {4096L, 0L, 0L, 0L};
    static final long[] fullwidthLeftBrace = {0L, 134217728L, 0L, 0L};
    static final long[] fullwidthRightBrace = {0L, 536870912L, 0L, 0L};
    static final long[] fullwidthLeftParen = {256L, 0L, 0L, 0L};
    static final long[] fullwidthRightParen = {512L, 0L, 0L, 0L};
    static final long[] fullwidthApostrophe = {128L, 0L, 0L, 0L};
    /**
     * Indexed by hiIndex and tested with hiBit rather than by the low byte: one bit per row of 256
     * characters. isNonApostrophe and isNonQuote share it for rows other than 0 and 255.
     */
    static final long[] otherHighBytes = {-2L, -1L, -1L, Long.MAX_VALUE};
    static final long[] latinUpperHalf = {0L, 0L, -1L, -1L};
    /**
     * The word-by-word complement of fullwidthApostrophe (-129 is ~128 and -1 is ~0), so every
     * other character of the row continues a quoted name.
     */
    static final long[] fullwidthNonApostrophe = {-129L, -1L, -1L, -1L};
    static final long[] fullwidthExclamation = {2L, 0L, 0L, 0L};
    static final long[] fullwidthDigit = {67043328L, 0L, 0L, 0L};
    static final long[] fullwidthSign = {10240L, 0L, 0L, 0L};
    static final long[] fullwidthLetterE = {137438953472L, 32L, 0L, 0L};
    static final long[] fullwidthQuote = {4L, 0L, 0L, 0L};
    static final long[] fullwidthLetterT = {4503599627370496L, 1048576L, 0L, 0L};
    static final long[] fullwidthLetterR = {1125899906842624L, 262144L, 0L, 0L};
    static final long[] fullwidthLetterU = {9007199254740992L, 2097152L, 0L, 0L};
    static final long[] fullwidthLetterF = {274877906944L, 64L, 0L, 0L};
    static final long[] fullwidthLetterA = {8589934592L, 2L, 0L, 0L};
    static final long[] fullwidthLetterL = {17592186044416L, 4096L, 0L, 0L};
    static final long[] fullwidthLetterS = {2251799813685248L, 524288L, 0L, 0L};
    static final long[] fullwidthLessThan = {268435456L, 0L, 0L, 0L};
    static final long[] fullwidthGreaterThan = {1073741824L, 0L, 0L, 0L};
    /**
     * Per-row bits like otherHighBytes, used by both identifier tests for rows that have no table
     * of their own.
     */
    static final long[] identifierRows = {2301339413881290750L, -16384L, -17587891077121L, 9079256848787308543L};
    static final long[] identifierRow00 = {0L, 0L, 0L, -36028797027352577L};
    static final long[] identifierRow30 = {0L, -1L, -1L, -1L};
    static final long[] identifierRow31 = {-1L, -1L, 65535L, 0L};
    static final long[] identifierRow33 = {-1L, -1L, 0L, 0L};
    static final long[] identifierRow3D = {70368744177663L, 0L, 0L, 0L};
    static final long[] identifierRowD7 = {-1L, -1L, 68719476735L, 0L};
    static final long[] identifierStartRowFF = {-5764607531624153072L, -128714801154L, -1L, 536870911L};
    /**
     * Word 0 equals word 0 of identifierStartRowFF plus the bits of fullwidthDigit (a difference
     * of 67043328), and the other words are the same. So fullwidth digits may continue a name but
     * cannot start one.
     */
    static final long[] identifierPartRowFF = {-5764607531557109744L, -128714801154L, -1L, 536870911L};
    static final long[] fullwidthHash = {8L, 0L, 0L, 0L};
    static final long[] fullwidthLetterN = {70368744177664L, 16384L, 0L, 0L};
    static final long[] fullwidthLetterD = {68719476736L, 16L, 0L, 0L};
    static final long[] fullwidthLetterI = {2199023255552L, 512L, 0L, 0L};
    static final long[] fullwidthLetterV = {18014398509481984L, 4194304L, 0L, 0L};
    static final long[] fullwidthZero = {65536L, 0L, 0L, 0L};
    static final long[] fullwidthLetterM = {35184372088832L, 8192L, 0L, 0L};
    static final long[] fullwidthQuestion = {2147483648L, 0L, 0L, 0L};
    /**
     * The complement of fullwidthQuote (-5 is ~4), so a row 255 character is string content unless
     * it is that quote.
     */
    static final long[] fullwidthNonQuote = {-5L, -1L, -1L, -1L};

    /**
     * Successor lists addressed by index range in the add... helpers: 0-3 after a number start,
     * 4-12 after a name start, 13-19 the '#' chains, and 20-21 after '<'. Entries 22-24 and 25-27
     * serve number fractions, 28-40 the name and reference loops, 41-42 quoted names, 43-44
     * exponents, 45-48 R1C1 offsets, and 49-50 the quote states of runStringDfa.
     */
    static final int[] nextStatesTable = {
        18, 19, 21, 25, 54, 55, 56, 57, 58, 59, 17, 62, 63, 65, 70, 76, 82, 86, 91,
        95, 49, 50, 20, 21, 25, 27, 21, 25, 54, 55, 56, 57, 58, 59, 17, 58,
        59, 17, 60, 61, 17, 15, 16, 23, 24, 40, 41, 45, 46, 3, 4
    };

    /**
     * Fixed images by kind. makeToken uses one when present and otherwise asks charStream for the
     * text read. Kind 0 at end of input gets the empty string, and CR (kind 4) gets a newline
     * string, so a carriage return is reported as a newline.
     */
    public static final String[] tokenImages = {
        "", null, null, null, "\n", null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        "@", "\uff20", ";"
    };

    /**
     * Indexed by the lexical state number held in lexState.
     */
    public static final String[] lexStateNames = {
        "DEFAULT",
        "WithinString"
    };

    /**
     * Lexical state to enter after each kind, where -1 means stay. Kind 32, the opening '"',
     * enters state 1, and kind 35, the closing one, returns to state 0.
     */
    public static final int[] lexStateAfterMatch = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, 1, -1, -1, 0, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1
    };

    /**
     * One bit per kind, found at word kind >> 6 and bit kind & 63. getNextToken returns these
     * kinds as tokens: 0, 4 to 26, 35 to 45, 47 and 50 to 52.
     */
    static final long[] tokenKindMask = {
        8092371354910705L
    };

    /**
     * Kinds 1, 2, 3 and 32 are dropped without a token, after which getNextToken begins a fresh
     * token.
     */
    static final long[] skipKindMask = {
        4294967310L
    };

    /**
     * Kinds 33 and 34 are string pieces. Their text stays in the image while scanning continues
     * within the same token.
     */
    static final long[] moreKindMask = {
        25769803776L
    };

    private FormulaInput charStream;
    /**
     * For each automaton state, the generation in which it was last queued; there are 98 entries,
     * one per state number.
     */
    private final int[] stateSeen = new int[98];
    /**
     * Two halves of 98 slots: the live set for the current character and the set being built for
     * the next one. runStringDfa uses only the first 12 slots.
     */
    private final int[] stateStack = new int[196];

    /**
     * Image assembled from pieces when the token text must differ from the raw input, as with
     * doubled quotes in strings. getNextToken sets it to null at the start of each token.
     */
    StringBuffer tokenBuffer;

    /**
     * String characters read since the last copy into tokenBuffer. finishStringPart adds to it,
     * and kind 34 or 35 copies those characters out.
     */
    int tokenStart;
    /**
     * Length of the latest match, matchLength + 1.
     */
    int tokenLength;

    // The current char
    protected char curChar;

    // Current lex state.
    int lexState = 0;
    // Lex state restored on reset.
    int prevLexState = 0;

    // Next free slot in stateStack.
    int stackTop;

    /**
     * Per-character counter compared with stateSeen; see addState and clearStates.
     */
    int generation;
    /**
     * Index of the last character of the best match so far, one less than its length.
     */
    int matchLength;
    /**
     * Kind of the best match so far; while getNextToken scans, 0x7fffffff means none.
     */
    int matchedKind;

    /**
     * Does not call clearStates. stateSeen starts at all zeros and generation at 0, and the first
     * ++generation gives 1, so no state looks queued before the first character.
     */
    public FormulaLexer(FormulaInput stream) {
        charStream = stream;
    }

    public FormulaLexer(FormulaInput stream, int lexState) {
        this(stream);
        // setLexState throws TokenMgrError for any state other than 0 or 1.
        setLexState(lexState);
    }

    /**
     * Reuses the lexer on new input. The lexical state goes back to prevLexState (initially 0),
     * and clearStates makes every stateSeen mark stale.
     */
    public void reset(FormulaInput stream) {
        stackTop = 0;
        matchLength = 0;
        lexState = prevLexState;
        charStream = stream;
        clearStates();
    }

    /**
     * Sets generation one above Integer.MIN_VALUE and every mark to Integer.MIN_VALUE. No mark
     * then equals the generation in use, whether clearStates ran from reset or because the counter
     * was about to reach Integer.MAX_VALUE.
     */
    private final void clearStates() {
        generation = -0x7fffffff;
        for (int i = 98; i-- > 0;) {
            stateSeen[i] = -0x80000000;
        }
    }

    /**
     * The order matters: reset restores prevLexState, so the requested state has to be set after
     * it.
     */
    public void resetWithState(FormulaInput stream, int lexState) {
        reset(stream);
        setLexState(lexState);
    }

    public void setLexState(int lexState) {
        // Only states 0 (DEFAULT) and 1 (WithinString) exist. Any other value throws and leaves
        // lexState as it was.
        if (lexState >= 2 || lexState < 0) {
            throw new TokenMgrError(
                    "Error: Ignoring invalid lexical state : " + lexState
                            + ". State unchanged.", 2);
        }
        this.lexState = lexState;
    }

    /**
     * Builds the token for matchedKind. The text is the fixed image from tokenImages, or
     * charStream.getImage() for kinds that have none. finishToken may then replace the text for
     * kinds 24, 25, 26 and 35.
     */
    private final FormulaToken makeToken() {
        FormulaToken matchedToken = FormulaToken.newToken(matchedKind);

        matchedToken.kind = matchedKind;

        String image = tokenImages[matchedKind];

        matchedToken.text = image == null ? charStream.getImage() : image;

        return matchedToken;
    }

    /**
     * Returns the next token, skipping tabs and the kinds in skipKindMask, and joins string pieces
     * into one token. The outer loop starts a token at each beginToken, and the inner loop scans
     * again within the same token, which only string pieces need. When nothing matches, it throws
     * TokenMgrError with the position.
     */
    public final FormulaToken getNextToken() {
        FormulaToken matchedToken = null;
        int matchedPos = 0;

        tokenLoop:
        while (true) {
            // beginToken marks the start of a new token and reads its first character. A failure
            // here means end of input and is answered with kind 0 and its empty image.
            try { curChar = charStream.beginToken(); }
            catch (IOException e1) {
                matchedKind = 0;
                matchedToken = makeToken();
                return matchedToken;
            }
            // Clearing the per-token image state here means anything appendChar built for a
            // skipped match is dropped when the next token begins.
            tokenBuffer = null;
            tokenStart = 0;
            while (true) {
                switch (lexState) {
                    case 0:
                        try {
                            charStream.backup(0);
                            // Restarts the token on each character below 13 whose bit is set in
                            // 0x2200, so the character stays out of the image. Only char 9 (tab)
                            // passes the test; CR (13) is left to scanFirstState, which makes it
                            // kind 4.
                            while (curChar < 0x0d && (0x2200L & 1L << curChar) != 0L) {
                                curChar = charStream.beginToken();
                            }
                        } catch (IOException e1) {
                            // If input ends while tabs are skipped, the outer loop starts over at
                            // beginToken, whose failure path returns kind 0.
                            continue tokenLoop;
                        }
                        // 0x7fffffff marks "no match"; a scan writes matchedKind only when some
                        // kind completes.
                        matchedKind = 0x7fffffff;
                        matchLength = 0;
                        matchedPos = scanFirstState();
                        break;
                    case 1:
                        matchedKind = 0x7fffffff;
                        matchLength = 0;
                        // State 1 goes straight to the string automaton. Tabs count as string
                        // content there, because the skipping loop runs only in state 0.
                        matchedPos = scanStringStart();
                        break;
                    default:
                        break;
                }
                if (matchedKind != 0x7fffffff) {
                    // The automaton may read past the best match while states stay live, and those
                    // extra characters go back to the input. Example: for '12+', runDfa returns 3
                    // with matchLength 1, so backup(1) gives back the '+'.
                    if (matchLength + 1 < matchedPos) {
                        charStream.backup(matchedPos - matchLength - 1);
                    }
                    // A token kind is returned at once, after finishToken has fixed the image and
                    // any lexical state switch has been applied.
                    if ((tokenKindMask[matchedKind >> 6] & 1L << (matchedKind & 077)) != 0L) {
                        matchedToken = makeToken();
                        finishToken(matchedToken);

                        if (lexStateAfterMatch[matchedKind] != -1) {
                            lexState = lexStateAfterMatch[matchedKind];
                        }
                        return matchedToken;
                    }
                    // A skipped kind (a space, or the opening quote of a string) runs appendChar,
                    // may switch state, and breaks out to the outer loop, which begins a new
                    // token. Kind 32 therefore leaves its quote out of the string token that
                    // follows.
                    if ((skipKindMask[matchedKind >> 6] & 1L << (matchedKind & 077)) != 0L) {
                        appendChar((FormulaToken) null);
                        if (lexStateAfterMatch[matchedKind] != -1) {
                            lexState = lexStateAfterMatch[matchedKind];
                        }
                        break;
                    }
                    // The remaining kinds, 33 and 34, are string pieces. The token is not
                    // restarted, so their characters stay in charStream's image, and the inner
                    // loop scans on from the next character in the same lexical state.
                    finishStringPart();
                    if (lexStateAfterMatch[matchedKind] != -1) {
                        lexState = lexStateAfterMatch[matchedKind];
                    }
                    matchedPos = 0;
                    matchedKind = 0x7fffffff;
                    try {
                        // The next character has to be read here because the scan expects curChar
                        // to hold it. A CR or end of input falls through to the error below, so a
                        // string must be closed before either one.
                        curChar = charStream.readChar();
                        if (curChar != 0x0d) {
                            continue;
                        }
                    } catch (IOException e1) {
                    }
                }
                // Reached when no kind matched, or after a string piece when the next character
                // could not continue. The position reported starts from charStream's end line and
                // column.
                int newLine = charStream.getEndLine();
                int endPos = charStream.getEndColumn();

                String injectedTokenImg = null;
                boolean reportedEOF = false;
                try {
                    // Peeks one character to tell end of input apart from a bad character; the
                    // backup returns the peeked character.
                    charStream.readChar();
                    charStream.backup(1);
                } catch (IOException e) {
                    reportedEOF = true;
                    // Only a scan that read more than one character reports the text read; a
                    // single bad character gives an empty image.
                    injectedTokenImg = (matchedPos <= 1 ? "" : charStream.getImage());
                    // At end of input, the column moves past the last character, or to column 0 of
                    // the next line after a CR.
                    if (curChar == '\r') {
                        newLine++;
                        endPos = 0;
                    } else {
                        endPos++;
                    }
                }
                if (!reportedEOF) {
                    charStream.backup(1);
                    injectedTokenImg = (matchedPos <= 1 ? "" : charStream.getImage());
                }
                // The error carries whether input ended, the lexical state, the line, the column,
                // the text read and the offending curChar, with 0 passed as the error code.
                TokenMgrError invalidToken =
                        new TokenMgrError(reportedEOF, lexState, newLine,
                                endPos, injectedTokenImg, curChar, 0);
                throw invalidToken;
            }
        }
    }

    // Actions for skipped tokens.
    final void appendChar(FormulaToken token) {
        // Only kind 1 has an action. It appends its text to tokenBuffer and counts it in
        // stringCount. The outer loop of getNextToken clears tokenBuffer when the next token
        // begins, so this text does not reach any returned token.
        switch (matchedKind) {
            case 1:
                if (tokenBuffer == null) {
                    tokenLength = matchLength + 1;
                    // tokenStart is 0 here, so getSuffix receives just the match length, which is
                    // 1 for a single space.
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart + tokenLength)));
                } else {
                    tokenLength = matchLength + 1;
                    tokenBuffer.append(charStream.getSuffix(tokenStart + tokenLength));
                }
                stringCount++;
                break;
            default:
                break;
        }
    }

    // Actions for partial tokens inside a string literal.
    final void finishStringPart() {
        // Adds the piece's length to tokenStart, which counts string characters read but not yet
        // copied into tokenBuffer. Kind 33, a single content character, does nothing more.
        tokenLength = matchLength + 1;
        tokenStart += tokenLength;
        switch (matchedKind) {
            case 34: {
                if (tokenBuffer == null) {
                    // Kind 34, a doubled quote, copies every uncopied character, including both
                    // quotes, into tokenBuffer.
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart)));
                } else {
                    tokenBuffer.append(charStream.getSuffix(tokenStart));
                }
                // The copied characters are now in tokenBuffer, so later pieces are counted from
                // 0. Example: for the content a""b, 'a' makes tokenStart 1, the pair adds 2,
                // getSuffix(3) copies a and both quotes, and deleting the last character leaves a
                // and one quote.
                tokenStart = 0;

                // Collapse the doubled '"' to one
                int last = tokenBuffer.length() - 1;
                tokenBuffer.deleteCharAt(last);
                break;
            }
            default:
                break;
        }
    }

    // Actions for completed tokens; they fix up the token image.
    final void finishToken(FormulaToken matchedToken) {
        // Applies per-kind image fixes after makeToken. Kinds 24 and 25 drop their last character,
        // 26 is converted to ASCII, and 35 joins the buffered string pieces. In lexical state 0,
        // tokenStart is 0, so for 24, 25 and 26 getSuffix covers exactly the matched text.
        switch (matchedKind) {
            case 24: {
                if (tokenBuffer == null) {
                    tokenLength = matchLength + 1;
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart + tokenLength)));
                } else {
                    tokenLength = matchLength + 1;
                    tokenBuffer.append(charStream.getSuffix(tokenStart + tokenLength));
                }
                // Drops the '(' that completed kind 24, so 'LEN(' gives the text 'LEN'.
                tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
                matchedToken.text = tokenBuffer.toString();
                break;
            }
            case 25: {
                if (tokenBuffer == null) {
                    tokenLength = matchLength + 1;
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart + tokenLength)));
                } else {
                    tokenLength = matchLength + 1;
                    tokenBuffer.append(charStream.getSuffix(tokenStart + tokenLength));
                }
                // Drops the '!' that completed kind 25, so 'Data!' gives 'Data'. The quoted form
                // keeps its apostrophes and loses only the '!'.
                tokenBuffer.deleteCharAt(tokenBuffer.length() - 1);
                matchedToken.text = tokenBuffer.toString();
                break;
            }
            case 26: {
                if (tokenBuffer == null) {
                    tokenLength = matchLength + 1;
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart + tokenLength)));
                } else {
                    tokenLength = matchLength + 1;
                    tokenBuffer.append(charStream.getSuffix(tokenStart + tokenLength));
                }
                // Copies the text into a char array of the same length so it can be rewritten in
                // place.
                int length = tokenBuffer.length();
                char[] buffer = new char[length];
                tokenBuffer.getChars(0, length, buffer, 0);

                // Fullwidth characters become ASCII; "**" becomes the exponent marker 'e'.
                for (int i = 0; i < length; ++i) {
                    char nextChar = buffer[i];
                    // Codes from 0xFF00 up are moved down by 0xFEE0 onto their ASCII forms. For
                    // example, 0xFF11 becomes 0x31, the digit 1.
                    if (nextChar >= 0xff00) {
                        buffer[i] = (char) (nextChar - 0xfee0);
                    }
                    // The '*' test runs after the conversion, so a fullwidth '**' is caught too.
                    // Only the first '*' is handled; the outer loop then stops, because the inner
                    // loop has already converted the rest.
                    if (buffer[i] == '*') {
                        buffer[i] = 'e';
                        // Shifts everything after the second '*' one place left, converting as it
                        // goes, which drops that '*'. Example: '1**5' (length 4) becomes '1', 'e',
                        // '5' followed by the space written below.
                        for (int j = i + 2; j < length; ++j) {
                            nextChar = buffer[j];
                            if (nextChar >= 0xff00) {
                                buffer[j - 1] = (char) (nextChar - 0xfee0);
                            } else {
                                buffer[j - 1] = nextChar;
                            }
                        }
                        // The array keeps its original length, so the slot freed by the shift
                        // becomes a trailing space.
                        buffer[length - 1] = ' ';
                        break;
                    }
                }

                matchedToken.text = new String(buffer);
                break;
            }
            // Closes a string. getSuffix(tokenStart + tokenLength) copies the content read since
            // the last kind 34 together with the closing quote, and the substring drops that
            // quote. Example: for a""b" the buffer already holds a and one quote, then 'b' and the
            // closing quote are appended, and the text ends as a, quote, b.
            case 35:
                if (tokenBuffer == null) {
                    tokenLength = matchLength + 1;
                    tokenBuffer = new StringBuffer(new String(charStream.getSuffix(tokenStart + tokenLength)));
                } else {
                    tokenLength = matchLength + 1;
                    tokenBuffer.append(charStream.getSuffix(tokenStart + tokenLength));
                }
                matchedToken.text = tokenBuffer.substring(0, tokenBuffer.length() - 1);
                break;
            default:
                break;
        }
    }
}
