/*
 * Reads and writes ptg token streams in which the first two bytes give the payload length. Each
 * reader starts a PtgBuffer at offset 0 and walks token by token, and the first byte of each token
 * decides how many payload bytes to skip or decode. walkReferences passes every reference it finds
 * to a RangeVisitor and returns false on the first refusal, unsupported token or exception.
 * parseRanges collects the same references into one RangeList for the current sheet, and
 * splitRangesBySheet spreads them over one list per sheet and keeps only the lists that are not
 * empty. Defined names are resolved through the workbook's formula handler, and an isExp token
 * leads into the shared or array formula stored at the cell it names; encodeRanges builds a stream
 * from ranges, and the remaining checks look only at the length prefix or the last four bytes.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.calc.doc.util.FunctionNameUtil;
import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.formula.FormulaBase;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternTable;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.RangeVisitor;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

import java.awt.Point;
import java.util.List;

/**
 * ptg 형식의 수식 바이트를 분석하는 기능을 모아 놓습니다.
 */
public class FormulaHelper implements FormulaBase {

    /**
     * classifyFormula 함수에서 사용되는 상수: none
     */
    public static final int NONE = -1;

    /**
     * classifyFormula 함수에서 사용되는 상수: zero
     */
    public static final int ZERO = 0;

    /**
     * classifyFormula 함수에서 사용되는 상수: one
     */
    public static final int ONE = 1;

    /**
     * classifyFormula 함수에서 사용되는 상수: two
     */
    public static final int TWO = 2;

    /**
     * classifyFormula 함수에서 사용되는 상수: three
     */
    public static final int THREE = 3;

    /**
     * ptg형식의 formulaBytes에서 SheetInfo들을 추출한다.
     *
     * @param book
     * @param formulaBytes
     * @param visitor 순회하면서 호출할 visitor
     * @return 순회 성공여부
     */
    public static final boolean walkReferences(Workbook book, byte[] formulaBytes, int currSheet,
            RangeVisitor visitor) {
        // Delegates with both deltas at zero, so relative references are resolved without any
        // extra row or column offset.
        return walkReferences(book, formulaBytes, currSheet, 0, 0, visitor);
    }

    /**
     * ptg형식의 formulaBytes에서 SheetInfo들을 추출한다.
     *
     * @param book
     * @param formulaBytes
     * @param currSheet
     * @param deltaRow
     * @param deltaCol
     * @param visitor 순회하면서 호출할 visitor
     * @return 순회 성공여부
     */
    public static final boolean walkReferences(Workbook book, byte[] formulaBytes, int currSheet,
            int deltaRow, int deltaCol, RangeVisitor visitor) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // 입력값 초기화
        Ref3DInfo range = new Ref3DInfo();

        // The prefix counts the token bytes after it, so adding its own two bytes gives the end
        // offset. A prefix of 9 makes the loop stop once the position reaches 11.
        int length = reader.readUShort() + 2;

        // Any exception thrown inside the loop, whether from the reader, a table lookup or a cast,
        // is caught below and becomes a false result instead of propagating to the caller.
        try {
            while (reader.getPosition() < length) {
                // Each branch must consume exactly its token's payload; if a branch reads too few
                // or too many bytes, the next read starts mid-payload and the rest of the stream
                // is misparsed.
                byte b = reader.readByte();

                if (PtgTypes.isConstant(b)) {
                    // Token 23 carries a one-byte count followed by that many bytes; 28 and 29
                    // carry one byte, 30 two and 31 eight. Any other constant token has no payload
                    // here, so only its token byte is consumed.
                    if (b == 23) {
                        reader.skip(reader.readUByte());
                    } else if (b == 28 || b == 29) {
                        reader.skip(1);
                    } else if (b == 30) {
                        reader.skip(2);
                    } else if (b == 31) {
                        reader.skip(8);
                    }
                } else if (b == 25) {
                    // Token 25 starts with a sub-type byte. Sub-type 4 carries a count n and then
                    // n + 1 two-byte entries, so n = 2 skips 6 bytes after the count. Every other
                    // sub-type is followed by two bytes.
                    if (reader.readByte() == 4) {
                        reader.skip((reader.readUShort() + 1) * 2);
                    } else {
                        reader.skip(2);
                    }
                } else if (PtgTypes.isRef(b)) {
                    // A new SheetInfo is built for every reference token, so the visitor receives
                    // a distinct object each time rather than one that later tokens overwrite.
                    SheetInfo info = new SheetInfo();
                    // readRef reads the cell payload and advances the reader past it.
                    reader.readRef(info);
                    if (!visitor.accept(info)) {
                        return false;
                    }
                } else if (PtgTypes.isRefN(b)) {
                    SheetInfo info = new SheetInfo();

                    // The eight payload bytes are peeked and the position is restored, so
                    // readRelativeRef below starts at the payload and not after it.
                    int save = reader.getPosition();
                    byte b1 = reader.readByte();
                    byte b2 = reader.readByte();
                    byte b3 = reader.readByte();
                    byte b4 = reader.readByte();

                    byte b5 = reader.readByte();
                    byte b6 = reader.readByte();
                    byte b7 = reader.readByte();
                    byte b8 = reader.readByte();
                    reader.setPosition(save);

                    // Row and column are rebuilt in little-endian order from the peeked bytes. For
                    // example, bytes 05 00 00 00 give 5, and 03 00 00 80 give 0x80000003 before
                    // the flag test masks it.
                    int row = (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16)
                            | ((b4 & 0xFF) << 24);
                    int col = (b5 & 0xFF) | ((b6 & 0xFF) << 8) | ((b7 & 0xFF) << 16)
                            | ((b8 & 0xFF) << 24);

                    // The sign bit counts as a flag only when the top byte is exactly 0x80. The
                    // bit is then cleared and the value subtracted from adjRow, so with the
                    // addition below the net change is (short) row minus row. Example: bytes 03 00
                    // 00 80 give row 3, adjRow -= 3 then += 3, leaving it unchanged.
                    int adjRow = deltaRow;
                    int adjCol = deltaCol;
                    if (b4 == (byte) 0x80) {
                        row = row & 0x7FFFFFFF;
                        adjRow -= row;
                    }
                    if (b8 == (byte) 0x80) {
                        col = col & 0x7FFFFFFF;
                        adjCol -= col;
                    }

                    // adjRow and adjCol start from the deltas for each token. The row adds only
                    // its low 16 bits, sign-extended, and the column only its low 8 bits; a column
                    // of 0xC8 adds -56.
                    adjRow += (short) row;
                    adjCol += (byte) col;
                    // The info starts as a single cell at the row and column after masking;
                    // readRelativeRef then receives the adjusted offsets and decides the final
                    // position from them.
                    info.setFirstRow(row);
                    info.setFirstCol(col);
                    info.setLastRow(row);
                    info.setLastCol(col);

                    reader.readRelativeRef(info, adjRow, adjCol);

                    // A false from the visitor ends the walk at once with false, and later tokens
                    // are never read.
                    if (!visitor.accept(info)) {
                        return false;
                    }
                } else if (PtgTypes.isArea(b)) {
                    SheetInfo info = new SheetInfo();
                    // readArea fills first and last row and column from the area payload and moves
                    // the reader past it.
                    reader.readArea(info);
                    if (!visitor.accept(info)) {
                        return false;
                    }
                } else if (PtgTypes.isFunction(b)) {
                    // A fixed-argument function token carries a two-byte index, which is read here
                    // only to step over it.
                    reader.readUShort();
                } else if (PtgTypes.isFunctionVar(b)) {
                    // A variable-argument function token has one byte before its two-byte index,
                    // and both are stepped over.
                    reader.skip(1);
                    reader.readUShort();
                } else if (PtgTypes.isRef3d(b)) {
                    // range is one object that every 3D token refills, so each accepted range is
                    // cloned below. If range itself were passed, the next 3D token would overwrite
                    // what the visitor holds.
                    if (reader.readRef3d(range)) return false; // another book: on none of this book's sheets

                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    // Only a 3D reference limited to currSheet alone is accepted. A reference over
                    // sheets 1 to 2 while currSheet is 1 fails the whole walk instead of being
                    // dropped.
                    if (currSheet != firstSheet || currSheet != lastSheet) {
                        return false;
                    }
                    if (!visitor.accept((Ref3DInfo) range.clone())) {
                        return false;
                    }
                } else if (PtgTypes.isArea3d(b)) {
                    // The 3D area case follows the same rule as the 3D reference above: another
                    // book, or a span beyond currSheet, returns false.
                    if (reader.readArea3d(range)) return false; // another book: on none of this book's sheets
                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    if (currSheet != firstSheet || currSheet != lastSheet) {
                        return false;
                    }
                    if (!visitor.accept((Ref3DInfo) range.clone())) {
                        return false;
                    }
                } else if (PtgTypes.isArray(b)) {
                    // An array token consumes a one-byte field, a two-byte field and four more
                    // bytes, seven payload bytes in all; the two size values computed here do not
                    // change how far the reader moves.
                    int extraBytes = reader.readUByte() + 1;
                    int rows = reader.readUShort() + 1;
                    reader.skip(4);
                } else if (PtgTypes.isName(b)) {
                    // Name tokens store a one-based index, so index 1 reads the workbook name at
                    // position 0.
                    int nameIndex = reader.readUShort();
                    NameRecord nr = book.getName(nameIndex - 1);

                    // A name without formula bytes adds nothing, and the walk goes on with the
                    // next token.
                    if (nr.getFormulaBytes() != null) {
                        byte[] tokenBytes = nr.getFormulaBytes();
                        // The resolver may yield a SheetInfo, a Ref3DInfo or a RangeList. null
                        // fails the walk, and any other type is passed over.
                        Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                currSheet);
                        if (result == null) {
                            return false;
                        }
                        // A Ref3DInfo result is also cast to SheetInfo further down, so this first
                        // branch excludes it; that way 3D results always go through the sheet
                        // check.
                        if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                            if (!visitor.accept((SheetInfo) result)) {
                                return false;
                            }
                        } else if (result instanceof Ref3DInfo) {
                            Ref3DInfo cr = (Ref3DInfo) result;
                            int firstSheet = cr.getFirstSheet();
                            int lastSheet = cr.getLastSheet();

                            // As with 3D tokens, a name that resolves beyond currSheet fails the
                            // walk instead of being skipped.
                            if (currSheet != firstSheet || currSheet != lastSheet) {
                                return false;
                            }

                            if (!visitor.accept((SheetInfo) result)) {
                                return false;
                            }
                        } else if (result instanceof RangeList) {
                            RangeList rl = (RangeList) result;

                            // A RangeList result must be tagged with currSheet, or the walk fails
                            // before any of its entries reach the visitor.
                            if (rl.getSheetIndex() != currSheet) {
                                return false;
                            }

                            // Entries are offered in list order, and the first one the visitor
                            // refuses stops the walk.
                            for (int j = 0; j < rl.size(); j++) {
                                if (!visitor.accept(rl.get(j))) {
                                    return false;
                                }
                            }
                        }
                    }
                } else if (PtgTypes.isNameX(b)) {
                    // Two two-byte fields follow: an index into the extern sheet table and a name
                    // identifier.
                    int sheetIndex = reader.readUShort();
                    int nameIdentifier = reader.readUShort();

                    // local constraint name
                    ExternSheet se = (ExternSheet) book.getExternSheets().get(sheetIndex);
                    // The extern sheet's book index selects the external book entry. Only names
                    // from an internal book are resolved; a name from any other book is stepped
                    // over without failing the walk.
                    ExternalBook ss = (ExternalBook) book.getExternalBooks().get(se.getBookIndex());
                    if (ss.isInternal()) {
                        NameRecord nr = book.getName(nameIdentifier);

                        if (nr.getFormulaBytes() != null) {
                            byte[] tokenBytes = nr.getFormulaBytes();
                            // Resolution and checks here mirror the Name branch above: a null
                            // result fails, a Ref3DInfo must cover currSheet alone, and a
                            // RangeList must carry currSheet as its sheet index.
                            Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                    currSheet);
                            if (result == null) {
                                return false;
                            }

                            if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                                if (!visitor.accept((SheetInfo) result)) {
                                    return false;
                                }
                            } else if (result instanceof Ref3DInfo) {
                                Ref3DInfo cr = (Ref3DInfo) result;
                                int firstSheet = cr.getFirstSheet();
                                int lastSheet = cr.getLastSheet();

                                if (currSheet != firstSheet || currSheet != lastSheet) {
                                    return false;
                                }

                                if (!visitor.accept((SheetInfo) result)) {
                                    return false;
                                }
                            } else if (result instanceof RangeList) {
                                RangeList rl = (RangeList) result;

                                if (rl.getSheetIndex() != currSheet) {
                                    return false;
                                }

                                for (int j = 0; j < rl.size(); j++) {
                                    if (!visitor.accept(rl.get(j))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } else if (PtgTypes.isMemFunc(b)) {
                    // Mem function tokens carry two bytes, which are skipped.
                    reader.skip(2);
                } else if (PtgTypes.isRefErr(b) || PtgTypes.isRefN(b) || PtgTypes.isRefErr3d(b)
                        || PtgTypes.isAreaErr(b) || PtgTypes.isAreaN(b) || PtgTypes.isAreaErr3d(b)) {
                    // Reference, area and 3D error tokens, and relative area tokens, make the walk
                    // return false as soon as they appear.
                    return false;
                } else if (PtgTypes.isMemToken(b)) {
                    // Any mem token other than the function form also ends the walk with false.
                    return false;
                } else if (PtgTypes.isOperator(b) || b == 21) {
                    // ignore these ptgs
                } else if (PtgTypes.isExp(b)) {
                    // The token holds the row and column of the cell that owns the formula. Shared
                    // formulas are looked up first, and only when none is there is the array
                    // formula at that cell used. Its bytes are walked with the same visitor and
                    // deltas, and the walk then carries on here.
                    int row = reader.readInt();
                    int col = reader.readInt();

                    // The sheet is cast to SheetModel to reach its shared and array formula
                    // tables, both looked up by the row and column from the token.
                    SheetModel sheet = (SheetModel) book.getSheet(currSheet);
                    SharedFormula o = (SharedFormula) sheet.getSharedFormulas().get(row, col);
                    byte[] sharedBytes;
                    if (o == null) {
                        // If the array formula table also gives null, the call on it throws and
                        // the catch below returns false.
                        SharedFormula of = (SharedFormula) sheet.getArrayFormulas().get(row, col);
                        sharedBytes = of.getBytes();
                    } else {
                        sharedBytes = o.getBytes();
                    }
                    // The nested formula is walked with the same deltas and visitor. A failure
                    // inside it fails this walk, while success continues with the tokens that
                    // follow.
                    if (!FormulaHelper.walkReferences(book, sharedBytes, currSheet, deltaRow, deltaCol, visitor)) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        // True means every token was consumed and every reference offered was accepted. A stream
        // with no reference tokens at all also gives true.
        return true;
    }

    /**
     * ptg형식의 formulaBytes에서 Ranges들을 추출한다.
     *
     * @param book
     * @param formulaBytes
     * @param currSheet
     * @return RangeList
     */
    public static final RangeList parseRanges(Workbook book, byte[] formulaBytes, int currSheet) {
        // Delegates with zero deltas, as the matching walkReferences overload does.
        return parseRanges(book, formulaBytes, currSheet, 0, 0);
    }

    /**
     * ptg형식의 formulaBytes에서 Ranges들을 추출한다.
     *
     * @param book
     * @param formulaBytes
     * @param currSheet
     * @param deltaRow
     * @param deltaCol
     * @return RangeList
     */
    public static final RangeList parseRanges(Workbook book, byte[] formulaBytes, int currSheet,
            int deltaRow, int deltaCol) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // 입력값 초기화
        Ref3DInfo range = new Ref3DInfo();

        // The end offset is the prefix plus its own two bytes, computed the same way as in
        // walkReferences.
        int length = reader.readUShort() + 2;

        RangeList rl = null;
        try {
            // The list is created and tagged with currSheet before the loop, so every early return
            // hands back the ranges gathered so far.
            rl = new RangeList();
            rl.setSheetIndex(currSheet);

            while (reader.getPosition() < length) {
                byte b = reader.readByte();

                if (PtgTypes.isConstant(b)) {
                    if (b == 23) {
                        reader.skip(reader.readUByte());
                    } else if (b == 28 || b == 29) {
                        reader.skip(1);
                    } else if (b == 30) {
                        reader.skip(2);
                    } else if (b == 31) {
                        reader.skip(8);
                    }
                } else if (b == 25) {
                    if (reader.readByte() == 4) {
                        reader.skip((reader.readUShort() + 1) * 2);
                    } else {
                        reader.skip(2);
                    }
                } else if (PtgTypes.isRef(b)) {
                    SheetInfo info = new SheetInfo();
                    reader.readRef(info);
                    // Plain references are collected as SheetInfo objects, with no sheet check,
                    // because they belong to currSheet by default.
                    rl.add(info);
                } else if (PtgTypes.isRefN(b)) {
                    // Relative references are decoded with the same peek, flag and delta steps as
                    // in walkReferences, and the result is added to the list.
                    SheetInfo info = new SheetInfo();

                    int save = reader.getPosition();
                    byte b1 = reader.readByte();
                    byte b2 = reader.readByte();
                    byte b3 = reader.readByte();
                    byte b4 = reader.readByte();

                    byte b5 = reader.readByte();
                    byte b6 = reader.readByte();
                    byte b7 = reader.readByte();
                    byte b8 = reader.readByte();
                    reader.setPosition(save);

                    int row = (b1 & 0xFF) | ((b2 & 0xFF) << 8) | ((b3 & 0xFF) << 16)
                            | ((b4 & 0xFF) << 24);
                    int col = (b5 & 0xFF) | ((b6 & 0xFF) << 8) | ((b7 & 0xFF) << 16)
                            | ((b8 & 0xFF) << 24);

                    int adjRow = deltaRow;
                    int adjCol = deltaCol;
                    if (b4 == (byte) 0x80) {
                        row = row & 0x7FFFFFFF;
                        adjRow -= row;
                    }
                    if (b8 == (byte) 0x80) {
                        col = col & 0x7FFFFFFF;
                        adjCol -= col;
                    }

                    adjRow += (short) row;
                    adjCol += (byte) col;
                    info.setFirstRow(row);
                    info.setFirstCol(col);
                    info.setLastRow(row);
                    info.setLastCol(col);

                    reader.readRelativeRef(info, adjRow, adjCol);
                    rl.add(info);
                } else if (PtgTypes.isArea(b)) {
                    SheetInfo info = new SheetInfo();
                    reader.readArea(info);
                    rl.add(info);
                } else if (PtgTypes.isFunction(b)) {
                    reader.readUShort();
                } else if (PtgTypes.isFunctionVar(b)) {
                    reader.skip(1);
                    reader.readUShort();
                } else if (PtgTypes.isRef3d(b)) {
                    // Unlike walkReferences, a 3D reference into another book is skipped with
                    // continue, and the rest of the stream is still parsed.
                    if (reader.readRef3d(range)) continue; // another book: on none of this book's sheets

                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    // A 3D reference that is not limited to currSheet is dropped quietly instead
                    // of ending the parse, and range is cloned because the next 3D token refills
                    // it.
                    if (currSheet == firstSheet && currSheet == lastSheet) {
                        rl.add((Ref3DInfo) range.clone());
                    }
                } else if (PtgTypes.isArea3d(b)) {
                    if (reader.readArea3d(range)) continue; // another book: on none of this book's sheets
                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    if (currSheet == firstSheet && currSheet == lastSheet) {
                        rl.add((Ref3DInfo) range.clone());
                    }
                } else if (PtgTypes.isArray(b)) {
                    int extraBytes = reader.readUByte() + 1;
                    int rows = reader.readUShort() + 1;
                    reader.skip(4);
                } else if (PtgTypes.isName(b)) {
                    int nameIndex = reader.readUShort();
                    NameRecord nr = book.getName(nameIndex - 1);

                    if (nr.getFormulaBytes() != null) {
                        byte[] tokenBytes = nr.getFormulaBytes();
                        Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                currSheet);
                        // A null name result stops parsing and returns the ranges collected before
                        // this token.
                        if (result == null) {
                            return rl;
                        }
                        if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                            rl.add((SheetInfo) result);
                        } else if (result instanceof Ref3DInfo) {
                            Ref3DInfo cr = (Ref3DInfo) result;
                            int firstSheet = cr.getFirstSheet();
                            int lastSheet = cr.getLastSheet();

                            // A 3D name result outside currSheet is left out, and parsing
                            // continues.
                            if (currSheet == firstSheet && currSheet == lastSheet) {
                                rl.add((SheetInfo) result);
                            }
                        } else if (result instanceof RangeList) {
                            RangeList rl2 = (RangeList) result;
                            int size = rl2.size();

                            // A RangeList result is copied entry by entry only when its sheet
                            // index equals currSheet; otherwise none of it is added.
                            if (rl2.getSheetIndex() == currSheet) {
                                for (int j = 0; j < size; j++) {
                                    rl.add(rl2.get(j));
                                }
                            }
                        }
                    }
                } else if (PtgTypes.isNameX(b)) {
                    int sheetIndex = reader.readUShort();
                    int nameIdentifier = reader.readUShort();

                    // local constraint name
                    ExternSheet se = (ExternSheet) book.getExternSheets().get(sheetIndex);
                    ExternalBook ss = (ExternalBook) book.getExternalBooks().get(se.getBookIndex());
                    // Names from an internal book are resolved and filtered exactly as in the Name
                    // branch above; names from other books add nothing.
                    if (ss.isInternal()) {
                        NameRecord nr = book.getName(nameIdentifier);

                        if (nr.getFormulaBytes() != null) {
                            byte[] tokenBytes = nr.getFormulaBytes();
                            Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                    currSheet);
                            if (result == null) {
                                return rl;
                            }
                            if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                                rl.add((SheetInfo) result);
                            } else if (result instanceof Ref3DInfo) {
                                Ref3DInfo cr = (Ref3DInfo) result;
                                int firstSheet = cr.getFirstSheet();
                                int lastSheet = cr.getLastSheet();

                                if (currSheet == firstSheet && currSheet == lastSheet) {
                                    rl.add((SheetInfo) result);
                                }
                            } else if (result instanceof RangeList) {
                                RangeList rl2 = (RangeList) result;
                                int size = rl2.size();

                                if (rl2.getSheetIndex() == currSheet) {
                                    for (int j = 0; j < size; j++) {
                                        rl.add(rl2.get(j));
                                    }
                                }
                            }
                        }
                    }
                } else if (PtgTypes.isMemFunc(b)) {
                    reader.skip(2);
                } else if (PtgTypes.isRefErr(b) || PtgTypes.isRefN(b) || PtgTypes.isRefErr3d(b)
                        || PtgTypes.isAreaErr(b) || PtgTypes.isAreaN(b) || PtgTypes.isAreaErr3d(b)) {
                    // Error tokens and relative area tokens end parsing early and return the
                    // partial list rather than null.
                    return rl;
                } else if (PtgTypes.isMemToken(b)) {
                    return rl;
                } else if (PtgTypes.isOperator(b) || b == 21) {
                    // ignore these ptgs
                } else if (PtgTypes.isExp(b)) {
                    int row = reader.readInt();
                    int col = reader.readInt();

                    SheetModel sheet = (SheetModel) book.getSheet(currSheet);
                    SharedFormula o = (SharedFormula) sheet.getSharedFormulas().get(row, col);
                    byte[] sharedBytes;
                    if (o == null) {
                        SharedFormula of = (SharedFormula) sheet.getArrayFormulas().get(row, col);
                        sharedBytes = of.getBytes();
                    } else {
                        sharedBytes = o.getBytes();
                    }
                    // The result here is only the nested formula's ranges: ranges gathered before
                    // this token are not carried into it, and tokens after it are never read.
                    return parseRanges(book, sharedBytes, currSheet, deltaRow, deltaCol);
                }
            }
        } catch (Exception e) {
            // An exception returns the ranges gathered up to the failing token.
            return rl;
        }
        return rl;
    }

    /**
     * ptg형식의 formulaBytes에서 Ranges들을 Sheets들별로 List로 분할해서 돌려준다. <br>
     * 사용하지 않는 시트는 결과에서 제외된다. <br>
     *
     * @param book
     * @param formulaBytes
     * @param currSheet
     * @return RangeList[]
     */
    public static final RangeList[] splitRangesBySheet(Workbook book, byte[] formulaBytes,
            int currSheet) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // The end offset is the prefix plus two, as in the other walkers.
        int length = reader.readUShort() + 2;

        // 입력값 초기화
        Ref3DInfo range = new Ref3DInfo();

        try {
            // 시트별 range 리스트 셋팅
            RangeList rangeList[] = new RangeList[book.getSheetCount()];
            // One RangeList per workbook sheet, each tagged with its own index, so a 3D token over
            // sheets 0 to 2 can add to three lists.
            for (int i = 0, len = book.getSheetCount(); i < len; i++) {
                rangeList[i] = new RangeList();
                rangeList[i].setSheetIndex(i);
            }

            while (reader.getPosition() < length) {
                byte b = reader.readByte();

                if (PtgTypes.isConstant(b)) {
                    if (b == 23) {
                        reader.skip(reader.readUByte());
                    } else if (b == 28 || b == 29) {
                        reader.skip(1);
                    } else if (b == 30) {
                        reader.skip(2);
                    } else if (b == 31) {
                        reader.skip(8);
                    }
                } else if (b == 25) {
                    if (reader.readByte() == 4) {
                        reader.skip((reader.readUShort() + 1) * 2);
                    } else {
                        reader.skip(2);
                    }
                } else if (PtgTypes.isRef(b)) {
                    // Reference payloads are read here as two four-byte ints with the top bit
                    // masked off, so 0x80000005 becomes row 5. The cell always goes to currSheet's
                    // list.
                    int row = reader.readInt() & 0x7FFFFFFF;
                    int col = reader.readInt() & 0x7FFFFFFF;
                    rangeList[currSheet].addCell(row, col);
                } else if (PtgTypes.isArea(b)) {
                    // The payload order is first row, last row, first column, last column, while
                    // addArea takes first row, first column, last row, last column; the arguments
                    // are reordered to match.
                    int minRow = reader.readInt() & 0x7FFFFFFF;
                    int maxRow = reader.readInt() & 0x7FFFFFFF;
                    int minCol = reader.readInt() & 0x7FFFFFFF;
                    int maxCol = reader.readInt() & 0x7FFFFFFF;
                    rangeList[currSheet].addArea(minRow, minCol, maxRow, maxCol);
                } else if (PtgTypes.isFunction(b)) {
                    // A fixed function index that FunctionTable does not know makes the whole
                    // split return null.
                    if (FunctionTable.getFunction(reader.readUShort()) == null) {
                        return null;
                    }
                } else if (PtgTypes.isFunctionVar(b)) {
                    reader.skip(1);
                    int id = reader.readUShort();
                    // For variable-argument tokens, index 0xFF passes without a table lookup; any
                    // other unknown index returns null.
                    if (id != 0xFF && FunctionTable.getFunction(id) == null) {
                        return null;
                    }
                } else if (PtgTypes.isRef3d(b)) {
                    // A 3D reference into another book is skipped, and the split continues with
                    // the next token.
                    if (reader.readRef3d(range)) continue; // another book: on none of this book's sheets

                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    // Every sheet from firstSheet to lastSheet receives the cell. A sheet index
                    // beyond the array throws, and the catch returns null.
                    for (int i = firstSheet; i <= lastSheet; i++) {
                        rangeList[i].addCell(range.getFirstRow(), range.getFirstCol());
                    }
                } else if (PtgTypes.isArea3d(b)) {
                    if (reader.readArea3d(range)) continue; // another book: on none of this book's sheets
                    int firstSheet = range.getFirstSheet();
                    int lastSheet = range.getLastSheet();
                    for (int i = firstSheet; i <= lastSheet; i++) {
                        rangeList[i].addArea(range.getFirstRow(), range.getFirstCol(),
                                range.getLastRow(), range.getLastCol());
                    }
                } else if (PtgTypes.isArray(b)) {
                    int extraBytes = reader.readUByte() + 1;
                    int rows = reader.readUShort() + 1;
                    reader.skip(4);
                } else if (PtgTypes.isName(b)) {
                    int nameIndex = reader.readUShort();
                    NameRecord nr = book.getName(nameIndex - 1);

                    if (nr.getFormulaBytes() != null) {
                        byte[] tokenBytes = nr.getFormulaBytes();
                        Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                currSheet);
                        // A name that resolves to null makes the whole split return null rather
                        // than a partial result.
                        if (result == null) {
                            return null;
                        }
                        if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                            rangeList[currSheet].add((SheetInfo) result);
                        } else if (result instanceof Ref3DInfo) {
                            // A 3D name result is added to each sheet in its span, and the same
                            // object is placed in every one of those lists.
                            Ref3DInfo cr = (Ref3DInfo) result;
                            int firstSheet = cr.getFirstSheet();
                            int lastSheet = cr.getLastSheet();
                            for (int i = firstSheet; i <= lastSheet; i++) {
                                rangeList[i].add((SheetInfo) result);
                            }
                        } else if (result instanceof RangeList) {
                            RangeList rl2 = (RangeList) result;
                            int size = rl2.size();
                            // A RangeList result is filed under its own sheet index, which need
                            // not be currSheet.
                            int sheetIndex = rl2.getSheetIndex();

                            for (int j = 0; j < size; j++) {
                                rangeList[sheetIndex].add(rl2.get(j));
                            }
                        }
                    }
                } else if (PtgTypes.isNameX(b)) {
                    int sheetIndex = reader.readUShort();
                    int nameIdentifier = reader.readUShort();

                    // local constraint name
                    ExternSheet se = (ExternSheet) book.getExternSheets().get(sheetIndex);
                    ExternalBook ss = (ExternalBook) book.getExternalBooks().get(se.getBookIndex());
                    // Internal names are resolved as in the Name branch. For an external name, its
                    // formula index must be known to FunctionTable, or null is returned.
                    if (ss.isInternal()) {
                        NameRecord nr = book.getName(nameIdentifier);

                        if (nr.getFormulaBytes() != null) {
                            byte[] tokenBytes = nr.getFormulaBytes();
                            Object result = book.getFormulaHandler().getFunctions().evaluateAt(tokenBytes,
                                    currSheet);
                            if (result == null) {
                                return null;
                            }
                            if (result instanceof SheetInfo && !(result instanceof Ref3DInfo)) {
                                rangeList[currSheet].add((SheetInfo) result);
                            } else if (result instanceof Ref3DInfo) {
                                Ref3DInfo cr = (Ref3DInfo) result;
                                int firstSheet = cr.getFirstSheet();
                                int lastSheet = cr.getLastSheet();
                                for (int i = firstSheet; i <= lastSheet; i++) {
                                    rangeList[i].add((SheetInfo) result);
                                }
                            } else if (result instanceof RangeList) {
                                RangeList rl2 = (RangeList) result;
                                int size = rl2.size();
                                int sheetIndex2 = rl2.getSheetIndex();

                                for (int j = 0; j < size; j++) {
                                    rangeList[sheetIndex2].add(rl2.get(j));
                                }
                            }
                        }

                    } else if (FunctionTable.getFunction(
                            book.getExternalName(sheetIndex, nameIdentifier).getFormulaIndex()) == null) {
                        // 본 셀이 지원되는 함수가지고 만들어진 것이 아니면 변환하지 않는다.
                        return null;
                    }
                } else if (PtgTypes.isMemFunc(b)) {
                    // Mem function tokens carry two bytes, which are skipped.
                    reader.skip(2);
                } else if (PtgTypes.isRefErr(b) || PtgTypes.isRefN(b) || PtgTypes.isRefErr3d(b)
                        || PtgTypes.isAreaErr(b) || PtgTypes.isAreaN(b) || PtgTypes.isAreaErr3d(b)) {
                    // Error tokens and relative area tokens make the split return null.
                    return null;
                } else if (PtgTypes.isMemToken(b)) {
                    return null;
                } else if (PtgTypes.isOperator(b) || b != 21) {
                    // ignore these ptgs
                }
            }

            // 사용하지 않는 시트를 계산한다.
            int cnt = 0;
            // Non-empty lists are counted first so the result array has exactly that size; with
            // references on sheets 0 and 2 of three sheets, cnt is 2.
            for (int i = 0; i < rangeList.length; i++) {
                if (rangeList[i].size() > 0) {
                    cnt++;
                }
            }

            // 사용하지 않는 시트는 제거한다.
            RangeList[] _rangeList = new RangeList[cnt];
            cnt = 0;
            // Lists are copied in ascending sheet order. Because of the filtering, an array
            // position no longer equals a sheet number, so callers read each list's own sheet
            // index.
            for (int i = 0; i < rangeList.length; i++) {
                if (rangeList[i].size() > 0) {
                    _rangeList[cnt++] = rangeList[i];
                }
            }
            rangeList = _rangeList;
            // A stream with no references gives an empty array rather than null. Null instead
            // signals an unknown function, an external name with an unknown function, a null name
            // result, an error token or an exception.
            return rangeList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ptg bytes에 또다른 워크로부터의 외부 참조가 있는지를 체크한다.
     *
     * @param book
     * @param formulaBytes
     * @return boolean - true : 외부 참조도 포함하고 있음. false : 외부 참조는 참조하고 있지 않음.
     */
    public static boolean containsExternalRef(Workbook book, byte[] formulaBytes) {
        // Returns true at the first 3D reference into an external book. Every other
        // token is only skipped, so each read starts on a token byte.
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // The end offset is the prefix plus two. Unlike the other walkers, no exception is caught
        // here, so a read past the array propagates to the caller.
        int length = reader.readUShort() + 2;
        boolean containsExternalRef = false;
        while (reader.getPosition() < length) {
            byte b = reader.readByte();
            // The extern sheet table is fetched once per token and used by both 3D branches to map
            // the two-byte sheet index to a book.
            ExternTable entryTable = book.getExternSheets();

            if (PtgTypes.isConstant(b)) {
                skipToken(reader, b);
            } else if (b == 25) {
                skipAttribute(reader);
            } else if (PtgTypes.isRef(b) || PtgTypes.isRefErr(b) || PtgTypes.isRefN(b)) {
                reader.skip(8);
            } else if (PtgTypes.isArea(b) || PtgTypes.isAreaErr(b) || PtgTypes.isAreaN(b)) {
                reader.skip(16);
            } else if (PtgTypes.isFunction(b)) {
                reader.readUShort();
            } else if (PtgTypes.isFunctionVar(b)) {
                reader.skip(1);
                reader.readUShort();
            } else if (PtgTypes.isRef3d(b)) {
                int sheetIndex = reader.readUShort();
                // A sheet index past the end of the extern table skips the book check, and the
                // token is still stepped over.
                if (entryTable.size() > sheetIndex) {
                    ExternSheet externSheet = entryTable.get(sheetIndex);
                    ExternalBook externalBook = book.getExternalBooks().get(
                            externSheet.getBookIndex());
                    // The first 3D reference whose book reports isExternal ends the scan with
                    // true, and the remaining tokens are not read.
                    if (externalBook.isExternal()) {
                        return true;
                    }
                }
                // The sheet index was read above; the 8 cell bytes finish the token so the next
                // byte read is a token byte.
                reader.skip(8);
            } else if (PtgTypes.isArea3d(b)) {
                // 3D areas are checked the same way as 3D references, after which their sixteen
                // row and column bytes are skipped.
                int sheetIndex = reader.readUShort();
                if (entryTable.size() > sheetIndex) {
                    ExternSheet externSheet = entryTable.get(sheetIndex);
                    ExternalBook externalBook = book.getExternalBooks().get(
                            externSheet.getBookIndex());
                    if (externalBook.isExternal()) {
                        return true;
                    }
                }
                reader.skip(16);
            } else if (PtgTypes.isArray(b)) {
                // Array tokens consume seven payload bytes, as in the other walkers.
                int extraBytes = reader.readUByte() + 1;
                int rows = reader.readUShort() + 1;
                reader.skip(4);
            } else if (PtgTypes.isName(b)) {
                // Name and NameX indices are read only to step past them; names are not resolved
                // here.
                reader.readUShort();
            } else if (PtgTypes.isNameX(b)) {
                reader.readUShort();
                reader.readUShort(); // index of name in sheet
            } else if (PtgTypes.isMemFunc(b)) {
                reader.skip(2);
            } else if (PtgTypes.isRefErr3d(b)) {
                // 3D error tokens are stepped over with the same sizes as 3D references and areas:
                // 10 and 18 bytes after the token byte.
                reader.skip(10);
            } else if (PtgTypes.isAreaErr3d(b)) {
                reader.skip(18);
            } else if (PtgTypes.isMemToken(b)) {
                reader.skip(2);
            } else if (DebugFlags.DEBUG && !(b >= 0x01 && b <= 0x1B)) {
                System.out.println("not implemented =>" + Integer.toHexString(b));
            }
        }
        // Reaching the end means no 3D reference qualified, so this is always false here.
        return containsExternalRef;
    }

    /**
     * RangeList를 ptgs bytes로 바꾼다.
     *
     * @param book
     * @param rangeList
     * @return bytes
     */
    public static final byte[] encodeRanges(Workbook book, RangeList rangeList) {

        // The writer starts with room for 128 bytes; its length is read back from getPosition once
        // the tokens are written.
        PtgBuffer writer = new PtgBuffer(book, 128);
        // Two bytes are reserved at the front for the length prefix, which is filled in after the
        // tokens and tail are written.
        writer.skip(2);

        int size = rangeList.size();
        if (size == 1) {
            SheetInfo si = rangeList.get(0);
            // The name lookup uses the workbook's active sheet, not a sheet passed in by the
            // caller.
            int currSheet = book.getActiveSheetIndex();
            // A single range that a defined name covers is written as token 35 with that name's
            // index plus one; otherwise it is written as a plain reference.
            int nameIndex = book.findNameIndex(currSheet, si);

            if (nameIndex != -1) {
                writer.writeByte((byte) 35);
                writer.writeShort((short) (nameIndex + 1));
            } else {
                writer.writeRef((byte) 0, si);
            }
        } else {
            // Several ranges are written one after another as plain references, with no name
            // lookup.
            for (int i = 0; i < size; i++) {
                writer.writeRef((byte) 0, rangeList.get(i));
            }
        }

        // The last four bytes are token 25 with sub-type 16 and the short 0 for one range, or byte
        // 34, the range count and the short 4 for several; isPlainRef and getFunctionName read
        // exactly this tail. The count is stored in a single byte, so 300 ranges would store 44.
        if (size == 1) {
            writer.writeByte((byte) 25);
            writer.writeByte((byte) 16);
            writer.writeShort((short) 0);
        } else {
            writer.writeByte((byte) 34);
            writer.writeByte((byte) size);
            writer.writeShort((short) 4);
        }

        // The position is the total stream length, and the prefix stores that length minus its own
        // two bytes. If the writer ends at 15, the prefix is 13 and 15 bytes are copied.
        short length = (short) writer.getPosition();
        writer.setPosition(0);
        writer.writeShort((short) (length - 2));

        // Only the written part of the buffer is copied, so unused capacity does not end up in the
        // result.
        byte[] byteStream = new byte[length];
        System.arraycopy(writer.getBytes(), 0, byteStream, 0, length);

        return byteStream;
    }

    /**
     * 본 byte 스트림이 하나의 셀 또는 영역을 단순히 가르키는 formulaByte 스트림인지 체크한다.
     *
     * @param formulaBytes - 체크할 byte 스트림
     * @return boolean - 단순히 셀 또는 영역만 참조하는 kc 스트림이면 true이고, 아니면 false이다.
     */
    public static final boolean isPlainRef(Workbook book, byte[] formulaBytes) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // The reader jumps to the last four bytes of the stream. With a prefix of 13, those are
        // bytes 11 to 14.
        int length = reader.readUShort() + 2;
        reader.setPosition(length - 4);

        byte b = reader.readByte();

        // True only for the token 25 tail with sub-type 16, or for a variable-function tail whose
        // index is 4; any other tail gives false.
        if (b == 25) {
            if (reader.readByte() == 16) {
                return true;
            }
        } else if (PtgTypes.isFunctionVar(b)) {
            // As in the walkers, one byte is skipped before the variable function's two-byte
            // index.
            reader.skip(1);
            if (reader.readUShort() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * ptg 배열이 나타내고 있는 스프레드시트함수명을 알아낸다.
     *
     * @param book
     * @param formulaBytes - Ptg 배열
     * @return String - ptg 배열이 나타내고 있는 스프레드시트함수명을 반환한다. 시트함수가 아니라면 null을
     *         반환한다. SUM, CHOOSE나 IF 등은 스트링상수로 반환한다.
     */
    public static final String getFunctionName(Workbook book, byte[] formulaBytes) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);
        int length = reader.readUShort() + 2;
        // The reader jumps to the last four bytes of the stream, the same tail that isPlainRef
        // inspects.
        reader.setPosition(length - 4);

        byte b = reader.readByte();
        // The second tail byte is read before the branch. It serves as the sub-type of token 25,
        // and on the function path the next read is therefore the index in the last two bytes.
        byte b1 = reader.readByte();
        String functionName = null;

        // Sub-types 2, 4 and 16 map to fixed names, and any other sub-type leaves the result null.
        if (b == 25) {
            switch (b1) {
                case 2:
                    functionName = "IF";
                    break;
                case 4:
                    functionName = "CHOOSE";
                    break;
                case 16:
                    functionName = "SUM";
                    break;
                default:
                    break;
            }
        } else if (PtgTypes.isFunctionVar(b) || PtgTypes.isFunction(b1)) {
            // The index is used directly as a row of the function info table. An index outside the
            // table gives null.
            int indx = reader.readUShort();
            functionName = FunctionTable.getName(indx);
        }

        return functionName;
    }

    /**
     * Skips a constant token's payload using the same sizes as the inline code in the walkers; any
     * other token byte consumes nothing.
     */
    private static void skipToken(PtgBuffer reader, byte b) {
        if (b == 23) {
            reader.skip(reader.readUByte());
        } else if (b == 28 || b == 29) {
            reader.skip(1);
        } else if (b == 30) {
            reader.skip(2);
        } else if (b == 31) {
            reader.skip(8);
        }
    }

    /**
     * Reads the sub-type byte of token 25 and skips its payload: n + 1 two-byte entries for
     * sub-type 4, and two bytes for any other sub-type.
     */
    private static void skipAttribute(PtgBuffer reader) {
        if (reader.readByte() == 0x04) {
            reader.skip((reader.readUShort() + 1) * 2);
        } else {
            reader.skip(2);
        }
    }

    /**
     * ptg 배열이 나타내는 수식이 subtotal 스프레드시트함수인지를 알아낸다.
     *
     * @param book
     * @param formulaBytes - Ptg 배열
     * @return boolean - 본 스프레드시트함수 Subtotal이었다면 true, 아니면 false이다.
     */
    public static final boolean isSpecialRef(Workbook book, byte[] formulaBytes) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);
        int length = reader.readUShort() + 2;
        // Only the last four bytes are inspected, as in isPlainRef.
        reader.setPosition(length - 4);

        byte b = reader.readByte();

        // Only a variable-function tail can match: after the skipped byte, its index must be
        // 0x158. Every other tail returns false.
        if (PtgTypes.isFunctionVar(b)) {
            reader.skip(1);
            int indx = reader.readUShort();

            if (indx == 0x158) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * 본 수식이 하나의 연속된 영역만 가리키고 있는지를 체크한다.
     *
     * @param book
     * @param formulaBytes
     * @return boolean - 본 수식이 하나의 연속된 영역만 가리키고 있을때는 true, 아니면 false이다.
     */
    public static final boolean isSingleArea(Workbook book, byte[] formulaBytes) {
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);
        // Only the length prefix and the first token byte are checked; the payload after them is
        // not validated.
        int temp = reader.readUShort();

        // True only when the prefix is exactly 9, an 11-byte stream, and the first token byte is
        // 0x01.
        if (temp == 0x9) {
            if (reader.readByte() == 0x01) {
                return true;
            }
        }
        return false;
    }

    /**
     * 수식이 하나의 단순 Point만 바라보고 있는 널(null)이 아닌 값에 대해서 Point정보를 제공한다.
     *
     * @param book
     * @param point - not null, [out] parameter
     * @param formulaBytes
     * @return boolean - 단순한 Point하나이면 true를 돌려주며 point 인자의 x, y값은 유효하다. 단순한
     *         Point가 아니면 false를 돌려주며 point 인자의 x, y값은 무의미하다.
     */
    public static final boolean readSinglePoint(Workbook book, Point point, byte[] formulaBytes) {
        // The null check comes first because the caller's Point is filled in place and nothing
        // else is returned.
        if (point == null) {
            throw new IllegalArgumentException("point must be a not null!");
        }

        PtgBuffer reader = new PtgBuffer(book, formulaBytes);
        int temp = reader.readUShort();

        // Same shape test as isSingleArea: a prefix of 9 and a first token byte of 0x01.
        if (temp == 0x9) {
            if (reader.readByte() == 0x01) {
                // The row comes before the column in the payload.
                int cellRow = reader.readInt();
                int cellColumn = reader.readInt();
                // x takes the column and y the row, so a payload of row 4, column 2 gives the
                // point (2, 4). When false is returned, point is left untouched.
                point.x = cellColumn;
                point.y = cellRow;
                return true;
            }
        }
        return false;
    }

    /**
     * 입력 formulaByte 스트림을 워크가 식별할 수 있는 결과로 분류한다.
     *
     * @param book
     * @param formulaBytes - 분류할 formulaBytes
     * @return int - 분류된 결과 NONE, ZERO, ONE, TWO 또는 THREE
     */
    public static final int classifyFormula(Workbook book, byte[] formulaBytes) {
        // References and names give ZERO, strings and constants ONE, a string naming a function
        // TWO, isExpRef tokens THREE. Mixing classes, any function token or token 25 gives NONE.
        PtgBuffer reader = new PtgBuffer(book, formulaBytes);

        // The end offset is the prefix plus two; classification begins at NONE and changes as each
        // token is read.
        int length = reader.readUShort() + 2;
        int classification = FormulaHelper.NONE;
        // possibleNumber is true only while the first token is handled, so an unlisted token byte
        // returns ONE only when it comes first.
        boolean possibleNumber = true;
        while (reader.getPosition() < length) {
            byte b = reader.readByte();

            if (b == 23) {
                // A string gives ONE only when nothing was classified before and it matches none
                // of the book's function names; one that matches a name gives TWO.
                if (b == 23) {
                    String value = reader.readString(reader.readUByte());

                    List fcc = FunctionNameUtil.getFunctionNames(book);
                    // Each function name equal to the string moves NONE to TWO. If the same string
                    // matches a second name, or matches after another class was set, NONE is
                    // returned.
                    for (int i = 0; i < fcc.size(); i++) {
                        String funcName = (String) fcc.get(i);
                        if (funcName.equals(value)) {
                            if (classification == NONE) {
                                classification = TWO;
                            } else {
                                return NONE;
                            }
                        }
                    }
                    // A string that matches no name and follows an earlier class ends with NONE;
                    // for example, two plain strings give ONE and then NONE.
                    if (classification == NONE) {
                        classification = ONE;
                    } else if (classification != TWO) {
                        return NONE;
                    }
                }
            } else if (b == 25) {
                if (reader.readByte() == 4) {
                    reader.skip((reader.readUShort() + 1) * 2);
                } else {
                    reader.skip(2);
                }

                // Its payload is skipped, but any token 25 makes the formula unclassifiable.
                return NONE;
            } else if (PtgTypes.isRef(b)) {
                // The coordinates are read only to move past the payload; a plain reference joins
                // ZERO or ends the scan with NONE.
                int startRow = reader.readInt();
                int startCol = reader.readInt();

                if (classification == NONE || classification == ZERO) {
                    classification = ZERO;
                } else {
                    return NONE;
                }
            } else if (PtgTypes.isArea(b)) {
                int startRow = reader.readInt();
                int endRow = reader.readInt();
                int startCol = reader.readInt();
                int endCol = reader.readInt();

                if (classification == NONE || classification == ZERO) {
                    classification = ZERO;
                } else {
                    return NONE;
                }
            } else if (PtgTypes.isRef3d(b)) {
                // A 3D reference has a two-byte sheet index followed by row and column ints, all
                // read only to move past them.
                int nameKeyStart = reader.readUShort();

                int dr = reader.readInt();
                int dc = reader.readInt();

                if (classification == NONE || classification == ZERO) {
                    classification = ZERO;
                } else {
                    return NONE;
                }
            } else if (PtgTypes.isArea3d(b)) {
                int nameKeyStart = reader.readUShort();

                int startRow = reader.readInt();
                int endRow = reader.readInt();
                int startCol = reader.readInt();
                int endCol = reader.readInt();

                if (classification == NONE || classification == ZERO) {
                    classification = ZERO;
                } else {
                    return NONE;
                }
            } else if (PtgTypes.isFunction(b) || PtgTypes.isFunctionVar(b)) {
                // Any function token, fixed or variable, gives NONE at once.
                return NONE;
            } else if (PtgTypes.isBasicToken(b)) {
                // Basic tokens whose byte value is 8 or less give NONE. Larger ones classify as
                // ONE, or NONE after another class, and return right away without reading further
                // tokens.
                if (b <= 8) {
                    return NONE;
                }

                if (classification == NONE || classification == ONE) {
                    classification = ONE;
                } else {
                    return NONE;
                }
                return classification;
            } else if (PtgTypes.isArray(b)) {
                // An array token's seven payload bytes are stepped over, and arrays classify as
                // THREE unless another class came first.
                int extraBytes = reader.readUByte() + 1;
                int rows = reader.readUShort() + 1;
                reader.skip(4);

                if (classification == NONE || classification == THREE) {
                    classification = THREE;
                } else {
                    return NONE;
                }
            } else {
                // 첫 토큰이 열거한 토큰이 아니면 상수로 분류한다.
                if (possibleNumber)
                    return ONE;
            }

            // After the first token, an unlisted token byte is passed over with only that byte
            // consumed.
            if (possibleNumber)
                possibleNumber = false;
        }

        // A loop that runs to the end returns the last classification; an empty payload returns
        // NONE.
        return classification;
    }
}
