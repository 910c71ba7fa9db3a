/*
 * Parses formula text with one FormulaContext and checks three things: the node tree it builds,
 * the error message and character span it reports, and how it recovers after an error. tree() puts
 * new text into the shared FormulaInput, restarts the context and captures what the root node
 * prints when dumped. The input and context are fields reused across calls, so assertions after a
 * parse read the error state left by that parse. The tests also rely on start clearing that state
 * and the previous text's trailing spaces.
 */
package com.tf.calc.doc.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.tf.calc.base.formula.FormulaInput;
import com.tf.calc.base.formula.FormulaParseException;
import com.tf.calc.doc.Messages;

/**
 * Parsing formula text into a tree: FormulaLexer -> FormulaContext -> nodes.
 */
public class FormulaContextTest {

    private final FormulaInput input = new FormulaInput();

    /**
     * Built on the same input that tree() refills, so the context always reads the text set last.
     */
    private final FormulaContext context = new FormulaContext(input);

    /** Parses the text and returns BaseFormulaNode.dump's lines joined with '|'. */
    private String tree(String formula) throws FormulaParseException {
        // setText must come before start; start is what makes the context take up the new text,
        // and without it parseTop would read state left from the previous formula.
        input.setText(formula);
        context.start(input);
        OperatorNode root = context.parseTop();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // dump prints to System.out, so standard output is swapped for an autoflushing buffer and
        // put back in finally, even if dump throws.
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            root.dump("");
        } finally {
            System.setOut(out);
        }
        // trim strips only the ends, so the one-space-per-level indentation inside stays and shows
        // nesting; the pattern accepts both \n and \r\n line ends.
        return bytes.toString().trim().replaceAll("\r?\n", "|");
    }

    /**
     * The error state is read from the context after the throw; start and end are character
     * offsets into the formula, so for "=SUM(1" the span 5..6 covers the lone 1.
     */
    private void assertError(String formula, String key, int start, int end) {
        try {
            tree(formula);
            // fail throws an AssertionError, which the catch below does not take, so a formula
            // that parses fails the test.
            fail(formula + " parsed");
        } catch (FormulaParseException e) {
            assertEquals(formula, Messages.getString(key), context.getErrorMessage());
            assertEquals(formula, start, context.getErrorStart());
            assertEquals(formula, end, context.getErrorEnd());
        }
    }

    @Test
    public void parsesFormulasIntoTrees() throws Exception {
        // The deeper indentation puts 2 and 3 under the node that is the second child beside 1, so
        // * groups before +.
        assertEquals("Id:(0)| Id:(3)|  Id:(1f):1.0|  Id:(5)|   Id:(1f):2.0|   Id:(1f):3.0", tree("=1+2*3"));
        assertEquals("Id:(0)| Id:(21):SUM|  Id:(11)|   Id:(23):A1|   Id:(23):B2|  Id:(1f):3.0",
                tree("=SUM(A1:B2,3)"));
        assertEquals("Id:(0)| Id:(21):IF|  Id:(d)|   Id:(23):A1|   Id:(1f):0.0|  Id:(17):yes|  Id:(17):no",
                tree("=IF(A1>0,\"yes\",\"no\")"));
        assertEquals("Id:(0)| Id:(20)|  Id:(20)|   Id:(1f):1.0|   Id:(1f):2.0|  Id:(20)|   Id:(1f):3.0|   Id:(1f):4.0",
                tree("={1,2;3,4}"));
        assertEquals("Id:(0)| Id:(1a)|  Id:(23):Sheet2|  Id:(23):A1", tree("=Sheet2!A1"));
        // Only the last parse of this test is checked for a clear error state.
        assertFalse(context.isError());
    }

    @Test
    public void reportsThrownErrorsWithMessageAndSpan() {
        assertError("=SUM(1", "ID_MSG_FORMULA_MISSING_PARENTHESIS", 5, 6);
        assertError("=ABS(1,2)", "ID_MSG_MANY_ARGUMENTS_FOR_FUNCTION", 7, 8);
        assertError("=ABS()", "ID_MSG_FEW_ARGUMENTS_FOR_FUNCTION", 4, 5);
        // the second '=' cannot start an operand
        assertError("==1", "ID_MSG_NAME_IS_NOT_VALID", 1, 1);
    }

    @Test
    public void recoversFromErrorsInsideOperands() throws Exception {
        // The failed call is dropped and the parse goes on: + 3 still finds 1 as its left operand.
        assertEquals("Id:(0)| Id:(3)|  Id:(1f):1.0|  Id:(1f):3.0", tree("=1+ABS(1,2)+3"));
        // The span 9..10 covers the extra argument 2 in "ABS(1,2)", the same text that spans 7..8
        // in "=ABS(1,2)" above.
        assertTrue(context.isError());
        assertEquals(Messages.getString("ID_MSG_MANY_ARGUMENTS_FOR_FUNCTION"), context.getErrorMessage());
        assertEquals(9, context.getErrorStart());
        assertEquals(10, context.getErrorEnd());

        assertEquals("Id:(0)| Id:(3)|  Id:(1f):1.0|  Id:(15):0|   Id:(1f):2.0", tree("=1+(2*)"));
        assertTrue(context.isError());
        // Offset 5 is the '*' that has no right operand; the tree keeps 2 but has no node for the
        // '*'.
        assertEquals(5, context.getErrorStart());

        // start() clears the error of the previous parse
        tree("=1");
        assertFalse(context.isError());
    }

    @Test
    public void toleratesOneMissingParenthesisOfFunctionWithoutRequiredArgument() throws Exception {
        // A single unclosed call to a function with no required argument is closed silently, while
        // a second one nested inside it still sets the error.
        assertEquals("Id:(0)| Id:(21):ROW", tree("=ROW("));
        assertFalse(context.isError());
        tree("=ROW(ROW(");
        assertTrue(context.isError());
    }

    @Test
    public void appliesPrecedenceAndLexerRules() throws Exception {
        // unary minus binds tighter than % and ^; ^ and * bind tighter than +
        assertEquals("Id:(0)| Id:(3)|  Id:(14)|   Id:(13)|    Id:(1f):1.0|  Id:(5)|   Id:(7)|    Id:(1f):2.0|"
                + "    Id:(1f):3.0|   Id:(1f):4.0", tree("=-1%+2^3*4"));
        // comparisons group to the left
        assertEquals("Id:(0)| Id:(9)|  Id:(b)|   Id:(23):A1|   Id:(23):B1|  Id:(23):C1", tree("=A1=B1<C1"));
        // a doubled quote inside a string, fullwidth digits, an exponent and 1**3 for 1e3
        assertEquals("Id:(0)| Id:(8)|  Id:(8)|   Id:(17):a\"b|   Id:(1f):15.0|  Id:(1f):1000.0",
                tree("=\"a\"\"b\"&\uff11.5E1&1**3"));
        // an empty argument between separators
        assertEquals("Id:(0)| Id:(21):SUM|  Id:(23):A1|  Id:(16)|  Id:(23):B1", tree("=SUM(A1,,B1)"));
    }

    @Test
    public void readsSheetRangesQuotedQuotesAndMixedR1C1() throws Exception {
        // both ends sheet-qualified at the top level, as inside a call
        assertEquals("Id:(0)| Id:(3b)|  Id:(23):Sheet1|  Id:(23):A1|  Id:(23):Sheet1|  Id:(23):B2",
                tree("=Sheet1!A1:Sheet1!B2"));
        // a quote inside a quoted sheet name is written twice
        assertEquals("Id:(0)| Id:(1a)|  Id:(23):'It''s'|  Id:(23):A1", tree("='It''s'!A1"));
        // one part relative with a negative offset, the other absolute
        assertEquals("Id:(0)| Id:(3)|  Id:(23):R[-1]C2|  Id:(23):R1C[-1]", tree("=R[-1]C2+R1C[-1]"));
    }

    @Test
    public void startForgetsTheSpacesAtTheEndOfThePreviousText() throws Exception {
        tree("=1 ");
        input.setText("=1");
        context.start(input);
        // A flag value of 0 shows that the space at the end of "=1 " was not carried into the next
        // parse.
        assertEquals(0, ((IdFormulaNode) context.parseTop().childAt(0)).getFlags());
    }
}
