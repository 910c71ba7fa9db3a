package com.tf.calc.doc.formula;

import com.tf.calc.doc.Messages;
import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.exception.LinkUpdateException;
import com.tf.calc.doc.func.FormattedFunction;
import com.tf.calc.doc.func.FormulaFunction;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.cvcalc.base.formula.FormulaTokens;
import com.tf.cvcalc.base.util.CharUtils;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.BookPath;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.ExternalBookTable;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.filter.BookLoader;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;
import com.tf.cvcalc.doc.util.PathUtil;

/**
 * This class is to generate a string of the formula tree.
 * The string will be bytes of formula tokens.
 */
public class FormulaWriter implements FormulaVisitor, FormulaTokens {
	/**
	 * -1 means no format index has been taken from a referenced cell or function yet;
	 * getFormatIndex reports that state as 0.
	 */
	private short formatIndex = -1;

	/**
	 * Tokens go to primaryStream in postfix order; array constant values go to secondaryStream,
	 * which toBytes appends after the tokens.
	 */
	private PtgBuffer primaryStream;
	private PtgBuffer secondaryStream;

	/** the workbook to use */
	private Workbook document;

	/** to reuse */
	private transient SheetInfo range = new SheetInfo(0, 0, 0, 0);
	/**
	 * range and ref3d are scratch objects overwritten by every reference handled, so their
	 * contents hold only until the next reference is parsed.
	 */
	private transient Ref3DInfo ref3d = new Ref3DInfo(0, 0, 0);

	/** whether the formula is an array formula */
	private boolean arrayFormula = false;

	private boolean relative = false;

	private int row = 0;

	private int col = 0;

	/** The compiling mode. */
	private int mode = FormulaCompiler.MODE_DEFAULT;


	/**
	 * When set, plain references are written as 3D references on the active sheet (see toRef3d).
	 */
	private boolean wrapRef;

	public FormulaWriter(Workbook doc) {
		document = doc;
		primaryStream = new PtgBuffer(doc);
		secondaryStream = new PtgBuffer(doc);
	}


	/**
	 * Sets the document.
	 *
	 * @param doc the new document
	 */
	public final void setDocument(Workbook doc) {
		// Both streams hold their own document, so they are switched together with this one.
		this.document = doc;
		primaryStream.setDocument(doc);
		secondaryStream.setDocument(doc);
	}

	/**
	 * Returns the format index.
	 *
	 * @return the format index
	 */
	public final short getFormatIndex() {
		return (short) Math.max(0, formatIndex);
	}

	/**
	 * Clears both streams and the format index so the writer can take the next formula; row,
	 * col, relative, mode and wrapRef are kept.
	 */
	public final void reset() {
		formatIndex = -1;
		primaryStream.reset();
		secondaryStream.reset();
	}

	/**
	 * Layout: two little-endian bytes with the token length, then the tokens, then the array data.
	 */
	public byte[] toBytes() {
		int tokensLen = primaryStream.size();
		int arraysLen = secondaryStream.size();

		// make the formula body
		byte[] encoded = new byte[tokensLen + arraysLen + 2];

		// the number of bytes of tokens.
		encoded[0] = (byte) tokensLen;
		// Only the low 16 bits of the token length are stored; 300 token bytes give the header
		// bytes 44 and 1.
		encoded[1] = (byte) (tokensLen >> 8);

		// copy tokens
		System.arraycopy( primaryStream.getBytes(), 0, encoded, 2, tokensLen);
		// copy arrays
		if (arraysLen != 0) {
			System.arraycopy(secondaryStream.getBytes(), 0, encoded, tokensLen + 2, arraysLen);
		}

		return encoded;
	}

	//******************************************************************************
	// FormulaVisitor
	//******************************************************************************
	public Object visitTerm(BaseFormulaNode node, Object obj) {
		// A term has no token of its own; only its children are written.
		return node.acceptChildren(this, obj);
	}

	public Object visitCellRef(CellRefNode node, Object obj) {
		return visitTerm(node, obj);
	}

	/**
	 * Visits the union nodes and generates exact expresion string.
	 * @param node the union node to visit
	 */
	public Object visitUnion(OperatorNode node, Object obj) {
		// The forms are tried in order: plain range, sheet-qualified reference (id 26), two-sheet
		// cell range (id 59), array constant; only when none applies are the children written,
		// then the operator.
		final byte id = (byte) node.getId();

		//range
		if (writeRangeFormula(range, node)) return obj;

		//name
		if (writeNameFormula(ref3d, node)) return obj;
		if (writeChooseFormula(ref3d, node)) return obj;

		//array
		if (PtgTypes.isArray(id)) {
			writeSpace(node.getFlags());
			writeArrayTokens(node);
			return obj;
		}

		final Object result =  node.acceptChildren(this, obj);

		//operator
		if (id != 0) {
			writeSpace(node.getFlags());
			// The operator byte follows its operands because the stream is postfix; id 0 means the
			// node has no operator token.
			primaryStream.writeByte(id);
		}
		return result;
	}

	/**
	 * Takes the format index of the range's first cell on the active sheet, whatever sheet the
	 * range holds.
	 */
	private void updateIndexFromRange(SheetInfo range) {
		int sheet = document.getActiveSheetIndex();
		formatIndex = document.getSheet(sheet).getCell(
			range.getFirstRow(), range.getFirstCol()).getFormatIndex();
	}

	/**
	 * Unlike updateIndexFromRange, this reads the cell on the first sheet of the 3D reference.
	 */
	private void updateIndexFromRef3d(Ref3DInfo ref) {
		int sheet = ref.getFirstSheet();
		formatIndex = document.getSheet(sheet).getCell(
			ref.getFirstRow(), ref.getFirstCol()).getFormatIndex();
	}

	/**
	 * Visits the String nodes and generates exact expresion string.
	 * (For defined names)
	 *
	 * @param node the name node to visit
	 */
	public Object visitName(StringNode node, Object obj) {

		// For a function any name token is written before the operands and the function token
		// after them, keeping postfix order.
		boolean hasParam = PtgTypes.isFunction((byte) node.getId());

		//a. function operand(s)
		if (hasParam) {
			writeFunctionName((IdFormulaNode) node);
		}

		//b. operand(s)
		final Object result =  node.acceptChildren(this, obj);

		//c. function name
		if (hasParam) {
			// Space type 0 comes from the flags and type 4 from the subtype; a value of 0 writes
			// nothing.
			writeSpaceToken((byte) 0, node.getFlags());
			writeSpaceToken((byte) 4, node.getSubType());

			writeFuncOperands(node);
			updateIndexFromFunc(node);
		}

		return result;
	}

	/**
	 * Unknown functions and function index 4 leave the format index unchanged; other known
	 * functions set their own format index, or 0 when they carry none.
	 */
	private void updateIndexFromFunc(StringNode node) {
		String fname = node.getText();
		FormulaFunction func = FunctionTable.getFunction(fname);
		if (func == null) return;
		final int id = FunctionTable.getFunctionIndex(fname);
		if (id != 4) {
			if (func instanceof FormattedFunction) {
				formatIndex = (short) ((FormattedFunction) func).getFormatIndex();
			} else {
				formatIndex = 0;
			}
		}
	}

	/**
	 * Writes the function name.
	 *
	 * @param node a default name node which represents a function.
	 */
	private void writeFunctionName(IdFormulaNode node) {
		// Built-in functions write nothing here; their token is written after the operands by
		// writeFuncOperands.
		String fname = ((StringNode) node).getText();
		int funcIndex = FunctionTable.getFunctionIndex(fname);
		// An unknown analysis function gets the add-in function index.
		if (funcIndex == -1 && FunctionTable.isAnalysisFunction(fname)) {
			funcIndex = 0x0d;
		}

		// If an function is not found, it is written as a name.
		if (funcIndex == -1) {

			// If its not a known function, we assume that it's an internal name.
			FormulaFunction func = FunctionTable.getFunction(fname);
			// A name that is neither a known function nor already defined is added to the
			// document, so the token always refers to an existing entry.
			if (func == null) {
				int nameIndex = document.getNameIndex(fname);
				if (nameIndex == -1) {
					nameIndex = document.addName(fname, null, 0, (short)0, true);
				}

				primaryStream.writeByte((byte) 0x23);
				// Name tokens hold the name index plus one, so entry 0 is written as 1.
				primaryStream.writeShort((short) (nameIndex + 1));
			} else {
				// The function is referred to through an entry in the Name table.
				int nameIndex = document.getNameIndex(fname);

				// The add-in entry.
				ExternalBook book = new ExternalBook();
				book.setAddIn(true);
				int bookIndex = document.getExternalBooks().add(book);

				// The extern entry points at the add-in book just added, with 0xfffe in both sheet
				// fields.
				ExternSheet refs = new ExternSheet(bookIndex, 0xfffe, 0xfffe);
				int refIndex = document.getExternSheets().add(refs);

				// If the name doesn't exist, create it.
				if (nameIndex == -1) {
					byte[] data = {0, 0};
					// A new entry is stored under the upper-case name with a two-byte empty
					// definition, then tagged with the function index.
					fname = fname.toUpperCase();
					NameRecord name = new NameRecord(fname, data, (short)0);
					nameIndex = document.addName(name);

					//add func id
					name = (NameRecord) document.getName(nameIndex);
					name.setFunctionIndex(funcIndex);
				}

				primaryStream.writeByte((byte)0x39);
				primaryStream.writeShort((short)refIndex);
				primaryStream.writeShort((short)nameIndex);
			}
		}
	}

	/**
	 * Writes the operands(parameters) of a function.
	 *
	 * @param node a default name node which represents a function.
	 */
	private void writeFuncOperands(IdFormulaNode node) {
		// a function name
		StringNode nameNode = (StringNode) node;
		// the number of parameters
		byte paramNum = (byte) nameNode.childCount();
		// the index of a function
		String fname = nameNode.getText();
		FormulaFunction func = FunctionTable.getFunction(fname);
		short fid = (short) FunctionTable.getFunctionIndex(fname);

		// Analysis functions missing from the index table take 0x0d here too, matching the id
		// chosen in writeFunctionName.
		if (fid == -1 && FunctionTable.isAnalysisFunction(fname)) {
			fid = 0x0d;
		}

		// for a built-in function
		if (FunctionTable.isDefined(fid)) {
			// for a function which has fixed-number of parameters
			if (func.hasFixedArgs()) {
				// A fixed-argument function needs no count: the node's token id is followed by the
				// two-byte function index.
				byte utrptg = (byte) node.getId();
				primaryStream.writeByte(utrptg);
				primaryStream.writeShort((short) fid);
			}
			// for a function which has variable number of parameters
			else {
				// add the parameter count to the formula
				byte paramTrptg = (byte) node.getId();
				// The argument count must be written, so the token id is switched to the
				// variable-argument form: 33 becomes 34, 97 becomes 98, any other id 66.
				if (paramTrptg == 33) {
					paramTrptg = 34;
				} else if (paramTrptg == 97) {
					paramTrptg = 98;
				} else {
					paramTrptg = 66;
				}
				primaryStream.writeByte(paramTrptg);
				primaryStream.writeByte(paramNum);
				primaryStream.writeShort(fid);
			}
		}
		// for a user defined function
		else {
			// add fids and the parameter count to the formula
			byte paramTrptg = (byte) node.getId();
			if (paramTrptg == 33) {
				paramTrptg = 34;
			} else if (paramTrptg == 97) {
				paramTrptg = 98;
			} else {
				paramTrptg = 66;
			}
			primaryStream.writeByte(paramTrptg);
			// The count is one more than the child count because the name token written by
			// writeFunctionName before the operands is counted too; bytes 0xFF, 0x00 stand in
			// place of a function index.
			primaryStream.writeByte((byte)(paramNum + 1));
			primaryStream.writeByte((byte) -1);
			primaryStream.writeByte((byte) 0);
		}
	}

	/**
	 * Writes the array tokens of an array expression.
	 * @param node an array node
	 */
	private void writeArrayTokens(IdFormulaNode node) {

		// Rows and columns are stored as counts minus one, so a 2-row by 3-column array gives rows
		// 1 and cols 2; the loops below therefore run to <= rows and <= cols.
		byte id = (byte) node.getId();
		// the number of rows in the array
		int rows = node.childCount() - 1;
		// the number of columns in the array
		int cols = node.childAt(0).childCount() - 1;

		// tokens
		primaryStream.writeByte(id);
		// cols must be below 256 to fit its single byte.
		primaryStream.writeByte((byte) cols);
		primaryStream.writeShort((short) rows);

		// array
		secondaryStream.writeByte((byte) cols);
		secondaryStream.writeShort((short) rows);

		// Four skipped bytes complete the array token in the main stream.
		primaryStream.skip(4);

		// write array value
		for (int row = 0; row <= rows; row++) {
			IdFormulaNode r = (IdFormulaNode) node.childAt(row);

			// write each coloum in the row
			for (int col = 0; col <= cols; col++) {
				IdFormulaNode c = (IdFormulaNode) r.childAt(col);

				// write each value
				int cid = c.getId();

				// Each value starts with a type byte: 0x01 with an 8-byte double, 0x02 with a
				// string, 0x04 and 0x10 with one byte and 7 skipped bytes; values with any other
				// node id are not written.
				if (cid == 31) {
					secondaryStream.writeByte( (byte) 0x01);
					secondaryStream.writeDouble(((NumberNode) c).getValue());
				} else if (cid == 23) {
					secondaryStream.writeByte((byte) 0x02);
					secondaryStream.writeString(((NamedNode) c).getName(), "UnicodeLittleUnmarked");
				} else if (cid == 29) {
					secondaryStream.writeByte((byte) 0x04);
					secondaryStream.writeByte( (byte) ((IntNode) c).getIndex());
					secondaryStream.skip(7);
				} else if (cid == 28) {
					int value = ((IntNode) c).getIndex();
					secondaryStream.writeByte( (byte) 0x10);
					secondaryStream.writeByte( (byte) value);
					secondaryStream.skip(7);
				}
			}
		}
	}

	/**
	 * Writes a name formula. The token is written to mainStream.
	 *
	 * @return true if this sentence is valid as a NAME formula; otherwise false
	 */
	private boolean writeNameFormula(Ref3DInfo ref3d, IdFormulaNode topNode) {

		byte topId = (byte) topNode.getId();

		// Only id 26 is handled here: child 0 names the sheet or sheets, child 1 the reference on
		// them.
		if (topId != 26) {
			return false;
		} else if (!writeRefOperand(ref3d, (IdFormulaNode) topNode.childAt(0))) {
			// A sheet operand that cannot be resolved is an error rather than a reason to try
			// other forms.
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}

		IdFormulaNode rt = (IdFormulaNode) topNode.childAt(1);
		try {
			// ref3d is passed as the SheetInfo, so the parsed rows and columns land in the object
			// that holds the sheets.
			byte tid = classifyOperands((SheetInfo) ref3d, rt);

			if (tid == -3) {
				// -3: the text is a name, not an address; it is written through an extern entry
				// for the first sheet.
				writeRef3dTail((NamedNode) rt, ref3d.getFirstSheet());
			} else if (tid == -2) {
				// -2: each end gets its own token after a 41-based token and the two are joined by
				// the range operator 17.
				NamedNode ast = (NamedNode) rt.childAt(0);
				NamedNode aed = (NamedNode) rt.childAt(1);
				//st
				primaryStream.writeByte((byte) (41 + PtgTypes.getTokenClass((byte) ast.getId())));
				primaryStream.writeShort((short) 0x0d);
				//end
				try {
					SheetInfo.parse(ref3d, row, col, ast.getName(), relative);
					primaryStream.writeRef( (byte) 0, ref3d);
					updateIndexFromRange(ref3d);
				} catch (Exception e) {
					// Switching the id to 35 also changes the token class writeNameToken takes
					// from the node.
					ast.setId(35);
					writeNameRefCurrent(ast);
				}

				//st
				try {
					SheetInfo.parse(ref3d, row, col, aed.getName(), relative);
					primaryStream.writeRef( (byte) 0, ref3d);
					updateIndexFromRange(ref3d);
				} catch (Exception e) {
					aed.setId(35);
					writeNameRefCurrent(aed);
				}

				// write the range operator
				primaryStream.writeByte((byte) 17);
			} else if (tid == -1) {
				throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
			} else {
				writeSpace(topNode.getFlags());
				primaryStream.writeRef(tid, ref3d);
				updateIndexFromRef3d(ref3d);
			}
		} catch (NumberFormatException e) {
			// Text that fails number parsing is written as a defined name looked up on the first
			// sheet.
			writeNameRef((NamedNode) rt, ref3d.getFirstSheet());
		} catch (Exception e) {
			// Tokens may already be written, so the node cannot be left to the other forms.
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
		return true;
	}

	/**
	 * Writes a reference made of two sheet-qualified cells. The tokens are written to mainStream.
	 *
	 * @return true if the tokens have been written; false if otherwise.
	 */
	private boolean writeChooseFormula(Ref3DInfo ref3d, IdFormulaNode topNode) {
		// Id 59 has four children: first sheet, first cell, last sheet, last cell; the result is
		// one cell-to-cell range on a single sheet.
		if (topNode.getId() != 59) {
			return false;
		}
		writeSpace(topNode.getFlags());
		IdFormulaNode firstSheet = (IdFormulaNode) topNode.childAt(0);
		if (!writeRefOperand(ref3d, firstSheet)) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
		// Saved because the second writeRefOperand call overwrites the sheets in ref3d.
		int sheetIndex = ref3d.getFirstSheet();
		IdFormulaNode firstCell = (IdFormulaNode) topNode.childAt(1);
		try {
			writeSpace(firstSheet.getFlags());
			SheetInfo.parse(ref3d, row, col, ((NamedNode) firstCell).getName(), relative);
			primaryStream.writeRef((byte) 0, ref3d);
			updateIndexFromRange(ref3d);
		} catch (NumberFormatException e) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
		IdFormulaNode lastSheet = (IdFormulaNode) topNode.childAt(2);
		if (!writeRefOperand(ref3d, lastSheet)) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
		// both cells must be on the same sheet
		if (ref3d.getLastSheet() != sheetIndex) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
		// The last operand set both sheets; the first one is set back to the sheet saved earlier.
		ref3d.setFirstSheet(sheetIndex);
		IdFormulaNode lastCell = (IdFormulaNode) topNode.childAt(3);
		try {
			writeSpace(lastSheet.getFlags());
			SheetInfo.parse(ref3d, row, col, ((NamedNode) lastCell).getName(), relative);
			primaryStream.writeRef((byte) 0, ref3d);
			updateIndexFromRange(ref3d);
			// write the range operator
			primaryStream.writeByte((byte) 17);
			return true;
		} catch (NumberFormatException e) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		} catch (Exception e) {
			throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
		}
	}

	/**
	 * Resolves the sheet part of a reference operand into the 3D reference.
	 *
	 * @return true if the operand is accepted
	 */
	private boolean writeRefOperand(Ref3DInfo ref3d, IdFormulaNode node) {
		// Nodes that are not references are accepted unchanged and leave ref3d as it was.
		if (PtgTypes.isName((byte) node.getId())) {
			String text = ((NamedNode) node).getName();
			// a reference to another workbook
			if (text.indexOf("\\") != -1) {
				// The text is expected quoted with the book in brackets, as in
				// 'dir\[Book.xls]Sheet1': the outer quotes are stripped and it is split after ']'.
				String unquoted = text.substring(1, text.length() - 1);
				String bookPart = unquoted.substring(0, unquoted.indexOf("]") + 1);
				String sheetName = unquoted.substring(unquoted.indexOf("]") + 1).replace("''", "'");
				BookPath path = PathUtil.parseBookPath(bookPart);
				ExternalBook book = new ExternalBook();
				book.setPath(path);
				ExternalBookTable books = document.getExternalBooks();
				int bookIndex = books.add(book);
				int sheetIndex;
				// a newly added book is loaded to look up its sheets
				if (bookIndex == books.size() - 1) {
					try {
						Workbook loaded = BookLoader.load(book.getPath());
						book.setSheetNames(loaded.getSheetNames());
						sheetIndex = loaded.getSheetIndex(sheetName);
					} catch (Exception e) {
						// Any failure while loading the book is reported as a link that cannot be
						// updated.
						throw new LinkUpdateException(Messages.getString("ID_MSG_CONTAINS_CANNOT_UPDATED_LINK"));
					}
				} else {
					// A book already in the table supplies the sheet names stored when it was
					// first loaded.
					sheetIndex = ((ExternalBook) books.get(bookIndex)).getSheetIndex(sheetName);
				}
				ExternSheet refs = new ExternSheet(bookIndex, sheetIndex, sheetIndex);
				ref3d.setExternSheetIndex(document.getExternSheets().add(refs));
				return true;
			}
			// a quote inside a quoted sheet name is written twice ('It''s')
			text = text.replace("''", "'");
			char[] chars = text.toCharArray();
			int start = 0;
			int length = chars.length;
			int colon = -1;
			// skip the quotes
			if (CharUtils.matches(chars[0], '\'')) {
				// A leading quote also drops one character from the end: for 'Sheet 1' (9
				// characters) start is 1 and length 8, giving the 7 characters Sheet 1.
				start++;
				length--;
			}
			for (int pos = start; pos < length; pos++) {
				// The first colon splits a sheet range such as First:Last.
				if (CharUtils.matches(chars[pos], ':')) {
					colon = pos;
					break;
				}
			}
			String singleName = null;
			int lastSheet;
			int firstSheet;
			if (colon == -1) {
				singleName = new String(chars, start, length - start);
				firstSheet = lastSheet = document.getSheetIndex(singleName);
			} else {
				String firstName = new String(chars, start, colon - start);
				String lastName = new String(chars, colon + 1, length - (colon + 1));
				firstSheet = document.getSheetIndex(firstName);
				lastSheet = document.getSheetIndex(lastName);
			}
			if (firstSheet == -1 || lastSheet == -1) {
				// an unknown sheet name is only accepted if it is the document's own file name
				if (singleName == null || !PathUtil.getFileName(AppContext.getInstance().getActiveDocument().getProperties().getProperty("String Path", null)).toUpperCase()
						.equals(singleName.toUpperCase())) {
					throw new FormulaRuntimeException(Messages.getString("ID_MSG_NAME_HAS_INVALID_FORMULA"));
				}
				// A reference to the document's own file name carries -1 for both sheets.
				lastSheet = -1;
				firstSheet = -1;
			}
			// Sheet3:Sheet1 is the same sheets as Sheet1:Sheet3
			ref3d.setFirstSheet(Math.min(firstSheet, lastSheet));
			ref3d.setLastSheet(Math.max(firstSheet, lastSheet));
			ref3d.setExternSheetIndex(-1);
			return true;
		}
		return true;
	}

	/**
	 * Parses the operands of a reference node into the range.
	 *
	 * @return the token class of the reference; -1 if invalid, -2 if the operands
	 *         must be written separately, -3 if the operand is a name
	 */
	private byte classifyOperands(SheetInfo range, IdFormulaNode node) {
		byte id = (byte) node.getId();
		byte tokenClass;
		if (PtgTypes.isName(id)) {
			NamedNode named = (NamedNode) node;
			if (!PtgTypes.isName((byte) named.getId())) {
				return -1;
			}
			try {
				SheetInfo.parse(range, row, col, named.getName(), relative);
			} catch (Exception e) {
				// Text that is not an address is classified -3 and later written as a name.
				if (node instanceof NamedNode) {
					return -3;
				}
				return -1;
			}
			tokenClass = PtgTypes.getTokenClass(id);
		} else {
			if (id != 17 && !PtgTypes.isReferenceOperator(id)) {
				return -1;
			}
			IdFormulaNode left = (IdFormulaNode) node.childAt(0);
			IdFormulaNode right = (IdFormulaNode) node.childAt(1);
			int leftId = left.getId();
			int rightId = right.getId();
			// Two numbers form a row range; 1:5 passes 1 and 5 to setRowRange.
			if (leftId == 31) {
				if (rightId == 31) {
					NumberNode first = (NumberNode) left;
					NumberNode last = (NumberNode) right;
					double firstValue = first.getValue();
					double lastValue = last.getValue();
					if (!isSmallInt(firstValue) || !isSmallInt(lastValue)) {
						return -1;
					}
					SheetInfo.setRowRange(range, (int) firstValue, (int) lastValue);
				} else {
					if (!PtgTypes.isName((byte) rightId)) {
						return -1;
					}
					NumberNode first = (NumberNode) left;
					// A fractional row number cannot be part of an address, so the ends are left
					// to be written separately (-2).
					if (first.getValue() % 1.0 != 0.0) {
						return -2;
					}
					NamedNode last = (NamedNode) right;
					try {
						SheetInfo.parse(range, row, col, "" + (int) first.getValue(),
								last.getName(), relative);
					} catch (NumberFormatException e) {
						return -2;
					}
				}
			} else if (PtgTypes.isName((byte) leftId)) {
				if (PtgTypes.isName((byte) rightId)) {
					NamedNode first = (NamedNode) left;
					NamedNode last = (NamedNode) right;
					try {
						SheetInfo.parse(range, row, col, first.getName(), last.getName(), relative);
					} catch (NumberFormatException e) {
						return -2;
					}
				} else {
					if (rightId != 31) {
						return -1;
					}
					NamedNode first = (NamedNode) left;
					NumberNode last = (NumberNode) right;
					if (last.getValue() % 1.0 != 0.0) {
						return -2;
					}
					try {
						SheetInfo.parse(range, row, col, first.getName(),
								"" + (int) last.getValue(), relative);
					} catch (NumberFormatException e) {
						return -2;
					}
				}
			} else {
				// A left operand that is neither a number nor a name (another range, a function,
				// parentheses) fills no range here: the operands are written separately.
				return -1;
			}
			// For composite ranges the token class comes from the right operand.
			tokenClass = PtgTypes.getTokenClass((byte) rightId);
		}
		return tokenClass;
	}

	/**
	 * Converts a range on the active sheet into a 3D reference.
	 */
	private Ref3DInfo toRef3d(SheetInfo range) {
		// The sheet is always the active one; rows and columns come from the range.
		return new Ref3DInfo(document.getActiveSheetIndex(), range.getFirstRow(), range.getFirstCol(),
				range.getLastRow(), range.getLastCol());
	}

	/**
	 * Writes a range formula. The token is written to mainStream.
	 *
	 * @return true if this sentence is valid as a RANGE formula; false if otherwise.
	 */
	private boolean writeRangeFormula(SheetInfo range, IdFormulaNode topNode) {
		byte tid = classifyOperands(range, topNode);

		// -2 is written as in writeNameFormula, but with 0x0b after the 41-based token.
		if (tid == -2) {
			NamedNode ast = (NamedNode) topNode.childAt(0);
			NamedNode aed = (NamedNode) topNode.childAt(1);
			//st
			primaryStream.writeByte((byte)(41 + PtgTypes.getTokenClass((byte) ast.getId())));
			primaryStream.writeShort( (short) 0x0b);
			//end
			try {
				// When called from visitUnion, range and this.range are the same object, so
				// parsing into either fills the one written here.
				SheetInfo.parse(this.range, row, col, ast.getName(), relative);
				if (wrapRef) {
					primaryStream.writeRef((byte) 0x00, toRef3d(this.range));
				} else {
					writeRange((byte) 0x00, this.range);
				}
				updateIndexFromRange(this.range);
			} catch (Exception e) {
				ast.setId(35);
				writeNameRefCurrent(ast);
			}

			//st
			try {
				SheetInfo.parse(range, row, col, aed.getName(), relative);
				if (wrapRef) {
					primaryStream.writeRef((byte) 0x00, toRef3d(this.range));
				} else {
					writeRange((byte) 0x00, this.range);
				}
				updateIndexFromRange(this.range);
			} catch (Exception e) {
				aed.setId(35);
				writeNameRefCurrent(aed);
			}

			// write the range operator
			primaryStream.writeByte((byte) 17);
		} else if (tid > -1) {
			// wrapRef selects a 3D reference on the active sheet instead of a plain one.
			if (wrapRef) {
				primaryStream.writeRef(tid, toRef3d(this.range));
			} else {
				writeRange(tid, this.range);
			}
			updateIndexFromRange(range);
		} else {
			// -1 and -3 leave the node to the other forms tried by visitUnion.
			return false;
		}
		return true;
	}


	/**
	 * Visits the string nodes and generates exact expresion string.
	 * (For defined names)
	 *
	 * @param node the string node to visit
	 */
	public Object visitCellValue(NamedNode node, Object obj) {
		//operand(s)
		final Object result =  node.acceptChildren(this, obj);

		//attr
		writeSpace(node.getFlags());

		// value
		byte nodeId = (byte) node.getId();
		// Reference ids go through writeStringRef; id 23 is a string literal, written as token 23
		// and its text in UTF-16LE without a byte-order mark.
		if (PtgTypes.isName(nodeId)) {
			writeStringRef(node);
		}
		else if (nodeId == 23) {
			primaryStream.writeByte( (byte) 23);
			primaryStream.writeString(node.getName(), "UnicodeLittleUnmarked");
		}
		return result;
	}

	/**
	 * Writes a string reference(a name or cell range).
	 *
	 * @param node which has a string reference
	 */
	private void writeStringRef(NamedNode node) {
		String ref = node.getName();

		// the token class of the reference
		byte tid = PtgTypes.getTokenClass((byte) node.getId());

		// NumberFormatException signals that the text is not a cell address; it is then written as
		// a name looked up on the active sheet.
		try {
			// try as a cell reference
			SheetInfo.parse(range, row, col, ref, relative);
			if (wrapRef) {
				primaryStream.writeRef(tid, toRef3d(this.range));
			} else {
				writeRange(tid, this.range);
			}
			updateIndexFromRange(this.range);
		} catch (NumberFormatException e) {
			writeNameRefCurrent((NamedNode) node);
		}
	}

	/**
	 * Writes a 2D reference token; in a shared formula (relative) as RefN or AreaN, relative parts
	 * as their offsets from the base cell (row, col).
	 */
	private void writeRange(byte tokenClass, SheetInfo range) {
		if (relative) {
			primaryStream.writeRefN(tokenClass, range, row, col);
		} else {
			primaryStream.writeRef(tokenClass, range);
		}
	}

	/**
	 * Writes a name token using a 3D reference token.
	 *
	 * @param node which has a string reference
	 */
	private void writeRef3dTail( NamedNode node, int sheet) {

		// Outside MODE_ALT an unknown name keeps index -1 and is written that way.
		int index = document.findName(node.getName(), sheet);

		// In the alternative mode, if name isn't found, creates a new name.
		if (index == -1 && mode == FormulaCompiler.MODE_ALT) {
			index = document.addName(node.getName(), null, sheet, (short)0, sheet == -1);
		}

		// write EXTERN reference to this workbook's own book (index 0)
		int bookIndex = 0;
		// Same 0xfffe sheet fields as the add-in entry, but pointing at this workbook; the
		// token id that follows is 0x39 plus the node's token class.
		ExternSheet refs = new ExternSheet(bookIndex, 0xfffe, 0xfffe);
		int refIndex = document.getExternSheets().add(refs);

		// write the name token
		primaryStream.writeByte((byte) (0x39 + PtgTypes.getTokenClass((byte) node.getId())));
		primaryStream.writeShort((short) refIndex);
		primaryStream.writeShort((short) index);
	}

	/**
	 * Writes a name token(ptgname).
	 *
	 * @param node the string node which has the name
	 * @param index the index of a name
	 */
	private void writeNameToken(NamedNode node, int index, int sheet) {
		// If the name doesn't exist, add it to the naming table.
		if (index == -1 && mode == FormulaCompiler.MODE_ALT) {
			// Outside MODE_ALT a missing name keeps index -1 and is written as 0.
			index = document.addName(node.getName(), null, sheet, (short)0, sheet == -1);
		}
		primaryStream.writeByte((byte) (0x23 + PtgTypes.getTokenClass((byte) node.getId())));
		// Index 4 is written as 5, since name tokens are one-based.
		primaryStream.writeShort((short) (index + 1));
	}

	/**
	 * Write a name reference.
	 * @param node the string node which has reftyp
	 */
	private void writeNameRef(NamedNode node, int sheet) {
		int index = lookupRef(node.getName(), sheet);
		writeNameToken(node, index, sheet);
	}

	/**
	 * Write a name reference for the current sheet.
	 * @param node the string node which has the name
	 */
	private void writeNameRefCurrent(NamedNode node) {
		int index = lookupRef(node.getName(), document.getActiveSheetIndex());
		// A name created in MODE_ALT is global, so the next lookup from any sheet finds it.
		writeNameToken(node, index, -1);
	}

	/**
	 * Look up a name reference.
	 */
	private int lookupRef(String name, int sheet) {
		return document.findName(name, sheet);
	}

	/**
	 * Visits the number nodes and generates exact expresion string.
	 *
	 * @param node the constant node to visit
	 */
	public Object visitConstant(NumberNode node, Object obj) {
		final Object result =  node.acceptChildren(this, obj);

		//constant
		byte nodeId = (byte) node.getId();

		//attr
		writeSpace(node.getFlags());

		// Whole numbers from 0 to 65535 use the 3-byte 0x1E token, all others the 9-byte 0x1F
		// double: 42 gives 0x1E; 2.5, -1 and 70000 give 0x1F; 65535 casts to short -1, whose bytes
		// are still 0xFF 0xFF.
		if (nodeId == 31) {
			double value = node.getValue();
			if (isSmallInt(value)) {
				primaryStream.writeByte( (byte) 0x1E);
				primaryStream.writeShort( (short) value);
			} else {
				primaryStream.writeByte( (byte) 0x1F);
				primaryStream.writeDouble( value);
			}
		}
		return result;
	}

	/*
	 * Writes SPACE.
	 */
	void writeSpace(int value) {
		writeSpaceToken((byte) 0, value);
	}

	/*
	 * Writes ATTR(space).
	 */
	void writeSpaceToken(byte spaceType, int spaceValue) {
		// A count of zero or less writes nothing; the count is cut to one byte, so 300 spaces are
		// stored as 44.
		if (spaceValue > 0) {
			primaryStream.writeByte( (byte) 25);
			primaryStream.writeByte( (byte) 64);
			primaryStream.writeByte( spaceType);
			primaryStream.writeByte( (byte) spaceValue);
		}
	}

	/*
	 * Visits the int nodes and generates exact expresion string.
	 *
	 * @param node the int node to visit
	 */
	public Object visitArea(IntNode node, Object obj) {
		Object result =  node.acceptChildren(this, obj);

		byte nodeId = (byte) node.getId();
		// Ids 29 and 28 are two-byte tokens: the id, then the node's index as one byte.
		if (nodeId == 29) {
			writeSpace(node.getFlags());

			primaryStream.writeByte( (byte) 29);
			primaryStream.writeByte( (byte) node.getIndex());
		}
		else if (nodeId == 28) {
			writeSpace(node.getFlags());

			primaryStream.writeByte((byte) 28);
			primaryStream.writeByte((byte) node.getIndex());
		}
		else if (nodeId == 21) {
			writeAttr(node);
		}

		return result;
	}

	/*
	 * Writes attr with its leading spaces.
	 */
	private void writeAttr(IntNode node) {
		// Type 2 spaces come from the flags and type 4 from the index, each only when non-zero;
		// token 21 always follows.
		byte f1 = node.getFlags();
		byte attr = (byte) node.getIndex();

		if (f1 != 0) {
			writeSpaceToken((byte) 2, f1);
		}
		if (attr != 0) {
			writeSpaceToken((byte) 0x04, attr);
		}
		primaryStream.writeByte( (byte) 21);
	}

	/**
	 * Return true if the value's integral and smaller than (2**16).
	 * @param value the value to check
	 * @return true if the value's integral and smaller than (2**16); otherwise false
	 */
	protected final boolean isSmallInt(double value) {

		// only non-negative integers less then 2**16
		return (value >= 0 && value < 0x10000 && value == (long) value);
	}

	public boolean getRelative() {
		return relative;
	}

	public void setRelative(boolean relative) {
		this.relative = relative;
	}

	public int getRow() {
		return row;
	}

	/**
	 * row, col and relative are passed to every SheetInfo.parse call.
	 */
	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	/**
	 * Sets whether the formula is an array formula.
	 * @param arrayFormula the array formula flag
	 */
	public void setArrayFormula(boolean arrayFormula) {
		this.arrayFormula = arrayFormula;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}


	public void setWrapRef(boolean wrapRef) {
		this.wrapRef = wrapRef;
	}
}
