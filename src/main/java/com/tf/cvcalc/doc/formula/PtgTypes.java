/*
 * Tells token ids apart by value, so that callers need no table of their own. Ids of 0x20 and
 * above keep their class in bits 0x20 and 0x40. The private base helper folds every class to the
 * reference form, so each id predicate makes one comparison and still accepts all three classes.
 * Ids below 0x20 have no class and are tested directly. Every method is a pure static function of
 * the byte.
 */
package com.tf.cvcalc.doc.formula;

/**
 * Classifies token ids. Ids from 0x20 up come in three classes: reference (+0x00), value (+0x20)
 * and array (+0x40); the predicates on them accept every class.
 */
public class PtgTypes {

  /** The id in its reference class form; ids below 0x20 as they are. */
  private static int base(byte id) {
    // Masking with 0x1F drops the class bits and OR-ing 0x20 puts back the reference form: 0x44
    // gives 0x24 (isRef) and 0x5A gives 0x3A (isRef3d). The & 0xFF keeps an unclassed id
    // non-negative, so 0x80 stays 0x80 instead of -128 and matches none of the base comparisons.
    return (id & 0x60) == 0 ? id & 0xFF : (id & 0x1F) | 0x20;
  }

  /** The class as an offset from the reference form: 0, 0x20 or 0x40; 0 for ids without class. */
  public static byte getTokenClass(byte id) {
    // Subtracting 0x20 maps the class bits 0x20, 0x40 and 0x60 to 0, 0x20 and 0x40; for example
    // 0x45 has bits 0x40 and yields 0x20.
    return (byte) ((id & 0x60) == 0 ? 0 : (id & 0x60) - 0x20);
  }

  /**
   * True exactly when bit 0x20 or 0x40 is set; the high bit plays no part, so 0xA4 counts as
   * classed.
   */
  public static boolean hasTokenClass(byte id) {
    return (id & 0x60) != 0;
  }

  /** MissArg, Str, Err, Bool, Int, Num. */
  public static boolean isConstant(byte id) {
    // The byte is compared as signed, so any id of 0x80 or more is negative and matches none of
    // these ranges; the same holds for the other unclassed predicates.
    return id == 0x16 || id == 0x17 || (id >= 0x1C && id <= 0x1F);
  }

  /** Operators, Paren and constants (0x03-0x1F except Attr). */
  public static boolean isBasicToken(byte id) {
    return id >= 0x03 && id <= 0x1F && id != 0x19;
  }

  public static boolean isOperator(byte id) {
    return id >= 0x03 && id <= 0x14;
  }

  public static boolean isUnaryOperator(byte id) {
    return id >= 0x12 && id <= 0x14;
  }

  /**
   * The unary range 0x12-0x14 and this range 0x03-0x11 meet without overlap, so every id that
   * isOperator accepts falls in exactly one of them.
   */
  public static boolean isBinaryOperator(byte id) {
    return id >= 0x03 && id <= 0x11;
  }

  public static boolean isArithmeticOperator(byte id) {
    return id >= 0x03 && id <= 0x07;
  }

  public static boolean isComparisonOperator(byte id) {
    return id >= 0x09 && id <= 0x0E;
  }

  /** The range operator. */
  public static boolean isReferenceOperator(byte id) {
    return id == 0x11;
  }

  public static boolean isExp(byte id) {
    return id == 0x01;
  }

  public static boolean isTable(byte id) {
    return id == 0x02;
  }

  public static boolean isExpOrTable(byte id) {
    return id == 0x01 || id == 0x02;
  }

  public static boolean isSkipToken(byte id) {
    return false;
  }

  public static boolean isArray(byte id) {
    return base(id) == 0x20;
  }

  public static boolean isFunction(byte id) {
    return base(id) == 0x21;
  }

  public static boolean isFunctionVar(byte id) {
    return base(id) == 0x22;
  }

  public static boolean isName(byte id) {
    return base(id) == 0x23;
  }

  public static boolean isRef(byte id) {
    return base(id) == 0x24;
  }

  public static boolean isArea(byte id) {
    return base(id) == 0x25;
  }

  /** MemArea, MemErr, MemNoMem, MemFunc, MemAreaN, MemNoMemN. */
  public static boolean isMemToken(byte id) {
    // Because base runs first, one test covers all three classes of each mem token; 0x2A-0x2D, the
    // error and N references, lie between the two parts and are excluded.
    int b = base(id);
    return (b >= 0x26 && b <= 0x29) || b == 0x2E || b == 0x2F;
  }

  public static boolean isMemArea(byte id) {
    return base(id) == 0x26;
  }

  public static boolean isMemErr(byte id) {
    return base(id) == 0x27;
  }

  public static boolean isMemNoMem(byte id) {
    return base(id) == 0x28;
  }

  public static boolean isMemFunc(byte id) {
    return base(id) == 0x29;
  }

  public static boolean isRefErr(byte id) {
    return base(id) == 0x2A;
  }

  public static boolean isAreaErr(byte id) {
    return base(id) == 0x2B;
  }

  public static boolean isRefN(byte id) {
    return base(id) == 0x2C;
  }

  public static boolean isAreaN(byte id) {
    return base(id) == 0x2D;
  }

  public static boolean isMemAreaN(byte id) {
    return base(id) == 0x2E;
  }

  public static boolean isMemNoMemN(byte id) {
    return base(id) == 0x2F;
  }

  public static boolean isNameX(byte id) {
    return base(id) == 0x39;
  }

  public static boolean isRef3d(byte id) {
    return base(id) == 0x3A;
  }

  public static boolean isArea3d(byte id) {
    return base(id) == 0x3B;
  }

  public static boolean isRefErr3d(byte id) {
    return base(id) == 0x3C;
  }

  public static boolean isAreaErr3d(byte id) {
    return base(id) == 0x3D;
  }
}
