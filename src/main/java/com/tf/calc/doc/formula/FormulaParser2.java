/*
 * Walks binary formula token streams, each led by a two-byte count of the token bytes that follow,
 * and acts on each token in turn. parseFormula gathers the cells, areas and names a formula
 * depends on, plus flags from its functions, into a CalcDependencies. For a shared or array
 * formula it first runs offsetReferences to move relative references to the current cell, then
 * parses the result by recursion. collectCellValues groups the referenced cells and areas by
 * sheet, evaluating defined names through the workbook's formula handler. encodeRefs does the
 * reverse, writing a stream for a list of references; isErrorFormula and isSpecialRefFormula look
 * only at the last four token bytes.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.doc.Cell;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.formula.calculation.CalcDependencies;
import com.tf.calc.doc.func.FormulaFunction;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.cvcalc.base.formula.FormulaHandler;
import com.tf.cvcalc.doc.AreaRef3D;
import com.tf.cvcalc.doc.CellRef;
import com.tf.cvcalc.doc.CellRef3D;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.FixedRange;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

import java.util.Stack;

public class FormulaParser2 implements FormulaHandler {
	private Workbook workbook;
	/**
	 * Scratch reference that each readRef, readArea, readRef3d or readArea3d call fills and that
	 * is read back at once. Every parse on this instance overwrites it, including the recursive
	 * parse of a shared formula, so its values hold only until the next token is read.
	 */
	private transient Ref3DInfo range = new Ref3DInfo();
	/**
	 * Separate scratch area, used only by offsetReferences to hold a relative area while it is
	 * rewritten.
	 */
	private transient Ref3DInfo tempRange = new Ref3DInfo();
	private FormulaCompiler operands;
	private FormulaDecompiler names;
	private FormulaEvaluator functions;
	
	public FormulaParser2(final Workbook workbook) {
		this.operands = new FormulaCompiler(workbook);
		this.names = new FormulaDecompiler(workbook);
		this.functions = new FormulaEvaluator(workbook);
		this.workbook = workbook;
	}
	
	public final FormulaCompiler getOperands() {
		return this.operands;
	}
	
	public final FormulaDecompiler getNames() {
		return this.names;
	}
	
	public final FormulaEvaluator getFunctions() {
		return this.functions;
	}

    /**
     * Collects the cells, ranges and names the formula depends on.
     */
    public final CalcDependencies parseFormula(final byte[] byte0, final Cell cellRef) {
    	final PtgBuffer stream = new PtgBuffer(this.workbook, byte0);
    	final CalcDependencies calcDependencies = new CalcDependencies();
    	// The prefix counts only the token bytes, so the loop ends two bytes past its value. For
    	// example, a prefix of 7 puts the tokens at positions 2 through 8 and end at 9.
    	final int end = stream.readUShort() + 2;
    	// Holds functions named by external-name tokens until a variable-argument function token
    	// with index 255 pops the most recent one.
    	final Stack<FormulaFunction> stack = new Stack<FormulaFunction>();
    	// The flags are or-ed across every function token met, but an early return discards them,
    	// so they take effect only when the whole stream parses.
    	boolean hasExternal = false;
    	boolean hasArray = false;
    	boolean hasVolatile = false;
    	try {
    		while (stream.getPosition() < end) {
    			final byte token = stream.readByte();
    			if (PtgTypes.isConstant(token)) {
    				// Constant tokens carry payloads of different sizes: 23 is followed by a
    				// one-byte count of bytes to skip, 28 and 29 by one byte, 30 by two and 31 by
    				// eight, and any other constant by nothing.
    				if (token == 23) {
    					stream.skip(stream.readUByte());
    				}
    				else if (token != 28 && token != 29) {
    					if (token == 30) {
    						stream.skip(2);
    					}
    					else if (token == 31) {
    						stream.skip(8);
    					}
    				}
    				else {
    					stream.skip(1);
    				}
    			}
    			else if (token == 25) {
    				// A sub-type byte follows token 25. Sub-type 4 carries a ushort n and then n+1
    				// two-byte entries, so n = 3 skips 8 bytes; every other sub-type carries two
    				// bytes.
    				if (stream.readByte() == 4) {
    					stream.skip((stream.readUShort() + 1) * 2);
    				}
    				else {
    					stream.skip(2);
    				}
    			}
    			else if (PtgTypes.isExp(token)) {
    				// The anchor is stored as two four-byte ints.
    				final int row = stream.readInt();
    				final int col = stream.readInt();
    				// The shared formula is looked up by its anchor row and column on the cell's
    				// own sheet. Its dependencies, relative ones taken from the cell, are merged in
    				// by recursion.
    				SharedFormula cellValue = this.workbook.getSheet(cellRef.getSheetIndex()).getSharedFormulas().get(row, col);
    				if (cellValue == null) {
    					// else the array formula there
    					cellValue = this.workbook.getSheet(cellRef.getSheetIndex()).getArrayFormulas().get(row, col);
    				}
    				if (cellValue == null) {
    					// An unresolvable formula yields an empty dependency set, not null.
    					return new CalcDependencies();
    				}
    				// The cast requires cellRef to be a DocFormula; otherwise the exception
    				// handler makes the whole result empty. The anchor's bytes are cloned and
    				// shifted by this cell's row and column before the recursive parse.
    				calcDependencies.merge(this.parseFormula(this.offsetReferences(cellValue.getBytes().clone(), ((DocFormula)cellRef).getRow(), ((DocFormula)cellRef).getCol()), cellRef));
    			}
    			else if (PtgTypes.isRef(token)) {
    				stream.readRef(this.range);
    				// A 2D reference is recorded as a CellRef with no sheet index, and only its
    				// first row and column are kept.
    				calcDependencies.addRange(new CellRef(this.range.getFirstRow(), this.range.getFirstCol()));
    			}
    			else if (PtgTypes.isArea(token)) {
    				stream.readArea(this.range);
    				calcDependencies.addRange(new FixedRange(this.range.getFirstRow(), this.range.getLastRow(), this.range.getFirstCol(), this.range.getLastCol()));
    			}
    			else if (PtgTypes.isFunction(token)) {
    				final int index = stream.readUShort();
    				// An index missing from FunctionTable ends the parse with an empty set, never
    				// a partial one.
    				if (FunctionTable.getFunction(index) == null) {
    					return new CalcDependencies();
    				}
    				final FormulaFunction function = FunctionTable.getFunction(index);
    				if (function != null) {
    					hasExternal |= function.isExternal();
    					hasArray |= function.isArray();
    					hasVolatile |= function.isVolatile();
    				}
    			}
    			else if (PtgTypes.isFunctionVar(token)) {
    				// The byte before the function index is read and discarded.
    				stream.readUByte();
    				FormulaFunction function = null;
    				final int index = stream.readUShort();
    				// Index 255 takes the function an earlier external-name token pushed. If the
    				// stack is empty, pop throws, function stays null and the method returns an
    				// empty set.
    				if (index == 255) {
    					try {
    						function = stack.pop();
    					}
    					catch (Exception ex) {
    						// no pending external function
    					}
    				}
    				else {
    					function = FunctionTable.getFunction(index);
    				}
    				if (function == null) {
    					return new CalcDependencies();
    				}
    				hasExternal |= function.isExternal();
    				hasArray |= function.isArray();
    				hasVolatile |= function.isVolatile();
    			}
    			else if (PtgTypes.isFunction(token)) {
    				stream.readUShort();
    			}
    			else if (PtgTypes.isFunctionVar(token)) {
    				stream.skip(3);
    			}
    			else if (PtgTypes.isRef3d(token)) {
    				// Adds one entry for its xti, which the formula index registers on each sheet of
    				// the span.
    				stream.readRef3d(this.range);
    				calcDependencies.addRange(new CellRef3D(this.range.getExternSheetIndex(), this.range.getFirstRow(), this.range.getFirstCol()));
    			}
    			else if (PtgTypes.isArea3d(token)) {
    				stream.readArea3d(this.range);
    				calcDependencies.addRange(new AreaRef3D(this.range.getExternSheetIndex(), this.range.getFirstRow(), this.range.getLastRow(), this.range.getFirstCol(), this.range.getLastCol()));
    			}
    			else if (PtgTypes.isArray(token)) {
    				stream.skip(7);
    			}
    			else if (PtgTypes.isName(token)) {
    				// Name indexes in this token are 1-based, hence index - 1 for the workbook
    				// lookup.
    				int index = stream.readUShort();
    				final NameRecord nameRecord = this.workbook.getName(index - 1);
    				calcDependencies.addName(nameRecord);
    			}
    			else if (PtgTypes.isNameX(token)) {
    				final int sheetRefIndex = stream.readUShort();
    				final int nameIndex = stream.readUShort();
    				// The extern-sheet entry selects the book. Names in this book are added as
    				// dependencies. A name in another book must match a known function, which is
    				// pushed for the later index-255 function token.
    				final ExternSheet externSheet = this.workbook.getExternSheets().get(sheetRefIndex);
    				final ExternalBook supBook = this.workbook.getExternalBooks().get(externSheet.getBookIndex());
    				if (supBook.isInternal()) {
    					final NameRecord nameRecord2 = this.workbook.getName(nameIndex);
    					calcDependencies.addName(nameRecord2);
    				}
    				else {
    					final FormulaFunction function2 = FunctionTable.getFunction(this.workbook.getExternalName(sheetRefIndex, nameIndex).getName());
    					if (function2 == null) {
    						return new CalcDependencies();
    					}
    					stack.push(function2);
    				}
    			}
    			else if (PtgTypes.isMemFunc(token)) {
    				stream.skip(2);
    			}
    			else {
    				// Error reference tokens, in both 2D and 3D forms, and mem-area tokens end the
    				// parse with an empty set.
    				if (PtgTypes.isRefErr(token)) {
    					return new CalcDependencies();
    				}
    				if (PtgTypes.isAreaErr(token)) {
    					return new CalcDependencies();
    				}
    				if (PtgTypes.isRefErr3d(token)) {
    					return new CalcDependencies();
    				}
    				if (PtgTypes.isAreaErr3d(token)) {
    					return new CalcDependencies();
    				}
    				if (PtgTypes.isMemArea(token)) {
    					return new CalcDependencies();
    				}
    				// Operators carry no payload here. Tokens that are neither operators nor
    				// mem-no-mem are passed over without skipping any bytes; only mem-no-mem
    				// tokens skip a two-byte payload.
    				if (PtgTypes.isOperator(token) || !PtgTypes.isMemNoMem(token)) {
    					continue;
    				}
    				stream.skip(2);
    			}
    		}
    		// or-ed with the flags an anchor's formula merged in
    		calcDependencies.setExternal(hasExternal || calcDependencies.isExternal());
    		calcDependencies.setArray(hasArray || calcDependencies.isArray());
    		calcDependencies.setVolatile(hasVolatile || calcDependencies.isVolatile());
    		return calcDependencies;
    	}
    	catch (Exception ex) {
    		// Any exception, such as a failed cast or an index out of range, is printed and yields
    		// an empty set. This method therefore never returns null.
    		ex.printStackTrace();
    		return new CalcDependencies();
    	}
    }

    /**
     * 수식 byte 에서 참고된 셀의 ValueHolder 컬렉션을 얻는다.
     * 
     * @param byte0
     *            the formula
     * @param sheetIndex
     *            the sheet index
     * @return 참고된 셀의 ValueHolder 컬렉션, null if failed.
     */
    public final RangeList[] collectCellValues(final byte[] byte0, final int sheetIndex) {
    	final PtgBuffer stream = new PtgBuffer(this.workbook, byte0);
    	final int end = stream.readUShort() + 2;
    	try {
    		final int sheetCount = this.workbook.getSheetCount();
    		// One list per sheet, each tagged with its sheet index, so references can be sorted by
    		// sheet before the empty lists are dropped at the end.
    		final RangeList[] array = new RangeList[sheetCount];
    		for (int count = this.workbook.getSheetCount(), i = 0; i < count; ++i) {
    			(array[i] = new RangeList()).setSheetIndex(i);
    		}
    		while (stream.getPosition() < end) {
    			final byte token = stream.readByte();
    			if (PtgTypes.isConstant(token)) {
    				if (token == 23) {
    					stream.skip(stream.readUByte());
    				}
    				else if (token != 28 && token != 29) {
    					if (token == 30) {
    						stream.skip(2);
    					}
    					else if (token == 31) {
    						stream.skip(8);
    					}
    				}
    				else {
    					stream.skip(1);
    				}
    			}
    			else if (token == 25) {
    				if (stream.readByte() == 4) {
    					stream.skip((stream.readUShort() + 1) * 2);
    				}
    				else {
    					stream.skip(2);
    				}
    			}
    			else if (PtgTypes.isRef(token)) {
    				stream.readRef(this.range);
    				// 2D references are placed on sheetIndex, the sheet the formula is evaluated
    				// for.
    				array[sheetIndex].addCell(this.range.getFirstRow(), this.range.getFirstCol());
    			}
    			else if (PtgTypes.isArea(token)) {
    				stream.readArea(this.range);
    				array[sheetIndex].addArea(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(), this.range.getLastCol());
    			}
    			else if (PtgTypes.isFunction(token)) {
    				stream.readUShort();
    			}
    			else if (PtgTypes.isFunctionVar(token)) {
    				stream.skip(1);
    				stream.readUShort();
    			}
    			else if (PtgTypes.isRef3d(token)) {
    				if (stream.readRef3d(this.range)) continue; // another book: on none of this book's sheets
    				// A 3D reference is added to every sheet from first to last, inclusive. A
    				// sheet number outside the array throws, and the method then returns null.
    				for (int lastSheet = this.range.getLastSheet(), sheet = this.range.getFirstSheet(); sheet <= lastSheet; ++sheet) {
    					array[sheet].addCell(this.range.getFirstRow(), this.range.getFirstCol());
    				}
    			}
    			else if (PtgTypes.isArea3d(token)) {
    				if (stream.readArea3d(this.range)) continue; // another book: on none of this book's sheets
    				for (int lastSheet = this.range.getLastSheet(), sheet = this.range.getFirstSheet(); sheet <= lastSheet; ++sheet) {
    					array[sheet].addArea(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(), this.range.getLastCol());
    				}
    			}
    			else if (PtgTypes.isArray(token)) {
    				final int cols = stream.readUByte() + 1;
    				final int rows = stream.readUShort() + 1;
    				stream.skip(4);
    			}
    			else if (PtgTypes.isName(token)) {
    				final int index = stream.readUShort();
    				final NameRecord name = this.workbook.getName(index - 1);
    				// Names with no formula bytes add nothing and are skipped.
    				if (name.getFormulaBytes() == null) {
    					continue;
    				}
    				final byte[] formula = name.getFormulaBytes();
    				// The name's formula is evaluated for this sheet through the workbook's own
    				// formula handler, not this parser's functions field. A null result fails the
    				// whole collection.
    				final Object result = this.workbook.getFormulaHandler().getFunctions().evaluateAt(formula, sheetIndex);
    				if (result == null) {
    					return null;
    				}
    				// Ref3DInfo results are kept out of this branch and handled below. A plain
    				// SheetInfo goes to the current sheet, and a RangeList's entries go to the
    				// sheet that list names.
    				if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
    					array[sheetIndex].add((SheetInfo)result);
    				}
    				else if (result instanceof Ref3DInfo) {
    					final Ref3DInfo range3D = (Ref3DInfo)result;
    					for (int sheet = range3D.getFirstSheet(), lastSheet = range3D.getLastSheet(); sheet <= lastSheet; ++sheet) {
    						// The same result is added once to each sheet in its span; a span of
    						// sheets 1 to 3 adds it to three lists.
    						array[sheet].add((SheetInfo)result);
    					}
    				}
    				else if (result instanceof RangeList) {
    					final RangeList set = (RangeList)result;
    					for (int count = set.size(), target = set.getSheetIndex(), i = 0; i < count; ++i) {
    						array[target].add(set.get(i));
    					}
    				}
    			}
    			else if (PtgTypes.isNameX(token)) {
    				final int sheetRefIndex = stream.readUShort();
    				final int nameIndex = stream.readUShort();
    				final ExternSheet externSheet = this.workbook.getExternSheets().get(sheetRefIndex);
    				final ExternalBook supBook = this.workbook.getExternalBooks().get(externSheet.getBookIndex());
    				// Names in this book take the same path as plain name tokens, except that
    				// nameIndex is used without subtracting one.
    				if (supBook.isInternal()) {
    					final NameRecord name = this.workbook.getName(nameIndex);
    					if (name.getFormulaBytes() == null) {
    						continue;
    					}
    					final byte[] formula = name.getFormulaBytes();
    					final Object result = this.workbook.getFormulaHandler().getFunctions().evaluateAt(formula, sheetIndex);
    					if (result == null) {
    						return null;
    					}
    					if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
    						array[sheetIndex].add((SheetInfo)result);
    					}
    					else if (result instanceof Ref3DInfo) {
    						final Ref3DInfo range3D = (Ref3DInfo)result;
    						for (int firstSheet = range3D.getFirstSheet(), lastSheet = range3D.getLastSheet(), sheet = firstSheet; sheet <= lastSheet; ++sheet) {
    							array[sheet].add((SheetInfo)result);
    						}
    					}
    					else if (result instanceof RangeList) {
    						final RangeList set = (RangeList)result;
    						for (int count = set.size(), target = set.getSheetIndex(), i = 0; i < count; ++i) {
    							array[target].add(set.get(i));
    						}
    					}
    				}
    				else {
    					// A name in another book adds no cells. It only has to match a known
    					// function; if it does not, the collection fails with null.
    					final FormulaFunction function = FunctionTable.getFunction(this.workbook.getExternalName(sheetRefIndex, nameIndex).getName());
    					if (function == null) {
    						return null;
    					}
    					continue;
    				}
    			}
    			else {
    				// Mem-func tokens skip a two-byte payload. Error references and mem-area
    				// tokens make the result null. All other tokens are passed over without
    				// skipping bytes.
    				if (PtgTypes.isMemFunc(token)) {
    					stream.skip(2);
    					continue;
    				}
    				if (PtgTypes.isRefErr(token)) {
    					return null;
    				}
    				if (PtgTypes.isAreaErr(token)) {
    					return null;
    				}
    				if (PtgTypes.isRefErr3d(token)) {
    					return null;
    				}
    				if (PtgTypes.isAreaErr3d(token)) {
    					return null;
    				}
    				if (PtgTypes.isMemArea(token)) {
    					return null;
    				}
    				if (PtgTypes.isOperator(token)) {
    					continue;
    				}
    				if (token != 21) {
    					continue;
    				}
    			}
    		}
    		// Empty lists are dropped and sheet order is kept. With three sheets and references
    		// only on sheets 0 and 2, the result holds two lists tagged 0 and 2. A formula with no
    		// references gives an empty array, not null.
    		int count = 0;
    		for (int i = 0; i < array.length; ++i) {
    			if (array[i].size() > 0) {
    				++count;
    			}
    		}
    		final RangeList[] array2 = new RangeList[count];
    		int i = 0;
    		int pos = 0;
    		while (i < array.length) {
    			if (array[i].size() > 0) {
    				array2[pos++] = array[i];
    			}
    			++i;
    		}
    		return array2;
    	}
    	catch (Exception ex) {
    		// Any exception gives null without printing, the same as the failure returns above.
    		return null;
    	}
    }

    /**
     * ValueHolder 집합에서 참조를 수식 바이트를 얻는다. 이를 이용해 Cell/Range/Name 에 참조하는 수식을 쓴다.
     * 
     * @param refs
     *            the ValueHolder 집합
     * @return 수식 바이트
     */
    public final byte[] encodeRefs(final RangeList refs) {
    	final PtgBuffer stream = new PtgBuffer(this.workbook, 128);
    	// Two bytes are reserved for the length prefix, which is filled in once the size is known.
    	stream.skip(2);
    	final int count = refs.size();
    	if (count == 1) {
    		final SheetInfo ref = refs.get(0);
    		// When findNameIndex matches a single reference for the active sheet, the reference is
    		// written as token 35 followed by the name index plus one. That is the 1-based form
    		// parseFormula subtracts one from.
    		final int nameIndex = this.workbook.findNameIndex(this.workbook.getActiveSheetIndex(), ref);
    		if (nameIndex != -1) {
    			stream.writeByte((byte)35);
    			stream.writeShort((short)(nameIndex + 1));
    		}
    		else {
    			stream.writeRef((byte)0, ref);
    		}
    	}
    	else {
    		// Two or more references, or none, are each written as a reference with no name
    		// lookup.
    		for (int i = 0; i < count; ++i) {
    			stream.writeRef((byte)0, refs.get(i));
    		}
    	}
    	// Four trailer bytes end the stream. For one reference they are 25, 16 and a zero ushort.
    	// Otherwise they are 34, the count as one byte and the ushort 4, so the count byte keeps
    	// only the low eight bits.
    	if (count == 1) {
    		stream.writeByte((byte)25);
    		stream.writeByte((byte)16);
    		stream.writeShort((short)0);
    	}
    	else {
    		stream.writeByte((byte)34);
    		stream.writeByte((byte)count);
    		stream.writeShort((short)4);
    	}
    	// The prefix is the total length minus its own two bytes. A named single reference gives 2
    	// + 3 + 4 = 9 bytes and a prefix of 7. The result is copied out at exactly that length.
    	final short length = (short)stream.getPosition();
    	stream.setPosition(0);
    	stream.writeShort((short)(length - 2));
    	final byte[] array = new byte[length];
    	System.arraycopy(stream.getBytes(), 0, array, 0, length);
    	return array;
    }

    public final boolean isErrorFormula(final byte[] byte0) {
    	final PtgBuffer stream = new PtgBuffer(this.workbook, byte0);
    	final int end = stream.readUShort() + 2;
    	// Only the last four token bytes are examined, the size of the trailer encodeRefs writes,
    	// so the stream must hold at least four token bytes.
    	stream.setPosition(end - 4);
    	final byte token = stream.readByte();
    	// Returns true for the single-reference trailer 25, 16. It also returns true for a
    	// variable-argument function token whose index, read after one skipped byte, is 4, the
    	// value encodeRefs writes after 34.
    	if (token == 25) {
    		if (stream.readByte() == 16) {
    			return true;
    		}
    	}
    	else if (PtgTypes.isFunctionVar(token)) {
    		stream.skip(1);
    		if (stream.readUShort() == 4) {
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * Skips a constant token's payload with the same sizes as the constant branch of parseFormula;
	 * any other token byte skips nothing.
	 */
	private void skipToken(final PtgBuffer astream, final byte b) {
		if (b == 23) {
			astream.skip(astream.readUByte());
		}
		else if (b == 28 || b == 29) {
			astream.skip(1);
		}
		else if (b == 30) {
			astream.skip(2);
		}
		else if (b == 31) {
			astream.skip(8);
		}
	}
	
	/**
	 * Uses the same payload rule as the token 25 branch of parseFormula and expects the position
	 * to be just after token 25.
	 */
	private void skipOperand(final PtgBuffer astream) {
		if (astream.readByte() == 4) {
			astream.skip((astream.readUShort() + 1) * 2);
		} else {
			astream.skip(2);
		}
	}
	
	/**
	 * Same four-byte tail check as isErrorFormula, but true only when the last token is a
	 * variable-argument function whose index is 344.
	 */
	public final boolean isSpecialRefFormula(final byte[] byte0) {
		final PtgBuffer stream = new PtgBuffer(this.workbook, byte0);
		final int end = stream.readUShort() + 2;
		stream.setPosition(end - 4);
		final byte token = stream.readByte();
		if (PtgTypes.isFunctionVar(token)) {
			stream.skip(1);
			if (stream.readUShort() == 344) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rewrites relative reference tokens as plain reference tokens shifted by
	 * the given row and column offsets.
	 */
	public byte[] offsetReferences(final byte[] data, final int absRowDiff, final int absColDiff) {
		final PtgBuffer astream = new PtgBuffer(this.workbook, data);
		// Tokens are rewritten in place between the prefix and endIP. Each rewritten token keeps
		// its size, so the positions of later tokens do not move.
		final int endIP = astream.readUShort() + 2;
		while (astream.getPosition() < endIP) {
			final byte b = astream.readByte();
			if (PtgTypes.isRefN(b)) {
				final int rowRelativeMask = 0x8000;
				final int colRelativeMask = 0x8000;
				final int aRowDiff = absRowDiff;
				final int aColDiff = absColDiff;
				// A relative cell token holds four ushorts: the row, a word whose top bit marks
				// the row relative, the column (only its low byte kept), and a word whose top bit
				// marks the column relative.
				final short aRow = (short)astream.readUShort();
				final boolean isRowRelative = (astream.readUShort() & rowRelativeMask) == rowRelativeMask;
				final byte aCol = (byte)astream.readUShort();
				final boolean isColRelative = (astream.readUShort() & colRelativeMask) == colRelativeMask;
				// Only relative parts take the offset. A relative row 2 with absRowDiff 10 becomes
				// 12, while an absolute row 2 stays 2. The column sum is cut to a byte.
				final short newRow = isRowRelative ? (short)(aRowDiff + aRow) : aRow;
				final byte newCol = isColRelative ? (byte)(aColDiff + aCol) : aCol;
				// Backs up over the eight bytes just read and the token byte so the token itself
				// is replaced: 44, 76 and 108 become 36, 68 and 100. The eight bytes are then
				// written again as row, row flag, column byte, a zero byte and column flag.
				astream.skip(-9);
				if (b == 44) {
					astream.writeByte((byte)36);
				}
				else if (b == 76) {
					astream.writeByte((byte)68);
				}
				else if (b == 108) {
					astream.writeByte((byte)100);
				}
				astream.writeShort(newRow);
				astream.writeShort((short)(isRowRelative ? 32768 : 0));
				astream.writeByte(newCol);
				astream.writeByte((byte)0);
				astream.writeShort((short)(isColRelative ? 32768 : 0));
			}
			else if (PtgTypes.isAreaN(b)) {
				final int aRowDiff2 = absRowDiff;
				final int aColDiff2 = absColDiff;
				// Only relative parts are shifted, by their signed offsets; absolute parts keep
				// their values.
				astream.readAreaN(this.tempRange, aRowDiff2, aColDiff2);
				// readAreaN consumed sixteen bytes after the token, so backing up seventeen
				// reaches the token. 45, 77 and 109 become 37, 69 and 101, and the area is
				// rewritten from tempRange with its relative flags kept.
				astream.skip(-17);
				if (b == 45) {
					astream.writeByte((byte)37);
				}
				else if (b == 77) {
					astream.writeByte((byte)69);
				}
				else if (b == 109) {
					astream.writeByte((byte)101);
				}
				astream.writeAreaOperand(this.tempRange.getFirstRow(), this.tempRange.getLastRow(), this.tempRange.getFirstCol(), this.tempRange.getLastCol(),
						this.tempRange.isFirstRowRelative(), this.tempRange.isLastRowRelative(), this.tempRange.isFirstColumnRelative(), this.tempRange.isLastColumnRelative());
			}
			else {
				try {
					// FormulaRefAdjuster.skipToken advances over every other token; an exception
					// is printed and the walk goes on.
					FormulaRefAdjuster.skipToken(astream, b);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// parseFormula passes in a clone, so the array getBytes returned is left untouched by this
		// rewrite.
		return astream.getBytes();
	}
}
