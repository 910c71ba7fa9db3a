package com.tf.calc.base.formula;

/**
 * An omitted function argument, as in F(a,,b); the function's default is used in its place.
 */
public class MissingArgument {
}
