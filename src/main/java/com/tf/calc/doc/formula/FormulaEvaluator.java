/*
 * Evaluates a formula stored as a byte stream of tokens in postfix order, using an operand stack:
 * constants and references are pushed, and operators and functions pop their inputs and push one
 * result. The value left on top when the tokens end is the result. evaluateAt resets the
 * per-evaluation fields through initialize and then drives the main loop. Defined names run in a
 * fresh evaluator linked back through caller, and isEvaluating walks those links to stop names
 * that refer to each other. When arrayRange is set, applyOperator, applyUnary and callFunction
 * size a result grid with createResultArray and compute each cell through valueAt; otherwise they
 * work on single values. prepareArguments turns the raw popped operands into the forms each
 * function's argument formats ask for.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.base.formula.MissingArgument;
import com.tf.calc.base.func.FunctionException;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.func.ArgumentCollector;
import com.tf.calc.doc.func.FormulaFunction;
import com.tf.calc.doc.func.FunctionConstants;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.calc.doc.util.ValueUtil;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.base.util.NumberUtil;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.ExternalName;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.filter.BookLoader;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * Evaluates parsed formula tokens.
 */
public class FormulaEvaluator implements FormulaConstants, FunctionConstants {

    /** The sheet collection of the evaluating formula. */
    private Workbook workbook;

    /** The operand stack of the evaluator. */
    private ObjectStack operandStack;
    
    /** The function stack of the evaluator. */
    private ObjectStack functionStack;

    /** The formula reader. */
    private PtgBuffer formulaReader;
    
    /** value calc option */
    private boolean calcOption;

    /** The current sheet index. */
    private int sheetIndex;

    /** The base row index. */
    private int baseRow;

    /** The base column index. */
    private int baseCol;

    /** The array reference. */
    private SheetInfo arrayRange;

    /** The evaluator of the formula that uses the name this one evaluates; null for a formula. */
    private FormulaEvaluator caller;

    /** The primary argument collector. */
    ArgumentCollector primaryCollector;

    /** The secondary argument collector. */
    ArgumentCollector secondaryCollector;

    /**
     * Constructs a evaluator for the workbook.
     * 
     * @param workbook
     */
    public FormulaEvaluator(Workbook workbook) { 
        this.workbook = workbook;
        operandStack = new ObjectStack();
        functionStack = new ObjectStack();
        // The reader holds the position within whichever token array is loaded; initialize reloads
        // it for every evaluation, so one evaluator handles one formula at a time.
        formulaReader = new PtgBuffer(workbook);
        // Both collectors live as long as the evaluator and are reused on every call.
        // prepareArguments hands them the whole argument array for format codes 26 and 27.
        primaryCollector = new ArgumentCollector(this.workbook, 0x20000000, 0x220001);
        primaryCollector.setEnabled(false);
        secondaryCollector = new ArgumentCollector(this.workbook, 0, 0);
    }

    /**
     * Initializes the evaluator.
     * 
     * @param parsedTokens
     * @param sheetIndex
     * @param row
     * @param col
     * @param rangeInit
     * @param isArrayFormula
     */
    private void initialize(byte[] parsedTokens, int sheetIndex, int row, int col, SheetInfo rangeInit, boolean isArrayFormula) {
        // Reset and reload the reader so reading starts at the new array. isEvaluating later
        // compares this same array by reference to find cycles.
        formulaReader.reset();
        formulaReader.setData(parsedTokens);
        calcOption = workbook.getSheetSettings().isEnabled();
        this.sheetIndex = sheetIndex;
        this.baseRow	= row;
        this.baseCol	= col;
        // A null arrayRange is the test that applyOperator, applyUnary and callFunction use to
        // choose single-value work over cell-by-cell grids.
        this.arrayRange = (isArrayFormula) ? rangeInit : null;
        // Early returns from evaluateAt can leave operands behind, so both stacks are emptied here
        // rather than at the end.
        operandStack.clear(); // clear the operand stack
        functionStack.clear();  // clear the function stack
    }

    /**
     * True if the tokens are being evaluated by this evaluator or by one of its callers.
     */
    private boolean isEvaluating(byte[] tokens) {
        // Walks from this evaluator up through each name's caller to the formula evaluator, whose
        // caller is null. Example: if name A refers to B and B refers to A, the evaluator for B
        // finds A's array in its caller and reports true.
        for (FormulaEvaluator evaluator = this; evaluator != null; evaluator = evaluator.caller) {
            if (evaluator.formulaReader.getBytes() == tokens) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Evaluates tokens on the given sheet and returns the result as a RangeList. A RangeList is
     * returned as it is, and a plain SheetInfo is bound to the given sheet. A Ref3DInfo is bound
     * to its own sheet only when its first and last sheets match. Anything else, including a
     * reference across several sheets, gives null.
     */
    public final RangeList
    evaluateRef(byte token[], int sheet) {
        Object ref = evaluateAt(token, sheet);
        
        if (ref instanceof RangeList)
        {
            return (RangeList) ref;
        }
        
        if (ref instanceof SheetInfo)
        {
            // Ref3DInfo must be checked inside the SheetInfo branch because it is a SheetInfo
            // subclass; its own sheet replaces the parameter.
            if (ref instanceof Ref3DInfo)
            {
                Ref3DInfo cellRef = (Ref3DInfo) ref;
                
                if (cellRef.getFirstSheet() != cellRef.getLastSheet())
                {
                    return null;
                }
                else
                {
                    sheet = cellRef.getFirstSheet();
                }
            }
            
            return new RangeList(sheet, (SheetInfo) ref);
        }
        
        return null;
    }
    
    /**
     * Evaluates the parsed formula.
     * 
     * @param token   
     */
    public final Object 
    evaluate(byte token[]) {
        // Uses sheet 0 and base cell row 0, column 0, with no array range.
        return evaluateAt(token, 0);
    }

    /**
     * Evaluates a stored cell formula on its own sheet, using its own row and column as the base
     * cell, so relative RefN and AreaN tokens resolve against that cell; the formula is never
     * treated as an array formula.
     */
    public final Object 
    evaluateFormula(DocFormula formula) {
    	return evaluateAt(formula.getFormulaTokens(), formula.getSheetIndex(), formula.getRow(), formula.getCol(), null, false);
    }

    /**
     * Evaluates the parsed formula at the sheet.
     * 
     * @param parsedTokens
     * @param sheetIndex
     */
    public final Object 
    evaluateAt(byte parsedTokens[], int sheetIndex) {
        // With base cell 0,0 and no range, relative tokens resolve from the sheet's first row and
        // column, and operators work on single values.
        return evaluateAt(parsedTokens, sheetIndex, 0, 0, null, false);
    }

    /**
     * Evaluates the parsed formula, returns the evaluated value
     * 
     * @param parsedTokens
     * @param sheetIndex
     * @param row
     * @param col
     * @param rangeInit
     * @param isArrayFormula
     */
    public final Object 
    evaluateAt(byte parsedTokens[], int sheetIndex, int row, int col, SheetInfo rangeInit, boolean isArrayFormula) {
        initialize(parsedTokens, sheetIndex, row, col, rangeInit, isArrayFormula);

        // The first two bytes give the byte length of the token part, and adding 2 skips that
        // length field itself. Example: a stored length of 7 means the tokens fill positions 2 to
        // 8 and the loop stops at 9.
        int endPtgs = formulaReader.readUShort() + 2;
        // position of the extra data that follows the tokens
        int arrayDataPosition = endPtgs;
        		
        try {
            
            while (formulaReader.getPosition() < endPtgs) {

                byte token = formulaReader.readByte();

                // Token 19 negates and token 20 takes a percentage (see unaryValue). A failure is
                // pushed as an error value so that later tokens can still use or ignore it.
                if (token == 19 || token == 20) {
                    // unary operators
                    Object operand = operandStack.pop();
                    try {
                    operandStack.push(applyUnary(operand, token));
                    } catch (FunctionException e) {
                        operandStack.push(new ErrorValue(e.getErrorCode()));
                    }
                } else if (PtgTypes.isBinaryOperator(token)) {
                    Object rightOperand, leftOperand;
                    // The right operand was pushed last, so it comes off first.
                    rightOperand = operandStack.pop();
                    leftOperand = operandStack.pop();
                    // Both tokens build a RangeList from the left operand: 16 appends the right
                    // operand's ranges and 15 narrows the list to its overlap with them. Unlike
                    // most operators, a bad input here returns an error for the whole formula
                    // instead of pushing one.
                    if (token == 15 || token == 16) {
                        RangeList arrayRef = null;

                        // A 3D reference across more than one sheet cannot become a RangeList, so
                        // evaluation stops with error code 3.
                        if (leftOperand instanceof Ref3DInfo) {
                            Ref3DInfo cellRef = (Ref3DInfo) leftOperand;
                            if (cellRef.getFirstSheet() != cellRef.getLastSheet()) {
                                return new ErrorValue((byte) 3);
                            }

                            arrayRef = new RangeList(cellRef.getFirstSheet(), cellRef);
                        } else if (leftOperand instanceof SheetInfo) {
                            SheetInfo range = (SheetInfo) leftOperand;
                            // A plain range always belongs to the sheet being evaluated.
                            arrayRef = new RangeList(sheetIndex, range);
                        } else if (leftOperand instanceof RangeList) {
                            // An existing list is changed in place by the add or intersect below
                            // and pushed again.
                            arrayRef = (RangeList) leftOperand;
                        } else if (leftOperand instanceof ErrorValue) {
                            return (ErrorValue) leftOperand;
                        } else {
                            return new ErrorValue((byte) 2);
                        }

                        if (rightOperand instanceof Ref3DInfo) {
                            Ref3DInfo cellRef = (Ref3DInfo) rightOperand;
                            // The right 3D reference must lie on exactly the list's sheet;
                            // otherwise error code 2 ends the evaluation.
                            if (arrayRef.getSheetIndex() != cellRef.getFirstSheet() || arrayRef.getSheetIndex() != cellRef.getLastSheet()) {
                                return new ErrorValue((byte) 2);
                            }
                            if (token == 16) {
                                arrayRef.add(cellRef);
                            } else {
                                // Only the last range in the list is tested for overlap. Example:
                                // a list holding rows 0–1, columns 0–1, intersected with rows 2–3,
                                // columns 2–3, does not overlap, so error code 0 is returned.
                                if (arrayRef.get(arrayRef.size() - 1).intersects(cellRef) == false) {
                                    return new ErrorValue((byte) 0);
                                }
                                arrayRef.intersect(cellRef);
                            }
                        } else if (rightOperand instanceof SheetInfo) {
                            SheetInfo range = (SheetInfo) rightOperand;
                            // The right range is on the current sheet, so the list must be too.
                            if (sheetIndex != arrayRef.getSheetIndex())
                            {
                                return new ErrorValue((byte) 2);
                            }
                            if (token == 16) {
                                arrayRef.add(range);
                            } else {
                                if (arrayRef.get(arrayRef.size() - 1).intersects(range) == false) {
                                    return new ErrorValue((byte) 0);
                                }
                                arrayRef.intersect(range);
                            }
                        } else if (rightOperand instanceof RangeList) {
                        	// Two lists combine only on the same sheet. Here the intersection goes
                        	// through intersectAll, with no overlap test first.
                        	if (arrayRef.getSheetIndex() != ((RangeList) rightOperand).getSheetIndex()) {
                        		return new ErrorValue((byte) 2);
                        	} else {
                                if (token == 16) {
                                    arrayRef.addAll((RangeList) rightOperand);
                                } else {
                                    arrayRef.intersectAll((RangeList) rightOperand);
                                }
                        	}
                        } else if (rightOperand instanceof ErrorValue) {
                            return (ErrorValue) rightOperand;
                        } else {
                            return new ErrorValue((byte) 2);
                        }
                        // push the result of the reference expression
                        operandStack.push(arrayRef);
                        
                    } else if (token == 17) {

                        // Token 17 extends one reference to cover the other. An error on the left
                        // wins over one on the right, and the error is pushed rather than
                        // returned, so evaluation goes on.
                        if (leftOperand instanceof ErrorValue || rightOperand instanceof ErrorValue) { 
                            // If either operand is an error, the answer is an error.  
                            operandStack.push(leftOperand instanceof ErrorValue ? leftOperand : rightOperand);
                        } else {
                            // reference op with sheet

                            if (leftOperand instanceof Ref3DInfo && rightOperand instanceof Ref3DInfo) {
                                Ref3DInfo leftCellRef = (Ref3DInfo) leftOperand;
                                Ref3DInfo rightCellRef = (Ref3DInfo) rightOperand;
                                // Only the first sheets are compared before extending.
                                if (leftCellRef.getFirstSheet() == rightCellRef.getFirstSheet()) {
                                    // extend changes the left reference in place, and that same
                                    // object becomes the result.
                                    leftCellRef.extend(rightCellRef);
                                    // push the result of the reference expression
                                    operandStack.push(leftCellRef); 
                                } else {
                                    // references on different sheets produce an error
                                    operandStack.push(new ErrorValue((byte) 2));
                                }
                            } else if (leftOperand instanceof Ref3DInfo && rightOperand instanceof SheetInfo) {
                                Ref3DInfo leftCellRef = (Ref3DInfo) leftOperand; 
                                SheetInfo rightRange = (SheetInfo) rightOperand;
                                // A plain range belongs to the current sheet, so the 3D reference
                                // must start on it.
                                if (leftCellRef.getFirstSheet() == sheetIndex) {
                                    leftCellRef.extend(rightRange);     
                                    // push the result of the reference expression
                                    operandStack.push(leftCellRef); 
                                } else {
                                    operandStack.push(new ErrorValue((byte) 2));
                                }
                            } else if (leftOperand instanceof SheetInfo && rightOperand instanceof Ref3DInfo) {
                                Ref3DInfo rightCellRef = (Ref3DInfo) rightOperand; 
                                SheetInfo leftRange = (SheetInfo) leftOperand;
                                if (rightCellRef.getFirstSheet() == sheetIndex) {
                                    // The right 3D reference is the one extended, so the result
                                    // keeps its sheet information.
                                    rightCellRef.extend(leftRange);     
                                    // push the result of the reference expression
                                    operandStack.push(rightCellRef); 
                                } else {
                                    operandStack.push(new ErrorValue((byte) 2));
                                }
                            } else if (leftOperand instanceof SheetInfo && rightOperand instanceof SheetInfo) {
                                SheetInfo leftRange = (SheetInfo) leftOperand;
                                SheetInfo rightRange = (SheetInfo) rightOperand;
                                // Two plain ranges on the current sheet always combine.
                                leftRange.extend(rightRange);
                                // push the result of the reference expression
                                operandStack.push(leftRange); 
                            } else {
                                // If either operand is not a reference, the answer is an error.  
                                operandStack.push(new ErrorValue((byte) 2));
                            }
                        }
                    } else {
                        // An operator's error is an operand like a function's, so IF's other
                        // branch still wins.
                        try {
                        operandStack.push(applyOperator(leftOperand, rightOperand, token));
                        } catch (FunctionException e) {
                            operandStack.push(new ErrorValue(e.getErrorCode()));
                        }
                    }
                } else if (PtgTypes.isConstant(token)) {

                    // operands with constant values
                    if (token == 22) {
                        // Token 22 stands for an omitted argument. prepareArguments later replaces
                        // the marker with the function's default or rejects it.
                        operandStack.push(new MissingArgument());
                    } else if (token == 23) {
                        // String
                        int length = formulaReader.readUByte();
                        // A one-byte character count, so at most 255 characters, followed by
                        // UTF-16LE characters with no byte-order mark.
                        String str = formulaReader.readString(length, "UnicodeLittleUnmarked");

                        operandStack.push(str);
                    } else if (token == 28) {
                        byte errorCode = formulaReader.readByte();
                        // The byte is turned into an ErrorValue through ErrorValue.valueOf and
                        // pushed as an operand.
                        operandStack.push(ErrorValue.valueOf(errorCode));
                    } else if (token == 29) {
                        Boolean bool = new Boolean(formulaReader.readBoolean());
                        operandStack.push(bool);
                    } else if (token == 30) {
                        // Token 30 is an unsigned 16-bit integer, 0 to 65535. It is pushed as a
                        // Double, so every number from a constant is a Double.
                        Double num = new Double(formulaReader.readUShort());
                        operandStack.push(num);
                    } else if (token == 31) {
                        // Token 31 carries a full 8-byte double.
                        Double num = new Double(formulaReader.readDouble());
                        operandStack.push(num);
                    }
                } else if (token == 25) {
                    byte type = formulaReader.readByte();
                    // The choose subtype's two bytes are the count of its offset table, read below.
                    formulaReader.skip(type == 4 ? 0 : 2);

                    // The offset table has one more two-byte entry than its count. Example: a
                    // count of 3 skips (3 + 1) × 2 = 8 bytes.
                    if (type == 4) {
                        // skip the offset table
                        final int numBytes = (formulaReader.readUShort() + 1) * 2;
                        formulaReader.skip(numBytes);
                    } else if (type == 16) {
                        // sum of the single operand on the stack
                        FormulaFunction sumFunc;

                        // Subtype 16 applies function table entry 4 to the single popped operand,
                        // with strict argument checks and the current array range. Other subtypes
                        // only skip their bytes.
                        sumFunc = FunctionTable.getFunction(4);
                        Object param[] = new Object[1];
                        param[0] = operandStack.pop(); 
                        try {
                        Object args[] = prepareArguments(sumFunc, param, true, arrayRange);

                        operandStack.push(FunctionTable.getFunction(4).evaluate(workbook, args, sheetIndex, baseRow, baseCol));
                        } catch (FunctionException e) {
                            operandStack.push(new ErrorValue(e.getErrorCode()));
                        }
                    }
                } else if (PtgTypes.isRef(token)) {
                    // reference
                    SheetInfo range = new SheetInfo();
                    // Ref and Area tokens hold absolute positions; RefN and AreaN are read
                    // relative to the row and column passed to evaluateAt.
                    formulaReader.readRef(range);
                    operandStack.push(range);                  
                } else if (PtgTypes.isRefN(token)) {
                    SheetInfo range = new SheetInfo();
                    // row and col are the base cell passed in, the same values stored in baseRow
                    // and baseCol.
                    formulaReader.readRefN(range, row, col);
                    operandStack.push(range);                  
                } else if (PtgTypes.isArea(token)) {
                    SheetInfo range = new SheetInfo();
                    formulaReader.readArea(range);
                    operandStack.push(range);
                } else if (PtgTypes.isAreaN(token)) {
                    SheetInfo range = new SheetInfo();  
                    formulaReader.readAreaN(range, row, col);
                    operandStack.push(range);                  
                } else if (PtgTypes.isFunction(token)) {
                    // function with a fixed argument count
                    int iftab = formulaReader.readUShort();
                    // A fixed-argument function token carries no count, so the function's minimum
                    // argument count is the number of operands popped. An index missing from the
                    // table ends evaluation with null.
                    FormulaFunction func = FunctionTable.getFunction(iftab);

                    if (func != null) {
                        callFunction(func, func.getMinArgs(), true, arrayRange);
                    } else {
                        // Cannot understand the function
                        return null;
                    }
                } else if (PtgTypes.isFunctionVar(token)) {
                    // function
                    FormulaFunction func;
                    // A variable-argument token gives the argument count (one byte) and then the
                    // function index (two bytes).
                    int argNum = formulaReader.readUByte();
                    int iftab = formulaReader.readUShort();
                    try {
                        // custom function
                        if (iftab == 0xFF) {
                            // Index 0xFF calls a function pushed earlier on functionStack by a
                            // NameX token. The token's count includes that name, which is not on
                            // the operand stack, so one is taken off: a count of 3 pops 2
                            // operands.
                            func = (FormulaFunction) functionStack.pop();
                            argNum--;

                            if (func == null) {
                                return new ErrorValue((byte) 4);
                            }
                            // Non-strict checking lets prepareArguments report too few arguments
                            // and too many arguments as different errors.
                            callFunction(func, argNum, false, arrayRange);
                        } else {
                            func = FunctionTable.getFunction(iftab);

                            if (func == null) {
                                return new ErrorValue((byte) 4);
                            }
                            callFunction(func, argNum, true, arrayRange);
                        }
                    } catch (FunctionException e) {
                        // A FunctionException passes through unchanged to the outer catch, which
                        // returns its error code as the formula's result. Any other exception
                        // becomes error code 4 there.
                        throw e;
                    } catch (Exception e) {
                        throw new FunctionException((byte) 4);
                    }
                } else if (token == 21) {
                    // parentheses need no evaluation
                } else if (PtgTypes.isRef3d(token)) {
                    // reference
                    Ref3DInfo cellRef = new Ref3DInfo();
                    
                    // When readRef3d returns true, the reference is looked up through the
                    // extern-sheet and external-book tables, and its value is read and pushed at
                    // once. Otherwise the reference itself is pushed.
                    if (formulaReader.readRef3d(cellRef)) {
                        int refSheetNo = cellRef.getExternSheetIndex();
                        ExternSheet sheet;
                        ExternalBook externalBook;
                        Workbook loadedBook = null;
                        
                        sheet = workbook.getExternSheets().get(refSheetNo);
                        externalBook = workbook.getExternalBooks().get(sheet.getBookIndex());
                        
                        try {
                            // If the book cannot be loaded, loadedBook stays null and the value is
                            // still asked of the ExternalBook with that null.
                            loadedBook = BookLoader.load(externalBook.getPath()); 
                        } catch (Exception e) {
                            loadedBook = null;
                        }
               
                        Object value;
                        
                        value = externalBook.getValue(sheet.getFirstSheet(), 
                                        loadedBook,
                                        cellRef.getFirstRow(), cellRef.getFirstCol()
                                        );
                        
                        // Integers become Doubles so that operators see the same numeric type as
                        // constants give.
                        if (value instanceof Integer) {
                            Integer num = (Integer) value;
                            value = new Double(num.doubleValue());
                        }
                        
                        operandStack.push(value);
                    } else {
                        // A negative or 0xFFFF first sheet ends the evaluation with error code 3.
                        if (cellRef.getFirstSheet() < 0 || cellRef.getFirstSheet() == 0xFFFF) {
                            return new ErrorValue((byte) 3);
                        }
                        // The unresolved reference is pushed; its cells are read later by valueAt,
                        // resolveValue or argument conversion.
                        operandStack.push(cellRef);
                    }
                } else if (PtgTypes.isArea3d(token)) {

                    Ref3DInfo cellRef = new Ref3DInfo();
                    
                    if (formulaReader.readArea3d(cellRef)) {
                        int refSheetNo = cellRef.getExternSheetIndex();
                        ExternSheet sheet;
                        ExternalBook externalBook;
                        Workbook loadedBook = null;
                        
                        sheet = workbook.getExternSheets().get(refSheetNo);
                        externalBook = workbook.getExternalBooks().get(sheet.getBookIndex());
                        
                        try {
                             loadedBook = BookLoader.load(externalBook.getPath()); 
                        } catch (Exception e) {
                            loadedBook = null;
                        }
                        
                        Object value[][];
                        
                        // The whole block from first to last row and column is read as a grid of
                        // values.
                        value = externalBook.getValues(sheet.getFirstSheet(),
                                        loadedBook,
                                        cellRef.getFirstRow(), cellRef.getLastRow(),
                                        cellRef.getFirstCol(), cellRef.getLastCol() 
                                        );
                        
                        // Integers in the block are changed to Doubles in place.
                        for (int i = 0; i < value.length; ++i) {
                            for (int j = 0; j < value[i].length; ++j) {    
                                if (value[i][j] instanceof Integer) {
                                    Integer num = (Integer) value[i][j];
                                    value[i][j] = new Double(num.doubleValue());
                                }
                            }
                        }
                        
                        operandStack.push(value);
                    } else {
                        // The same sheet-index test as for single 3D references.
                        if (cellRef.getFirstSheet() < 0 || cellRef.getFirstSheet() == 0xFFFF) {
                            return new ErrorValue((byte) 3);
                        }
                        
                        operandStack.push(cellRef);
                    }
                } else if (PtgTypes.isArray(token)) {
                    // array constant

                    int coln;
                    int rown;
                    // Both sizes are stored minus one: one byte for columns, so at most 256, and
                    // two bytes for rows. Example: stored 2 and 0 give 3 columns and 1 row.
                    coln = formulaReader.readUByte() + 1;
                    rown = formulaReader.readUShort() + 1;

                    formulaReader.skip(4);

                    // 현재 읽은 formula data stream에 대한 포인터를 저장한다.
                    int formulaReaderPosBackup = formulaReader.getPosition();
                    
                    // extra data stream을 참조하기 위해 포인터를 이동한다.
                    formulaReader.setPosition(arrayDataPosition);
                    // skip the reserved field
                    formulaReader.skip(3);
                    
                    // Values are stored row by row: all columns of row 0, then row 1, and so on.
                    Object value[][] = new Object[rown][coln];
                    
                    for (int i = 0; i < rown; i++) {
                        for (int j = 0; j < coln; j++) {
                            // Each value starts with a type byte: 1 is a double, 2 is a counted
                            // string, and 4 (boolean) and 16 (error) are each padded to eight
                            // bytes by the skip(7). Any other type byte reads nothing more and
                            // leaves the element null.
                            byte dataType = formulaReader.readByte();
                            Object extraData = null;
                            if (dataType == 1) {
                                extraData = new Double(formulaReader.readDouble());
                            } else if (dataType == 2) {
                                int len = formulaReader.readUByte();
                                String str = formulaReader.readString(len, "UnicodeLittleUnmarked");
                                
                                extraData = str;
                            } else if (dataType == 4) {
                                int bln = formulaReader.readBoolean() ? 1 : 0;
                                extraData = new Boolean(bln == 1);
                                // skip the rest of the record
                                formulaReader.skip(7);
                            } else if (dataType == 16) {
                                byte cerror = formulaReader.readByte();
                                Object error = ErrorValue.valueOf(cerror);
                                extraData = error;
                                // skip the rest of the record
                                formulaReader.skip(7);
                            }
                            
                            value[i][j] = extraData;
                        }
                    }

                    // Remember where this constant's data ended so that the next array constant in
                    // the same formula starts there.
                    arrayDataPosition = formulaReader.getPosition();
                    
                    // extra data stream이 아닌 formula data stream을 읽기 위해 포인터를 원래 값으로 되돌린다.
                    formulaReader.setPosition(formulaReaderPosBackup);
                    
                    // push the extra data onto the stack
                    operandStack.push(value);
                } else if (PtgTypes.isName(token)) {
                    // defined name of this workbook
                    int nameIndex = formulaReader.readUShort();
                    NameRecord nameRecord = null;
                    
                    try {
                        // The token's name index counts from 1, so index 1 gives the workbook's
                        // first name.
                        nameRecord = workbook.getName(nameIndex - 1);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // An unknown index leaves nameRecord null; #NAME? is pushed below.
                    }
                    
                    if (nameRecord != null && nameRecord.getFormulaBytes() != null) {
                        byte tokens[] = nameRecord.getFormulaBytes();
                        // A separate evaluator leaves this one's stacks and reader untouched. The
                        // caller link lets a deeper name find this formula's tokens through
                        // isEvaluating.
                        FormulaEvaluator nameEvaluator = new FormulaEvaluator(workbook);
                        nameEvaluator.caller = this;
                        // A name whose token array is being evaluated here or by a caller, as with
                        // names that refer to each other, is caught; the check compares identity.
                        if (isEvaluating(tokens)) { // to prevent to make StackOverFlow Error
                            // The cycle's value is replaced by error code 4 and the loop goes on
                            // to the next token.
                            operandStack.push(new ErrorValue((byte) 4));
                            continue;
                        }
                        // A name is evaluated on the current sheet with base cell 0,0 and no array
                        // range, whatever the calling cell is.
                        Object ret = nameEvaluator.evaluateAt(tokens, sheetIndex);
                        // The nested evaluator returns null for an unknown function or for an
                        // exception it caught; that becomes error code 4 here.
                        if (ret == null) {
                            operandStack.push(new ErrorValue((byte) 4));
                            continue;
                        }
                        operandStack.push(ret);
                        continue;
                    }
                    operandStack.push(new ErrorValue((byte) 4));
                } else if (PtgTypes.isNameX(token)) {
                    // external name: a defined name of this workbook or a named function
                    int refSheetNo = formulaReader.readUShort();
                    // Two unsigned shorts: an index into the extern-sheet table, then a name
                    // number.
                    int nameNo = formulaReader.readUShort();
                    ExternSheet sheetInfo;
                    
                    sheetInfo = (ExternSheet) workbook.getExternSheets().get(refSheetNo);
                    
                    // For an internal book with a number below the name count, the name is
                    // evaluated like a Name token, except that nameNo is used as a zero-based
                    // index without subtracting 1.
                    if (((ExternalBook) workbook.getExternalBooks().get(sheetInfo.getBookIndex())).isInternal() && nameNo < workbook.getNameCount()) {
                        NameRecord nameRecord;
                        byte tokens[];
                        FormulaEvaluator nameEvaluator;
                        Object ret;
                        
                        nameRecord = workbook.getName(nameNo);
                        if (nameRecord.getFormulaBytes() == null) {
                            operandStack.push(new ErrorValue((byte) 4));
                            continue;
                        }
                        tokens = nameRecord.getFormulaBytes();
                        nameEvaluator = new FormulaEvaluator(workbook);
                        nameEvaluator.caller = this;
                        if (isEvaluating(tokens)) { // to prevent to make StackOverFlow Error
                            operandStack.push(new ErrorValue((byte) 4));
                            continue;                            
                        }
                        ret = nameEvaluator.evaluateAt(tokens, sheetIndex);
                        if (ret != null) {
                            operandStack.push(ret);
                        } else {
                            operandStack.push(new ErrorValue((byte) 4));
                        }
                    } else {
                        ExternalName nameRecordInfo;
                        
                        // Otherwise the external name's text is looked up as a function. A match
                        // is pushed on functionStack for a later variable-argument token with
                        // index 0xFF. An unknown function name ends evaluation with error code 4,
                        // and a missing external name pushes nothing.
                        nameRecordInfo = workbook.getExternalName(refSheetNo, nameNo);
                        
                        if (nameRecordInfo != null) {
                            FormulaFunction funcObj = FunctionTable.getFunction(nameRecordInfo.getName());

                            if (funcObj == null) {
                                return new ErrorValue((byte) 4);
                            }
                            
                            functionStack.push(funcObj);
                        }
                    }    
                } else if (PtgTypes.isExp(token)) {
                    // array or shared formula stored for the given cell
                    int expRow = formulaReader.readInt();
                    // Two 4-byte ints give the cell that holds the array or shared formula these
                    // tokens point to.
                    int expCol = formulaReader.readInt();
                    SheetModel calcSheet = (SheetModel) workbook.getSheet(sheetIndex);
                    // Array formulas are looked up first, so an array formula at that cell wins
                    // over a shared formula there.
                    SharedFormula record = calcSheet.getArrayFormulas().get(expRow, expCol);
                    boolean isArray;
                    if (record == null) {
                        record = calcSheet.getSharedFormulas().get(expRow, expCol);
                        isArray = false;
                    } else {
                        isArray = true;
                    }
                    if (record == null) {
                        return new ErrorValue((byte) 3);
                    }
                    // The stored formula's result is returned at once, and any tokens after this
                    // one are not read. The current row and column are passed, so the shared
                    // tokens' relative references resolve against this cell. Only an array formula
                    // keeps its range as arrayRange.
                    return evaluateAt(record.getBytes(), sheetIndex, row, col, record.getRange(), isArray);
                } else if (PtgTypes.isMemFunc(token)) {
                    // Only the two-byte field is skipped; the tokens after it are then read by the
                    // loop like any others.
                    formulaReader.skip(2); // skip
                } else if (PtgTypes.isRefErr(token) || PtgTypes.isAreaErr(token) || PtgTypes.isRefErr3d(token) || PtgTypes.isAreaErr3d(token)) {
                    // Reference tokens marked as errors end evaluation with error code 3, and
                    // their bytes are not read.
                    return new ErrorValue((byte) 3);
                } else if (PtgTypes.isTable(token)) {
                    return new ErrorValue((byte) 3);
                }
                else if (PtgTypes.isMemToken(token))
                {
                	formulaReader.skip(2);
                }
            }
            // The top of the stack is the result; anything left beneath it is dropped at the next
            // initialize.
            return operandStack.pop();
        } catch (ArrayIndexOutOfBoundsException e) {
            // An ArrayIndexOutOfBoundsException from anywhere in the loop marks the workbook as
            // not valid and yields null.
            workbook.setValid(false);
            return null;
        } catch (FunctionException e) {
            // Errors that escape the loop, such as those rethrown by the variable-argument branch,
            // become the formula's error value.
            return new ErrorValue(e.getErrorCode());
        } catch (Exception e) {
            // Any other exception is printed to standard error and gives null, the same result as
            // an unknown fixed-argument function.
            e.printStackTrace();
            System.err.println(e);
            return null;
        }
    }

    /**
     * Creates the result array sized by the array operands.
     * @param valInvals
     * @param operands
     */
    private Object[][] createResultArray(int[] valInvals, Object operands[]) {
        // Each dimension starts at 1. The first operand longer than 1 in a dimension sets it, and
        // later ones can only shrink it to the smaller length. Example: a 3x1 range and a 1x4
        // array give 3x4; a 3x2 range and a 5x2 array give 3x2.
        int maxRow = 1, maxCol = 1;

        for (int i = 0; i < operands.length; ++i) {
            // With a type list, only operands whose type is 1 count toward the size, unless the
            // list is the single entry 4, which counts every operand. A null list, as the
            // operators pass, counts all of them.
            if (valInvals != null 
                && (i < valInvals.length && valInvals[i] == 1) == false
                && (valInvals.length == 1 && valInvals[0] == 4) == false) {
                 continue;
            }

            // This branch also takes Ref3DInfo, a SheetInfo subclass. Scalars, RangeLists and
            // other types do not affect the size.
            if (operands[i] instanceof SheetInfo) {
                SheetInfo range = (SheetInfo) operands[i];
                if (range.getRowCount() > 1) {
                    maxRow = (maxRow == 1)
                        ? range.getRowCount() : Math.min(maxRow, range.getRowCount());
                }
                if (range.getColCount() > 1) {
                    maxCol = (maxCol == 1)
                             ? range.getColCount()
                             : Math.min(maxCol, range.getColCount());
                }
            } else if (operands[i] instanceof Object[][]) {
                Object array[][] = (Object[][]) operands[i];
                if (array.length > 1) {
                    maxRow = (maxRow == 1)
                             ? array.length
                             : Math.min(maxRow, array.length);
                }
                // The column count is read from the first row.
                if (array[0].length > 1) {
                    maxCol = (maxCol == 1)
                             ? array[0].length
                             : Math.min(maxCol, array[0].length);
                }
            } else if (operands[i] instanceof double[][]) {
                double array[][] = (double[][]) operands[i];
                if (array.length > 1) {
                    maxRow = (maxRow == 1)
                             ? array.length
                             : Math.min(maxRow, array.length);
                }
                if (array[0].length > 1) {
                    maxCol = (maxCol == 1)
                             ? array[0].length
                             : Math.min(maxCol, array[0].length);
                }
            }
        }

        return new Object[maxRow][maxCol];
    }

    /**
     * Applies the operator to the given atomic value and returns the result value.
     * @param obj1
     * @param obj2
     * @param token
     * @param row
     * @param col
     * @throws FunctionException
     */
    private final Object 
    applyOperatorAt(Object obj1, Object obj2, byte token, int row, int col) 
    throws FunctionException {
        try {
        	// Both operands are first reduced to the single value at this grid cell, so
        	// binaryOperation never sees a reference.
        	return binaryOperation(valueAt(obj1, row, col), valueAt(obj2, row, col), token);
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Applies the operator to the given object and returns the result value.
     * @param obj1
     * @param obj2
     * @param token
     * @throws FunctionException
     */
    private final Object 
    applyOperator(Object obj1, Object obj2, byte token) 
    throws FunctionException {

        try {
            Object value = null;

            // In an array formula each grid cell is computed from the values of both operands at
            // that cell. Example: a 3x1 range plus 10 gives a 3x1 grid whose row i is the range's
            // row i plus 10.
            if (arrayRange != null) {
                Object grid[][] = createResultArray(null, new Object[]{obj1, obj2});
                for (int i = 0; i < grid.length; ++i) {
                    for (int j = 0; j < grid[0].length; ++j) {
                        grid[i][j] = applyOperatorAt(obj1, obj2, token, i, j);
                    }
                }
                
                value = grid;
            } else {

				// Outside array formulas a reference must be one cell; a larger one throws, and
				// the operator gives that error.
				obj1 = resolveValue(obj1);
				obj2 = resolveValue(obj2);
				
                // Once resolved, Object[][] values such as array constants, external blocks and
                // converted double grids are combined element by element; the helpers decide the
                // result's size.
                if (obj1 instanceof Object[][]) {
                    Object array[][] = (Object[][]) obj1;
                    if (obj2 instanceof Object[][]) {
                        Object array2[][] = (Object[][]) obj2;
                        value = applyArrayToArray(array, array2, token);
                    } else {
                        value = applyArrayToScalar(array, obj2, token);
                    }
                } else if (obj2 instanceof Object[][]) {
                    Object array[][] = (Object[][]) obj2;
                    value = applyScalarToArray(obj1, array, token);
                } else {
                    // Two single values; a failure comes back as an ErrorValue, not as an
                    // exception.
                    value = binaryOperation(obj1, obj2, token);
                }
            }

            return value;

        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Resolves the object value at a specific cell; resolves sheet info object to the cell value.
     * @param o
     * @param row
     * @param col
     */
    private Object valueAt(Object o, int row, int col)
      throws FunctionException
    {
    	// Ref3DInfo is checked before SheetInfo because it is a subclass and must read from its
    	// own sheet. A single cell gives the same value at every grid position, and a blank cell
    	// gives null.
    	if (o instanceof Ref3DInfo)
    	{
    		Ref3DInfo cellRef = (Ref3DInfo) o;
    		
    		if (cellRef.isSingleCell())
    		{
    			SheetModel firstSheet = workbook.getSheet(cellRef.getFirstSheet());

            	if (firstSheet.isBlank(cellRef.getFirstRow(), cellRef.getFirstCol())) {
            		return null;
            	}

                return ValueUtil.getReferenceValue(workbook, cellRef);
    		}
        	// A multi-cell 3D reference is indexed from its first sheet only.
        	return cellValueAt(cellRef.getFirstSheet(), cellRef, row, col);
    	}
    	else if (o instanceof SheetInfo)
        {
    		SheetInfo range = (SheetInfo) o;
    		
    		if (range.isSingleCell())
    		{
    			// Plain references always read the sheet being evaluated.
    			SheetModel firstSheet = workbook.getSheet(sheetIndex);

            	if (firstSheet.isBlank(range.getFirstRow(), range.getFirstCol())) {
            		return null;
            	}

                return ValueUtil.getRangeValue(workbook, sheetIndex, range);
    		}
        	return cellValueAt(sheetIndex, range, row, col);
        }
        else if (o instanceof Object[][])
        {
        	Object array[][] = (Object[][]) o;
        	
        	// A 1x1 array repeats its only element at every grid position, converted through
        	// toCellValue.
        	if (array.length == 1 && array[0].length == 1)
        	{
        		return ValueUtil.toCellValue(workbook, array[0][0]);
        	}
        	
        	return elementAt(array, row, col);
        }
        else if (o instanceof double[][])
        {
        	double array[][] = (double[][]) o;
        	
        	if (array.length == 1 && array[0].length == 1)
        	{
        		return new Double(array[0][0]);
        	}
        	
        	return numericElementAt(array, row, col);
        }
        
        // Strings, numbers, booleans, errors and null are the same at every grid position.
        return o;
    }

    /**
     * Resolves the object value.
     * @param o
     * @throws FunctionException
     */
    private Object resolveValue(Object o)
      throws FunctionException
    {
        // Outside an array formula a reference must name one cell. A larger one raises error code
        // 2, which applyOperator passes on and the main loop pushes as the operator's result.
        if (o instanceof Ref3DInfo)
        {
        	Ref3DInfo cellRef = (Ref3DInfo) o;
        	
        	if (cellRef.isSingleCell() == false)
            {
            	throw new FunctionException((byte) 2);
            }
            
            SheetModel sheet = workbook.getSheet(cellRef.getFirstSheet());
            
        	// A 3D reference to a sheet that does not exist resolves to null, the same as a blank
        	// cell.
        	if (sheet == null) {
        		return null;
        	}
        	
        	// A blank cell becomes null, which binaryOperation counts as 0 or as an empty string.
        	if (sheet.isBlank(cellRef.getFirstRow(), cellRef.getFirstCol())) {
        		return null;
        	}
        	
        	o = ValueUtil.getReferenceValue(workbook, cellRef);
        }
        else if (o instanceof SheetInfo)
        {
        	SheetInfo range = (SheetInfo) o;
        	
            if (range.isSingleCell() == false)
            {
            	throw new FunctionException((byte) 2);
            }
            
        	SheetModel sheet = workbook.getSheet(sheetIndex);
            
        	if (sheet.isBlank(range.getFirstRow(), range.getFirstCol())) {
        		return null;
        	}
        	
        	o = ValueUtil.getRangeValue(workbook, sheetIndex, range);
        }
        else if (o instanceof double[][])
        {
        	// A double grid is converted to Object[][] so that applyOperator's array branches
        	// accept it.
        	o = ValueUtil.toObjectArray((double[][])o);
        }
        
        return o;
    }

    /**
     * Returns the element of the object array.
     * @param array
     * @param row
     * @param col
     * @throws FunctionException
     */
    private Object elementAt(Object array[][], int row, int col) 
    throws FunctionException {
        // A single-column array is indexed by row only and repeated across columns; a single-row
        // array is indexed by column only. Example: for a 3x1 array at grid cell (1, 5), the value
        // is array[1][0]. A position outside a two-dimensional array raises error code 6.
        Object value = null;
        
        int ovrow = array.length;
        int ovcol = array[0].length;

        if (ovcol == 1 && row < ovrow) {
            value = array[row % ovrow][0];
        } else if (ovrow == 1 && col < ovcol) { 
            value = array[0][col % ovcol];
        } else {
            if (col < ovcol && row < ovrow) {
                value = array[row][col];
            } else {
                throw new FunctionException((byte) 6);
            }
        }
        
        return value;
    }

    /**
     * Returns the element of the double array.
     * @param array
     * @param row
     * @param col
     * @throws FunctionException
     */
    private Double numericElementAt(double array[][], int row, int col) 
    throws FunctionException {
        // The same rules as elementAt, with each number boxed as a Double.
        Double value = null;
        
        int ovrow = array.length;
        int ovcol = array[0].length;

        if (ovcol == 1 && row < ovrow) {
            value = new Double(array[row % ovrow][0]);
        } else if (ovrow == 1 && col < ovcol) { 
            value = new Double(array[0][col % ovcol]);
        } else {
            if (col < ovcol && row < ovrow) {
                value = new Double(array[row][col]);
            } else {
                throw new FunctionException((byte) 6);
            }
        }
        
        return value;
    }

    /**
     * Gets the cell value of the object.
     * @param sheetIndex
     * @param r
     * @param row
     * @param col
     * @throws FunctionException, when the row and the col are out of the range.
     */
    private Object cellValueAt(int sheetIndex, SheetInfo r, int row, int col)
      throws FunctionException
    {
    	Object ret = null;

        // Grid offsets become absolute sheet positions. Example: a range starting at row 4, column
        // 2, asked for grid cell (1, 0), reads row 5, column 2.
        row = r.getFirstRow() + row;
        col = r.getFirstCol() + col;
        
        // A single-row range ignores the grid row and a single-column range ignores the grid
        // column, so one line of cells repeats along the other direction. Any other range outside
        // its bounds raises error code 6.
        if (r.getRowCount() == 1 && r.containsCol(col))
        {
        	ret = ValueUtil.getCellValue(workbook, sheetIndex, r.getFirstRow(), col);
        }
        else if (r.getColCount() == 1 && r.containsRow(row))
        {
        	ret = ValueUtil.getCellValue(workbook, sheetIndex, row, r.getFirstCol());
        }
        else if (r.contains(row, col))
        {
        	ret = ValueUtil.getCellValue(workbook, sheetIndex, row, col);
        }
        else
        {
            throw new FunctionException((byte) 6);
        }
        
    	return ret;
    }
    
    /**
     * Applies the operator to the two given arrays and returns the result array.
     * @param op1
     * @param op2
     * @param token
     */
    private final Object[][] applyArrayToArray(Object op1[][], Object op2[][], byte token) {

        // Sizes come from the first row's length, so each operand needs at least one row.
        int row1 = op1.length;
        int col1 = op1[0].length;
        int row2 = op2.length;
        int col2 = op2[0].length;
        
        int minRow = Math.min(row1, row2);
        int minCol = Math.min(col1, col2);
        int maxRow = Math.max(row1, row2);
        int maxCol = Math.max(col1, col2);
        
        // The result takes the larger size in each dimension. A dimension of 1 in one operand is
        // repeated against the other; where the lengths differ and neither is 1, the extra cells
        // get an error. Cells outside both the common rows and columns repeat both ways, else #N/A.
        Object result[][] = new Object[maxRow][maxCol];
        
        int row = 0, col = 0;
        
        // calculate the common part
        for (row = 0; row < minRow; ++row) {
            for (col = 0; col < minCol; ++col) {
                // The rows and columns that both operands have are combined position by position.
                result[row][col] = binaryOperation(op1[row][col], op2[row][col], token);
            }
        }
        
        // calculate past the common part
        if (minRow == 1) {
            // The operand with one row has its row 0 paired with each extra row of the taller one.
            // Example: a 1x3 array and a 2x3 array give a 2x3 result whose row 1 combines
            // op1[0][col] with op2[1][col].
            if (row1 == 1) {
                for (row = minRow; row < maxRow; ++row) {
                    for (col = 0; col < minCol; ++col) {
                        result[row][col] = binaryOperation(op1[0][col], op2[row][col], token);
                    }
                }
            } else {
                for (row = minRow; row < maxRow; ++row) {
                    for (col = 0; col < minCol; ++col) {
                        result[row][col] = binaryOperation(op1[row][col], op2[0][col], token);
                    }
                }
            }
        } else {
            // Neither operand has a single row, so the extra rows in the common columns get error
            // code 6.
            for (row = minRow; row < maxRow; ++row) {
                for (col = 0; col < minCol; ++col) {
                    result[row][col] = new ErrorValue((byte) 6);
                }
            }
        }
        
        if (minCol == 1) {
            // Columns work the same way: an operand with one column has column 0 paired with each
            // extra column of the wider one.
            if (col1 == 1) {
                for (row = 0; row < minRow; ++row) {
                    for (col = minCol; col < maxCol; ++col) {
                        result[row][col] = binaryOperation(op1[row][0], op2[row][col], token);
                    }
                }
            } else {
                for (row = 0; row < minRow; ++row) {
                    for (col = minCol; col < maxCol; ++col) {
                        result[row][col] = binaryOperation(op1[row][col], op2[row][0], token);
                    }
                }
            }
        } else {
            // Neither operand has a single column, so the extra columns in the common rows get
            // error code 6.
            for (row = 0; row < minRow; ++row) {
                for (col = minCol; col < maxCol; ++col) {
                    result[row][col] = new ErrorValue((byte) 6);
                }
            }
        }

        for (row = minRow; row < maxRow; ++row) {
            for (col = minCol; col < maxCol; ++col) {
                // The corner beyond both common sizes is computed only when both minimums are 1.
                // Each operand is indexed at 0 along a dimension where it has length 1. Example:
                // 3x1 with 1x4 gives 3x4, and result[2][3] combines op1[2][0] with op2[0][3].
                result[row][col] = (minRow == 1 && minCol == 1)
                    ? binaryOperation(op1[row1 == 1 ? 0 : row][col1 == 1 ? 0 : col], op2[row2 == 1 ? 0 : row][col2 == 1 ? 0 : col], token)
                    : new ErrorValue((byte) 6);
            }
        }
        
        return result;
    }

    /**
     * Applies the operator to the array and the object value and returns the result array.
     * @param op1
     * @param op2
     * @param token
     */
    private final Object[][] applyArrayToScalar(Object op1[][], Object op2, byte token) {
        int row, col;
        int maxRow, maxCol;
        
        maxRow = op1.length;
        maxCol = op1[0].length;
        
        // the size of the result is the size of the first operand
        Object result[][] = new Object[maxRow][maxCol]; 
        
        for (row = 0; row < maxRow; ++row) {
            for (col = 0; col < maxCol; ++col) {
                // The single value stays on the right, so subtraction, division, powers and
                // comparisons keep their operand order.
                result[row][col] = binaryOperation(op1[row][col], op2, token);
            }
        }
        
        return result;
    }

    /**
     * Applies the operator to the object value and the array and returns the result array.
     * @param op1
     * @param op2
     * @param token
     */
    private final Object[][] applyScalarToArray(Object op1, Object op2[][], byte token) {
        int row, col;
        int maxRow, maxCol;
        
        maxRow = op2.length;
        maxCol = op2[0].length;
        
        // the size of the result is the size of the second operand
        Object result[][] = new Object[maxRow][maxCol]; 
        
        for (row = 0; row < maxRow; ++row) {
            for (col = 0; col < maxCol; ++col) {
                // The single value stays on the left of each element, matching the formula's
                // order.
                result[row][col] = binaryOperation(op1, op2[row][col], token);
            }
        }
        
        return result;
    }
    
    /**
     * Operates the binary operation of the given objects and returns the result object.
     * @param obj1
     * @param obj2
     * @param token
     */
    private final Object binaryOperation(Object obj1, Object obj2, byte token) {
        try {            
            if (PtgTypes.isArithmeticOperator(token)) {
            	double num1, num2;
                if (obj1 == null) {
                    num1 = 0.0;
                } else {
                    num1 = ValueUtil.toDouble(calcOption, false, obj1);
                }
                if (obj2 == null) {
                    num2 = 0.0;
                } else {
                    num2 = ValueUtil.toDouble(calcOption, false, obj2);
                }
       
                double doubleResult = 0.0d;

                if (token == 3) {
                    doubleResult = num1 + num2;
                } else if (token == 4) {
                    doubleResult = num1 - num2;
                } else if (token == 5) {
                    doubleResult = num1 * num2;
                } else if (token == 6) { 
                    // A divisor of exactly zero returns error code 1 before dividing.
                    if (num2 == 0.0d) {
                        return new ErrorValue((byte) 1);
                    } else {
                        doubleResult = num1 / num2;
                    }
                } else if (token == 7) {
                    doubleResult = Math.pow(num1, num2);
                } else {
                    return null;
                }

                // An overflow such as 10 to the power 400 gives infinity, and an odd root of a
                // negative number such as (-8)^0.5 gives NaN; both return error code 5.
                if (Double.isInfinite(doubleResult) || Double.isNaN(doubleResult)) {
                    return new ErrorValue((byte) 5);
                } else {
                    // Finite results are rounded by NumberUtil.round before boxing.
                    doubleResult = NumberUtil.round(doubleResult);
                    return new Double(doubleResult);
                }
            } else if (token == 8) {
                String str1;
                String str2;

                // Token 8 joins the two values as text, with blanks as empty strings. Example: "a"
                // joined with a blank gives "a".
                if (obj1 == null) {
                    str1 = "";
                } else {
                    str1 = ValueUtil.toText(false, obj1);
                }
                if (obj2 == null) {
                    str2 = "";
                } else {
                    str2 = ValueUtil.toText(false, obj2);
                }
                
                return new StringBuffer().append(str1).append(str2).toString();

            } else if (PtgTypes.isComparisonOperator(token)) {
                boolean returnValue = true;
                // typeCodeOf throws for an ErrorValue, using the operand's own code, and error
                // code 2 for any other unknown type. The catch below returns either one as the
                // comparison's result.
                int objtype1 = typeCodeOf(obj1);
                int objtype2 = typeCodeOf(obj2);

                // Values of the same kind compare by value. Strings use String.compareTo, so the
                // comparison ignores case and is ordered by UTF-16 code units.
                if (objtype1 == objtype2) {
                	if (objtype1 == 1) {
                		Number num1 = (Number) obj1;
                		Number num2 = (Number) obj2;
               		    returnValue = compareNumbers(token, num1.doubleValue(),
                                num2.doubleValue());
                	} else if (objtype1 == 2) {
                		String str1 = (String) obj1;
                		String str2 = (String) obj2;
               		    returnValue = compareStrings(token, str1, str2);
                	} else if (objtype1 == 3) {
                		Boolean bool1 = (Boolean) obj1;
                		Boolean bool2 = (Boolean) obj2;
               		    returnValue = compareBooleans(token, bool1.booleanValue(),
                                bool2.booleanValue());
                	}
                } else {
                    // Only the non-blank side is changed. A zero, an empty string or false next to
                    // a blank is given type code 0, the same as the blank.
                    if (objtype1 == 0) {
    					objtype2 = coerceTypeCode(objtype2, obj2);
                    } else if (objtype2 == 0) {
    					objtype1 = coerceTypeCode(objtype1, obj1);
    				}
    			
                    // A blank against a number counts as 0.
                    if (objtype1 + objtype2 == 1) {
                        return new Boolean(compareNumbers(token, ValueUtil.toDouble(calcOption, false, obj1), ValueUtil.toDouble(calcOption, false, obj2)));
                    }
                    // Values of different kinds are ordered by type code: blank 0, number 1,
                    // string 2, boolean 3. Example: 5 < "a" is TRUE because 1 < 2. A blank and ""
                    // both end as code 0 and compare equal.
                    returnValue = compareNumbers(token, objtype1, objtype2);   
                	
                }
                return new Boolean(returnValue);
            } else {
                return null;
            }

        } catch (FunctionException e) {
            return new ErrorValue(e.getErrorCode());
        }
    }
    
    /**
     * Treats zero, the empty string and false like a blank value when compared with a blank.
     */
    private int coerceTypeCode(int objType, Object object)
    {
        // Example: a blank compared with 0 makes both codes 0, so = gives TRUE; a blank compared
        // with 5 keeps code 1 and is compared numerically.
        if ((objType == 1 && ((Number) object).doubleValue() == 0) ||
            (objType == 2 && object.equals("")) ||
            (objType == 3 && (((Boolean) object).booleanValue() == false)))
        {
            objType = 0;
        }
        
        return objType;
    }

    /**
     * Maps comparison tokens 9 to 14 to <, <=, =, >=, > and <> on two doubles; any other token
     * gives true. It also compares the type codes in binaryOperation.
     */
    private boolean compareNumbers(byte token, double num1, double num2) {
        switch (token) {
        case 9:
            return (num1 < num2) ? true : false;
        case 10:
            return (num1 <= num2) ? true : false;
        case 11:
            return (num1 == num2) ? true : false;
        case 12:
            return (num1 >= num2) ? true : false;
        case 13:
            return (num1 > num2) ? true : false;
        case 14:
            return (num1 != num2) ? true : false;
        }
        return true;
    }

    /**
     * Upper-cases both strings with the default locale, then applies the same token mapping to
     * compareTo's sign; any other token gives true.
     */
    private boolean compareStrings(byte token, String str1, String str2) {
        str1 = str1.toUpperCase();
        str2 = str2.toUpperCase();
        switch (token) {
        case 9:
            return (str1.compareTo(str2) < 0) ? true : false;
        case 10:
            return (str1.compareTo(str2) <= 0) ? true : false;
        case 11:
            return (str1.compareTo(str2) == 0) ? true : false;
        case 12:
            return (str1.compareTo(str2) >= 0) ? true : false;
        case 13:
            return (str1.compareTo(str2) > 0) ? true : false;
        case 14:
            return (str1.compareTo(str2) != 0) ? true : false;
        }
        return true;
    }

    /**
     * Turns both booleans into numbers with ValueUtil.booleanToNumber and compares them as
     * doubles.
     */
    private boolean compareBooleans(byte token, boolean bln1, boolean bln2) {
        return compareNumbers(token, ValueUtil.booleanToNumber(bln1), ValueUtil.booleanToNumber(bln2));
    }

    /**
     * Returns 0 for null, 1 for numbers, 2 for strings and 3 for booleans.
     */
    private int typeCodeOf(Object obj) 
    throws FunctionException {
        int objtype;
        
        if (obj == null) {
            objtype = 0;
        } else if (obj instanceof Number) {
            objtype = 1;
        } else if (obj instanceof String) {
            objtype = 2;
        } else if (obj instanceof Boolean) {
            objtype = 3;
        } else if (obj instanceof ErrorValue) {
            // Passing on the operand's own code makes any comparison with an error give that same
            // error.
            throw new FunctionException(((ErrorValue)obj).getCode());
        } else {
            throw new FunctionException((byte) 2);
        }
        
        return objtype;
    }

    /**
     * Applies the unary operator to the object and returns the result object.
     * @param obj
     * @param token 
     * @throws FunctionException 
     */
    private final Object applyUnary(Object obj, byte token)
    throws FunctionException
    {
        // In an array formula the result grid is sized by the operand alone, and each cell applies
        // the operator to valueAt's value for that cell.
        if (arrayRange != null)
        {
            Object grid[][] = createResultArray(null, new Object[]{obj});
            for (int i = 0; i < grid.length; ++i)
            {
                for (int j = 0; j < grid[0].length; ++j)
                {
                    grid[i][j] = unaryValue(valueAt(obj, i, j), token);
                }
            }

            return grid;
        }

        if (obj instanceof Ref3DInfo)
        {
            // A 3D reference reads from its first sheet, a plain one from the current sheet; both
            // are read as value grids.
            obj = ValueUtil.getRangeValue(workbook, ((Ref3DInfo) obj).getFirstSheet(), (SheetInfo) obj);
        }
        else if (obj instanceof SheetInfo)
        {
            obj = ValueUtil.getRangeValue(workbook, sheetIndex, (SheetInfo) obj);
        }
        else if (obj instanceof double[][])
        {
        	obj = ValueUtil.toObjectArray((double[][])obj);
        }

        // Only a 1x1 grid reduces to one value; anything larger raises error code 2, which the
        // main loop pushes.
        if (obj instanceof Object[][])
        {
            Object array[][] = (Object[][]) obj;
            if (array.length == 1 && array[0].length == 1)
            {
                return unaryValue(array[0][0], token);
            }
            throw new FunctionException((byte) 2);
        }

        return unaryValue(obj, token);
    }

    /**
     * Operates the unary operation of the given object's atomic value and returns the result object.
     * @param obj
     * @param token 
     */
    private final Object unaryValue(Object obj, byte token) {
        try {
            // Token 19 negates and token 20 multiplies by 0.01, so 50 becomes 0.5. A failed
            // conversion returns its error value instead of throwing.
            if (token == 19) {
				double num = ValueUtil.toDouble(calcOption, false, obj);
                return new Double(-num);
            } else if (token == 20) {
				double num = ValueUtil.toDouble(calcOption, false, obj);
                return new Double(num * 0.01);
            } else {
                return null;
            }
        } catch (FunctionException e) {
            return new ErrorValue(e.getErrorCode());
        }
    }
    
    /**
     * Calls the function and puts the result on the operand stack.
     * @param func
     * @param argNum 
     * @param strictChecking 
     * @param range
     * @throws FunctionException 
     */
    private void callFunction(FormulaFunction func, int argNum, boolean strictChecking, SheetInfo range) throws FunctionException {

        Object result;
        
        try {
            Object parameters[] = new Object[argNum];
            // get parameters
            for (int i = argNum - 1; i >= 0; --i) {
                parameters[i] = operandStack.pop();                
            }

            // Outside an array formula, or for a function without array support, the function is
            // called once with no array range.
            if (range == null || !func.isArraySupported()) {
                parameters = prepareArguments(func, parameters, strictChecking, null);

                result = func.evaluate(workbook, parameters, sheetIndex, baseRow, baseCol);
                operandStack.push(result);
                return;
            }
            int formatFlag[] = func.getParameterTypes();
            
            // The grid is sized only by operands whose parameter type counts, as decided in
            // createResultArray.
            Object grid[][] = createResultArray(formatFlag, parameters);
            for (int i = 0; i < grid.length; ++i)
            {
                for (int j = 0; j < grid[0].length; ++j)
                {
                    Object params[] = new Object[parameters.length];
                    boolean arrayParameterExist = false;
                    for (int pi = 0; pi < params.length; ++pi)
                    {
                    	// The flag never resets within one grid cell, so once an array argument is
                    	// found, it and every later parameter are taken element by element.
                    	if (isArrayArgument(formatFlag, parameters, pi))
                    	{
                        	arrayParameterExist = true;
                    	}
                    		
                        try
                        {
                        	// A parameter is reduced to its value at this cell when its type is 1,
                        	// when the list is the single entry 4, or after an array argument.
                        	// Otherwise it is passed whole, such as a range the function reads
                        	// itself.
                        	if ((pi < formatFlag.length && formatFlag[pi] == 1) || 
                                formatFlag.length == 1 && formatFlag[0] == 4 ||
                                arrayParameterExist == true) {
                        		params[pi] = valueAt(parameters[pi], i, j);
                        	} else {
                            	params[pi] = parameters[pi];                      		
                        	}
                        }
                        catch (FunctionException e)
                        {
                            // After an array argument, a failed element lookup stops filling this
                            // cell's parameters, so the remaining entries stay null. Before that,
                            // the error ends the whole call.
                            if (arrayParameterExist)
                            {
                                break;
                            }

                            throw e;
                        }
                    }

                    // Each cell's parameters are converted with the array range passed, unlike the
                    // single-call path, which passes null.
                    params = prepareArguments(func, params, strictChecking, range);

                    result = func.evaluate(workbook, params, sheetIndex, baseRow, baseCol);
                    grid[i][j] = result;
                }
            }

            operandStack.push(grid);
        } catch (FunctionException e) {
            // Any failure while popping, converting or evaluating pushes one error value as the
            // function's result in place of the grid.
            operandStack.push(new ErrorValue(e.getErrorCode()));
        }
    }

    /**
     * Tells whether the argument is a multi-cell value passed where a single value is expected.
     * @param formatFlag
     * @param args
     * @param i
     */
	private boolean 
    isArrayArgument(int[] formatFlag, Object[] args, int i) 
    {
    	// The last argument is never treated as an array argument.
    	if (i >= args.length - 1) return false;
  
    	int flag = 0;
    	
        // Positions at or past the last type entry reuse the last entry. Example: with types [1,
        // 0], positions 1, 2 and 3 all use 0.
        if (i >= formatFlag.length - 1) {
        	flag = formatFlag[formatFlag.length-1];
        } else {
        	flag = formatFlag[i];
        } 

        if (flag != 1) {
           return false; 
        }
  	    
        // Only a multi-cell SheetInfo or an Object[][] with more than one row or column counts;
        // double grids and RangeLists do not.
        if (args[i] instanceof SheetInfo 
           && ((SheetInfo) args[i]).isSingleCell() == false) {
           return true; 
        } else if (args[i] instanceof Object[][] 
           && ((((Object[][]) args[i]).length > 1) || (((Object[][]) args[i])[0].length > 1))) {
           return true; 
        }
	    
	    return false;
    }

    /**
     * Prepares the arguments for the function calling.
     * @param func
     * @param origParam
     * @param strictChecking 
     * @param range 
     * @throws FunctionException
     */
    private Object[] 
    prepareArguments(FormulaFunction func, Object origParam[], boolean strictChecking, SheetInfo range) 
    throws FunctionException {

        int formatCode;
    	boolean optional;
        // Declared outside the try so that the catch knows how far conversion got.
        int parsedParam = 0;

        try {
            final int numParam = origParam.length;

            Object param[] = new Object[numParam];

            // formatIndex moves by one per loop while format 9 takes two parameters, so the format
            // position and the parameter position can differ.
            int formatIndex = 0;
            while (parsedParam < numParam) {
                formatCode = func.getArgumentFormat(formatIndex);
                // An argument is optional if its kind is 1 or its position is at or past the
                // minimum count. Example: with a minimum of 2, the third argument (position 2) is
                // optional.
                optional = (func.getArgumentKind(parsedParam) == 1)
                              || (func.getMinArgs() <= parsedParam);

                if (formatCode == 0) {
                    param[parsedParam] = ValueUtil.toSingleArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam), range);
                    parsedParam++;
                } else if (formatCode == 23) {
                    param[parsedParam] = ValueUtil.toTruncatedIntArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam), range);
                    parsedParam++;
                } else if (formatCode == 24) {
                    param[parsedParam] = ValueUtil.toPositiveIntArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam), range);
                    parsedParam++;
                } else if (formatCode == 1) {
                    param[parsedParam] = ValueUtil.toDoubleArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
                    parsedParam++;
                } else if (formatCode == 4) {
                    // A MissingArgument is rejected when required, rejected when the default is
                    // ARGUMENT_INVALID, and otherwise replaced by the default; any other value
                    // passes through unconverted.
                    if (origParam[parsedParam] instanceof MissingArgument) {
                        if (!optional)  {
                            throw FormulaFunction.ARGUMENT_MISSING;
                        }
                        if (func.getDefaultArgument(parsedParam) == FormulaFunction.ARGUMENT_INVALID) {
                            throw FormulaFunction.ARGUMENT_INVALID;
                        }
                        param[parsedParam] = func.getDefaultArgument(parsedParam);
                    } else {
                        param[parsedParam] = origParam[parsedParam];
                    }
                    parsedParam++;    
                } else if (formatCode == 3) {
                	param[parsedParam] = ValueUtil.toIntArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
                	parsedParam++;
                } else if (formatCode == 20) {
                    if (origParam[parsedParam] instanceof MissingArgument) {
                        if (!optional)  {
                            throw FormulaFunction.ARGUMENT_MISSING;
                        }
                        if (func.getDefaultArgument(parsedParam) == FormulaFunction.ARGUMENT_INVALID) {
                            throw FormulaFunction.ARGUMENT_INVALID;
                        }
                        param[parsedParam] = func.getDefaultArgument(parsedParam);
                    } else {
                        param[parsedParam] = origParam[parsedParam];
                    }
                    parsedParam++;    
				} else if (formatCode == 15) {
					param[parsedParam] = ValueUtil.toStringArgument(workbook, sheetIndex, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
					parsedParam++;
				} else if (formatCode == 16) {
					param[parsedParam] = ValueUtil.toDefaultIntArgument(workbook, sheetIndex, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
					parsedParam++;
				} else if (formatCode == 22) {
                    param[parsedParam] = ValueUtil.toStringReference(workbook, sheetIndex, origParam[parsedParam]);
                    parsedParam++;
				} else if (formatCode == 7) {
                    param[parsedParam] = ValueUtil.toBooleanArgument(workbook, sheetIndex, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
                    parsedParam++;
				} else if (formatCode == 25) {
                    param[parsedParam] = ValueUtil.toNameCellArgument(workbook, sheetIndex, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
                    parsedParam++;
                } else if (formatCode == 9) {
                	// Format 9 converts the current parameter and the next one together into two
                	// double arrays.
                	double tmpStorage[][] = ValueUtil.toAreaMapArguments(workbook, sheetIndex, origParam[parsedParam], origParam[parsedParam+1], optional, func.getDefaultArgument(parsedParam));
                	param[parsedParam] = tmpStorage[0];
                	param[parsedParam+1] = tmpStorage[1];
                    parsedParam += 2;
                } else if (formatCode == 10) {
                    // Aggregating formats fold every remaining parameter into this one slot and
                    // end the loop. Example: five parameters with format 10 at position 1 leave
                    // parsedParam at 2.
                    param[parsedParam] = ValueUtil.aggregateArguments(workbook, sheetIndex, origParam, parsedParam, numParam - 1, true, func);
                    parsedParam++;
                    break;
                } else if (formatCode == 11) {
                    param[parsedParam] = ValueUtil.aggregateArguments(workbook, sheetIndex, origParam, parsedParam, numParam - 1, false, func);
                    parsedParam++;
                    break;
                } else if (formatCode == 26) {
                    // The collectors receive the full argument array, not only the part from
                    // parsedParam on.
                    primaryCollector.collect(sheetIndex, origParam);
                    param[parsedParam] = primaryCollector.getResult();
                    parsedParam++;
                    break;                    
                } else if (formatCode == 27) {
                    secondaryCollector.collect(sheetIndex, origParam);
                    param[parsedParam] = secondaryCollector.getResult();
                    parsedParam++;
                    break;                                        
                } else if (formatCode == 12) {
                    param[parsedParam] = ValueUtil.aggregatePositiveDoubles(workbook, sheetIndex, origParam, parsedParam, numParam - 1, func);
                    parsedParam++;
                    break;
				} else if (formatCode == 13) {
					param[parsedParam] = ValueUtil.aggregatePositiveInts(workbook, sheetIndex, origParam, parsedParam, numParam - 1, func);
					parsedParam++;
				    break;
				} else if (formatCode == 17) {
					param[parsedParam] = ValueUtil.aggregateInts(workbook, sheetIndex, origParam, parsedParam, numParam - 1, func);
                    parsedParam++;
                    break;
				} else if (formatCode == 18) {
					param[parsedParam] = ValueUtil.aggregateSingleDoubles(workbook, sheetIndex, origParam, parsedParam, numParam - 1, func);
					parsedParam++;
					break;
				} else if (formatCode == 19) {
					param[parsedParam] = ValueUtil.toIntAsDefaultArgument(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], func.getDefaultArgument(parsedParam), range);
				    parsedParam++;
				} else if (formatCode == 2) {
				    param[parsedParam] = ValueUtil.toPositiveIntWithReference(workbook, sheetIndex, baseRow, baseCol, origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
					parsedParam++;
				} else if (formatCode == 5) {
				    param[parsedParam] = ValueUtil.toObjectArgument(origParam[parsedParam], optional, func.getDefaultArgument(parsedParam));
					parsedParam++;
            	} else if (formatCode == 6) {
					param[parsedParam] = ValueUtil.aggregateDefaultInts(origParam, parsedParam, numParam - 1, func);
					parsedParam++;
				    break;
				}
                formatIndex++;
            }

            // Counts are checked after conversion. Strict checking reports too few and too many as
            // the same error; otherwise too few gives ARGUMENT_MISSING.
            if (strictChecking) {
                if ((func.getMinArgs() > numParam) || (func.getMaxArgs() < numParam) 
                ) {
                    throw FormulaFunction.ARGUMENT_INVALID;
                }
            } else {
                if (func.getMinArgs() > numParam) {
                    throw FormulaFunction.ARGUMENT_MISSING;
                }
                if (func.getMaxArgs() < numParam) {
                    throw FormulaFunction.ARGUMENT_INVALID;
                }
            }

            // throw away unneeded tail part.
            if (numParam == parsedParam) {
                return param;
            } else {
                Object temp[] = new Object[parsedParam];
                System.arraycopy(param, 0, temp, 0, parsedParam);
                return temp;
            }
        } catch (FunctionException e) {
            // An error value among the arguments up to and including the failing one wins over the
            // conversion error; the first one found is thrown. Example: arguments (error, "x")
            // failing at position 1 throw the first argument's code.
            for (int i = 0; i <= parsedParam && i < origParam.length; ++i) {
                if (origParam[i] instanceof ErrorValue) {
                    throw new FunctionException(((ErrorValue) origParam[i]).getCode());
                }
            }
            throw e;
        } catch (Exception e) {
            // Any other exception from conversion, such as a failed cast, is reported as an
            // invalid argument.
            throw FormulaFunction.ARGUMENT_INVALID;
        }
    }

}
