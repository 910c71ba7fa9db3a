package com.tf.calc.base.formula;

/**
 * Token kinds of the formula lexer.
 */
public interface FormulaConstants {

    /** Names of the token kinds, indexed by kind. */
    String[] TOKEN_NAMES = {
        "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"*\"", "\"/\"", "\"+\"", "\"-\"", "\"%\"",
        "\"^\"", "\"=\"", "\"<>\"", "\"<\"", "\">\"", "\"<=\"", "\">=\"", "\"&\"", "\":\"", "\",\"",
        "\"{\"", "\"}\"", "\"(\"", "\")\"", "<FUNCTION>", "<SHEET>", "<NUMBER>", "<27>", "<28>", "<29>",
        "<30>", "<31>", "\"\\\"\"", "<CHAR>", "\"\\\"\\\"\"", "<STRING>", "\"#NULL!\"", "\"#DIV/0!\"",
        "\"#VALUE!\"", "\"#REF!\"", "\"#NAME?\"", "\"#NUM!\"", "\"#N/A\"", "\"TRUE\"", "\"FALSE\"",
        "<R1C1>", "<46>", "<IDENTIFIER>", "<48>", "<49>", "\"@\"", "\"\\uff20\"", "\";\""
    };
}
