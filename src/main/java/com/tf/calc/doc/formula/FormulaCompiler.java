package com.tf.calc.doc.formula;

import com.tf.calc.base.formula.FormulaInput;
import com.tf.calc.base.formula.FormulaParseException;
import com.tf.calc.base.formula.TokenMgrError;
import com.tf.calc.doc.Messages;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.exception.CalcException;
import com.tf.calc.doc.func.FormulaFunction;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * This class is creating a compiled form of a formula (String).
 */
public class FormulaCompiler implements FormulaConstants {

  /** parsing context */
  private FormulaContext parser;

  private FormulaInput input;

  private FormulaWriter encoder;

  private FormatConverter localizer;

  /**
   * These values are handed unchanged to FormulaWriter.setMode.
   */
  public static int MODE_DEFAULT = 0;

  public static int MODE_ALT = 1;

  /**
   * constructor
   */
  public FormulaCompiler(Workbook wbook) {
    // One input, parser and writer are reused by every compile call, so one instance must not
    // compile two formulas at once.
    input = new FormulaInput();
    parser = new FormulaContext(input);
    encoder = new FormulaWriter(wbook);
    localizer = new FormatConverter(this);
  }

  /**
   * compile the formula
   * 
   * @param formula
   * @return native code
   * @throws FormulaException
   */
  public final byte[] compile(String formula) throws FormulaException {
    return compile(formula, 0, 0, false, false, MODE_DEFAULT);
  }

  public final byte[] compile(String formula, int mode) throws FormulaException {
    return compile(formula, 0, 0, false, false, mode);
  }
  
  public final byte[] compile(String formula, int mode, boolean antiTokenType) throws FormulaException {
    return compile(formula, 0, 0, false, false, mode, antiTokenType);
  }

  public final byte[] compile(String formula, boolean isArrayFormula) throws FormulaException {
    return compile(formula, 0, 0, false, isArrayFormula, MODE_DEFAULT);
  }

  /**
   * adjust the token type of the tree for Excel,
   * starting from the first child of the root
   */
  private void prepareTree(OperatorNode root, boolean isArrayFormula) {
    // Only a root with id 0 and at least one child is adjusted. Anything else stays as parsed.
    if (root == null || root.getId() != 0 || root.childCount() == 0) {
      return;
    }

    IdFormulaNode node = (IdFormulaNode) root.childAt(0);

    // Only the low six bits are kept, then class 0x20 is added. For example, 0x41 becomes 0x21.
    if (node instanceof StringNode) {
      // note that node's value is just function name
      node.setId((byte) ((node.getId() & 0x3F) + 0x20));
    }
    adjustTokens(node, 1, isArrayFormula);
  }
  
  /**
   * sets the token classes of the given node and its descendants
   * (1: value, 2: reference)
   * @param node
   * @param arrayOption
   * @param isArrayFormula
   */
  private void adjustTokens(IdFormulaNode node, int arrayOption, boolean isArrayFormula) {
    if (node instanceof StringNode) {
      // In case of function name
      //
      FormulaFunction func = FunctionTable.getFunction(((StringNode) node).getText());

      // if the function is user-defined, we just visit its parameters
      // we can not decide its return type now
      if (func == null) {
        for (int i = 0; i < node.childCount(); i++) {
          adjustTokens((IdFormulaNode) node.childAt(i), arrayOption, isArrayFormula);
        }
        return;
      }

      // Reference class (2) is used for an array formula whose function does not return an array,
      // or when the caller already asked for class 2.
      boolean useRefClass = (isArrayFormula && (func.isArray() == false) || arrayOption == 2);

      for (int i = 0; i < node.childCount(); i++) {
        IdFormulaNode param = (IdFormulaNode) node.childAt(i);
        byte token = (byte) param.getId();
        int paramType = func.getParamType(i);

        if (param instanceof StringNode) {
          // The nested function's return type picks its class. Type 2 always gets 0x40, type 1
          // follows useRefClass, and any other type falls back to the outer parameter type.
          // A user-defined function is not in the table and takes the outer parameter type.
          FormulaFunction nested = FunctionTable.getFunction(((StringNode) param).getText());
          int fdType = nested == null ? 0 : nested.getReturnType();
          if (fdType == 1) {
            if (useRefClass) {
              param.setId((byte) (token & 0x3F) + 64);
              adjustTokens(param, 2, isArrayFormula);
            } else {
              param.setId((byte) (token & 0x3F) + 32);
              adjustTokens(param, 1, isArrayFormula);
            }
          } else if (fdType == 2) {
            param.setId((byte) (token & 0x3F) + 64);
            if (useRefClass) {
              adjustTokens(param, 2, isArrayFormula);
            } else {
              adjustTokens(param, 1, isArrayFormula);
            }
          } else {
            if (paramType == 2) {
              param.setId((byte) (token & 0x3f) + 64);
            } else if (paramType == 1) {
              param.setId((byte) (token & 0x3f) + 32);
            }

            if (useRefClass) {
              adjustTokens(param, 2, isArrayFormula);
            } else {
              adjustTokens(param, 1, isArrayFormula);
            }
          }
        } else if (PtgTypes.isOperator(token) && (token != 17 && token != 15)) {
          if (useRefClass) {
            adjustTokens(param, 2, isArrayFormula);
          } else {
            adjustTokens(param, 1, isArrayFormula);
          }
        } else if (paramType == 2) {
          adjustTokens(param, 2, isArrayFormula);
        } else if (paramType == 1) {
          if (arrayOption == 2) {
            adjustTokens(param, 2, isArrayFormula);
          } else if (useRefClass) {
            adjustTokens(param, 2, isArrayFormula);
          } else {
            adjustTokens(param, 1, isArrayFormula);
          }
        } else if (PtgTypes.hasTokenClass(token) && token == 32) {
          adjustTokens(param, arrayOption, isArrayFormula);
        }
      }
    } else if (node instanceof NamedNode) {
      // Names take the class the caller asked for. Options other than 1 or 2 leave the id
      // unchanged.
      if (PtgTypes.hasTokenClass((byte) node.getId())) {
        if (arrayOption == 1) {
          node.setId((byte) ((node.getId() & 0x3F) + 0x20));
        } else if (arrayOption == 2) {
          node.setId((byte) ((node.getId() & 0x3F) + 0x40));
        }
      }
    } else if (node instanceof NumberNode) {
    } else {
      if (node instanceof OperatorNode) {

        // 32 & 0x3F is 32, so this id becomes 96.
        if ((node.getId() == 32)) {
          node.setId((byte) ((node.getId() & 0x3F) + 0x40));
        }

      }
      // all other operators
      for (int i = 0; i < node.childCount(); i++) {
        IdFormulaNode child = (IdFormulaNode) node.childAt(i);
        if (child instanceof StringNode) {
          // 자식에 있는 Function 의 name 의 grouping 을 parent token에 따라 구한다.
          // (자신의 그룹을 같게 함..)
          if (arrayOption == 2) {
            child.setId((byte) (child.getId() & 0x3F) + 64);
          } else if (arrayOption == 1) {
            child.setId((byte) (child.getId() & 0x3F) + 32);
          }
        }

        adjustTokens(child, arrayOption, isArrayFormula);
      }
    }
  }
  
  private IdFormulaNode findBoundary(IdFormulaNode parent) {
    byte pid = (byte) parent.getId();
    if (pid == 0 || PtgTypes.isOperator(pid) || PtgTypes.isFunction(pid) || PtgTypes.isFunctionVar(pid)) {
      return parent;
    }

    return findBoundary((IdFormulaNode) parent.parent());
  }

  public final byte[] compile(String formula, int rowIndex, int colIndex, boolean shared,
      boolean isArrayFormula, int compilerMode) throws FormulaException {
    return compile(formula, rowIndex, colIndex, shared, isArrayFormula, compilerMode, false);
  }

  /**
   * compile the formula
   * 
   * @param formula
   * @return native code
   * @throws FormulaException
   */
  public final byte[] compile(String formula, int rowIndex, int colIndex, boolean shared,
      boolean isArrayFormula, int compilerMode, boolean antiTokenType) throws FormulaException {
    
    // Order matters: the text is localized before parsing, and the writer is reset and configured
    // before the tree is visited.
    try {
      // for Excel formula, localize the formula
      String lformula = localizer.convert(formula);

      input.setText(lformula);
      parser.start(input);

      encoder.reset();
      encoder.setRow(rowIndex);
      encoder.setCol(colIndex);
      encoder.setRelative(shared);
      encoder.setArrayFormula(isArrayFormula);
      encoder.setMode(compilerMode);
      encoder.setWrapRef(antiTokenType);
      
      OperatorNode root = parser.parseTop();
      prepareTree(root, isArrayFormula);
      root.accept(encoder, null);
      
    } catch (FormulaParseException pe) {
      String msg = parser.getErrorMessage();
      if (msg == null) {
        msg = Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR");
      }
      int beginIndex = parser.getErrorStart();
      int endIndex = parser.getErrorEnd();
      throw new FormulaException(msg, beginIndex, endIndex, null);
    } catch (FormulaRuntimeException fre) {
      throw new FormulaException(fre.getMessage(), 1, input.position - 1, null);
    } catch (CalcException e) {
      throw new FormulaException(e, e.getMessage(), 1, input.position - 1, null);
    } catch (Exception e) {
      String msg = Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR");
      throw new FormulaException(msg, 1, input.position - 1, null);
    } catch (TokenMgrError ffe) {
      String msg = Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR");
      throw new FormulaException(msg, 1, input.position - 1, null);
    }
    
    // The parser can record an error without throwing. In that case the partly encoded bytes
    // travel with the exception.
    if (parser.isError()) {
      byte[] native_ = encoder.toBytes();
      String msg = parser.getErrorMessage();
      if(msg == null) msg = Messages.getString("ID_MSG_FORMULA_CONTAINS_ERROR");
      int beginIndex =  parser.getErrorStart();
      int endIndex = parser.getErrorEnd();
      throw new FormulaException(msg, beginIndex, endIndex, native_);
    }

    // compose the byte stream
    return encoder.toBytes();
  }

  /**
   * Returns the format index the writer took in the last compile call.
   */
  public final short getLength() {
    return encoder.getFormatIndex();
  }

  /**
   * creates the native code for the given reference
   * 
   * @param wbook
   *          workbook
   * @param rowIndex
   *          row index
   * @param colIndex
   *          column index
   * @return
   */
  public final static byte[] createReference(Workbook wbook, int rowIndex, int colIndex) {
    // This builds an 11-byte stream: a short length of 9, then the byte 0x01 and two ints. This
    // matches the 2 + length header that FormulaParser reads.
    PtgBuffer ade = new PtgBuffer(wbook, 1 + 2 + 4 + 4);
    ade.writeShort((short) 9);
    ade.writeByte((byte) 0x01);
    ade.writeInt(rowIndex);
    ade.writeInt(colIndex);
    return ade.toByteArray();
  }
}
