/*
 * Rewrites the reference tokens of formula byte streams when indices, rows, columns or cell blocks
 * are inserted, removed, moved, copied or cropped. Each walk wraps the array in a PtgBuffer, reads
 * the 2-byte token length and passes 2D and 3D reference and area tokens to helpers, stepping over
 * the other tokens with skipTokenOperands or skipToken. Helpers read the operands, step back and
 * overwrite the same bytes, or replace only the token byte with an error code, so tokens keep
 * their size. adjustFormulaForCopyFull instead fills a second buffer and returns a new array. The
 * walks catch exceptions and keep whatever was already rewritten.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.doc.Workbook;
import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.formula.PtgConstants;
import com.tf.cvcalc.doc.DocConstants;
import com.tf.cvcalc.doc.RangeOps;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * Static helpers that rewrite formula token streams when cells, indices or ranges move. Every
 * stream starts with a 2-byte token length, and the bytes after the tokens are never changed.
 */
// Range members name the token's first int the row. Elsewhere (local names, parameters, comments)
// this file's "column" is a token's row, and its "row" a token's column or a sheet index.
public class FormulaRefAdjuster implements PtgConstants, DocConstants {
  // Shared work range used while cropping and shifting area tokens.
  private static SheetInfo scratchRange = new SheetInfo(0, 0, 0, 0);

  /**
   * Rewrites only the index pair of 3D reference and 3D area tokens, passing (oldRow, oldCol) to
   * Ref3DInfo.replaceSheet. Cell coordinates and every 2D token are left as they are. The branches
   * run in a set order: 2D references, then 3D tokens and names, then the generic skip. The final
   * skip(16) is reached only for a 2D area.
   */
  public static final void offsetRefsByCell(Workbook book, byte[] formula_cft, int oldRow, int oldCol) {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    // Positions count from the start of the array, so the end of the tokens is the stored length
    // plus the 2 length bytes. A length of 11 puts the tokens at bytes 2 to 12 and stops the loop
    // at 13.
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef(ptg)) {
          // A 2D reference has no index field to change, so its 8 operand bytes are stepped over.
          pct.skip(8);
          continue;
        }
        if (!PtgTypes.isArea(ptg)) {
          if (PtgTypes.isRef3d(ptg)) {
            offsetRefToken(pct, oldRow, oldCol);
            continue;
          }
          if (PtgTypes.isArea3d(ptg)) {
            offsetAreaToken(pct, oldRow, oldCol);
            continue;
          }
          // Name tokens carry 2 operand bytes. skipTokenOperands has no case for them, so they are
          // handled before it is called.
          if (PtgTypes.isName(ptg)) {
            pct.skip(2);
            continue;
          }
          // skipTokenOperands covers the remaining token kinds. It has no case for references,
          // areas or names, which is why those are dispatched above.
          skipTokenOperands(pct, ptg);
          continue;
        }
        // Reached only for a 2D area, whose 16 operand bytes hold no index.
        pct.skip(16);
      }
    }
    catch (Exception e) {
      // Tokens before the failing one stay rewritten, and the rest of the array is untouched.
      e.printStackTrace();
    }
  }

  // Rewrites the sheet index that precedes the cell data, then skips the cell data.
  private static void offsetRefToken(PtgBuffer pct, int oldRow, int oldCol)
  {
    // readSheetIndex consumes the 2-byte index field that opens the operands. The step back of 2
    // lets writeSheetIndex overwrite that same field, and the 8 bytes skipped afterwards complete
    // the 10 operand bytes of a 3D reference.
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.replaceSheet(oldRow, oldCol);
    pct.skip(-2);
    pct.writeSheetIndex(info);
    pct.skip(8);
  }

  /**
   * Same steps as offsetRefToken, but the 16 bytes skipped after the index complete the 18 operand
   * bytes of a 3D area.
   */
  private static void offsetAreaToken(PtgBuffer pct, int oldRow, int oldCol) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.replaceSheet(oldRow, oldCol);
    pct.skip(-2);
    pct.writeSheetIndex(info);
    pct.skip(16);
  }

  /**
   * Unlike offsetRefsByCell, each end of the index pair is mapped on its own through
   * offsetCoordinate, so only an end equal to oldRow becomes oldCol. For example, the pair 2..5
   * with oldRow 5 and oldCol 1 is written as 2..1.
   */
  public static final void offsetAbsRefsByCell(Workbook book, byte[] formula_cft, int oldRow, int oldCol) {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef(ptg)) {
          pct.skip(8);
          continue;
        }
        // A 2D area has no index field either, so its 16 operand bytes are stepped over.
        if (PtgTypes.isArea(ptg)) {
          pct.skip(16);
          continue;
        }
        if (PtgTypes.isRef3d(ptg)) {
          offsetAbsRefToken(pct, oldRow, oldCol);
          continue;
        }
        if (PtgTypes.isArea3d(ptg)) {
          offsetAbsAreaToken(pct, oldRow, oldCol);
          continue;
        }
        if (PtgTypes.isName(ptg)) {
          pct.skip(2);
          continue;
        }
        skipTokenOperands(pct, ptg);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The index field is read, both ends are remapped, and the 2 bytes are stepped back over and
   * rewritten. The 8 remaining bytes of the 3D reference operands are then skipped unchanged.
   */
  private static void offsetAbsRefToken(PtgBuffer pct, int oldRow, int oldCol) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.setFirstSheet(offsetCoordinate(info.getFirstSheet(), oldRow, oldCol));
    info.setLastSheet(offsetCoordinate(info.getLastSheet(), oldRow, oldCol));
    pct.skip(-2);
    pct.writeSheetIndex(info);
    pct.skip(8);
  }

  /**
   * Same as offsetAbsRefToken, with 16 remaining bytes for the 18-byte operands of a 3D area.
   */
  private static void offsetAbsAreaToken(PtgBuffer pct, int oldRow, int oldCol) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.setFirstSheet(offsetCoordinate(info.getFirstSheet(), oldRow, oldCol));
    info.setLastSheet(offsetCoordinate(info.getLastSheet(), oldRow, oldCol));
    pct.skip(-2);
    pct.writeSheetIndex(info);
    pct.skip(16);
  }

  /**
   * Replaces only an exact match. With oldValue 3 and newValue 7, 3 becomes 7 and any other
   * value is returned as is.
   */
  private static int offsetCoordinate(int value, int oldValue, int newValue) {
    return value == oldValue ? newValue : value;
  }

  /**
   * Updates the index pairs of 3D tokens after the index offset is removed. A matching end becomes
   * -1, a higher end drops by one, and 65535 is kept. Every other token goes through skipToken,
   * which also knows the sizes of 2D references and areas.
   */
  public static final void removeRowRefs(Workbook book, byte[] formula_cft, int offset)
  {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        // Only 3D tokens carry an index pair. skipToken steps over every other kind, including 2D
        // references and areas.
        if (PtgTypes.isRef3d(ptg))
        {
          removeRowRefTokenShort(pct, offset);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          removeRowRefTokenLong(pct, offset);
        }
        else
        {
          skipToken(pct, ptg);
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The index is rewritten first. The 8 remaining operand bytes of a 3D reference are then
   * skipped, so the loop lands on the next token byte.
   */
  private static void removeRowRefTokenShort(PtgBuffer pct, int rowOffset)
  {
    removeRowAreaToken(pct, rowOffset);
    pct.skip(8);
  }

  /**
   * Same as removeRowRefTokenShort but skips the 16 remaining bytes of a 3D area.
   */
  private static void removeRowRefTokenLong(PtgBuffer pct, int rowOffset)
  {
    removeRowAreaToken(pct, rowOffset);
    pct.skip(16);
  }

  /**
   * Shared by both token sizes. It leaves the buffer just after the rewritten 2-byte index field,
   * and the caller decides how many cell-data bytes follow.
   */
  private static void removeRowAreaToken(PtgBuffer pct, int rowOffset) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.setFirstSheet(removedRowIndex(rowOffset, info.getFirstSheet()));
    info.setLastSheet(removedRowIndex(rowOffset, info.getLastSheet()));
    pct.skip(-2);
    pct.writeSheetIndex(info);
  }

  /**
   * With removedRow 2: an index of 1 stays 1, 2 becomes -1, 5 becomes 4, and 65535 is returned
   * unchanged.
   */
  private static int removedRowIndex(int removedRow, int row) {
    if (row == removedRow)
    {
      row = -1;
    }
    else if (row > removedRow)
    {
      row = row == 65535 ? row : row - 1;
    }
    return row;
  }

  /**
   * Counterpart of removeRowRefs for an inserted index. Ends at or above offset move up by one,
   * and 65535 is kept as is.
   */
  public static final void insertRowRefs(Workbook book, byte[] formula_cft, int offset) {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef3d(ptg))
        {
          insertRowRefTokenShort(pct, offset);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          insertRowRefTokenLong(pct, offset);
        }
        else
        {
          skipToken(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Rewrites the index, then skips the 8 remaining bytes of a 3D reference.
   */
  private static void insertRowRefTokenShort(PtgBuffer pct, int rowOffset)
  {
    insertRowAreaToken(pct, rowOffset);
    pct.skip(8);
  }

  /**
   * Rewrites the index, then skips the 16 remaining bytes of a 3D area.
   */
  private static void insertRowRefTokenLong(PtgBuffer pct, int rowOffset)
  {
    insertRowAreaToken(pct, rowOffset);
    pct.skip(16);
  }

  /**
   * Leaves the buffer right after the 2-byte index field, as removeRowAreaToken does.
   */
  private static void insertRowAreaToken(PtgBuffer pct, int rowOffset) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    info.setFirstSheet(insertedRowIndex(rowOffset, info.getFirstSheet()));
    info.setLastSheet(insertedRowIndex(rowOffset, info.getLastSheet()));
    pct.skip(-2);
    pct.writeSheetIndex(info);
  }

  /**
   * With insertedRow 3: 2 stays, 3 becomes 4 and 7 becomes 8, while 65535 never grows.
   */
  private static int insertedRowIndex(int insertedRow, int row) {
    if ((row >= insertedRow) && (row != 65535))
    {
      row++;
    }
    return row;
  }

  /**
   * Picks the direction by comparing the two indices. Equal indices take the upward path, where
   * shiftRowUpIndex maps every value to itself, so nothing changes.
   */
  public static final void moveRefsBetweenRows(Workbook book, byte[] formula_cft, int oldRow, int newRow)
  {
    if (oldRow < newRow)
    {
      moveRefsDown(book, formula_cft, oldRow, newRow);
    }
    else
    {
      moveRefsUp(book, formula_cft, oldRow, newRow);
    }
  }

  /**
   * Walks the tokens and rewrites the index pair of every 3D token through shiftRowDownIndex.
   * Everything else is stepped over by skipToken.
   */
  private static void moveRefsDown(Workbook book, byte[] formula_cft, int oldRow, int newRow) {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef3d(ptg))
        {
          moveRefsDownShort(pct, oldRow, newRow);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          moveRefsDownLong(pct, oldRow, newRow);
        }
        else
        {
          skipToken(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Maps the index pair, then skips the 8 remaining bytes of a 3D reference.
   */
  private static void moveRefsDownShort(PtgBuffer pct, int oldRow, int newRow)
  {
    moveRowRangeDown(pct, oldRow, newRow);
    pct.skip(8);
  }

  /**
   * Maps the index pair, then skips the 16 remaining bytes of a 3D area.
   */
  private static void moveRefsDownLong(PtgBuffer pct, int oldRow, int newRow)
  {
    moveRowRangeDown(pct, oldRow, newRow);
    pct.skip(16);
  }

  /**
   * After the read, the step back of 2 leaves the buffer at the index field. That field is
   * overwritten only after both ends are mapped and, if needed, put back in order.
   */
  private static void moveRowRangeDown(PtgBuffer pct, int oldRow, int newRow) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    int row1 = info.getFirstSheet();
    pct.skip(-2);
    row1 = shiftRowDownIndex(oldRow, newRow, info.getFirstSheet());
    int row2 = shiftRowDownIndex(oldRow, newRow, info.getLastSheet());
    info.setFirstSheet(row1);
    info.setLastSheet(row2);
    // With oldRow 2 and newRow 6, the pair 2..4 maps to 5..3 and is written as 3..5.
    if (info.getFirstSheet() > info.getLastSheet())
    {
      // An end sheet moved past the other end: the span runs between the same two sheets.
      int lastSheet = info.getFirstSheet();
      info.setFirstSheet(info.getLastSheet());
      info.setLastSheet(lastSheet);
    }
    pct.writeSheetIndex(info);
  }

  /**
   * Moves index rowA to just before rowB and closes the gap. With rowA 2 and rowB 5: 2 becomes 4,
   * 3 becomes 2 and 4 becomes 3, while 1 and 5 are unchanged.
   */
  private static int shiftRowDownIndex(int rowA, int rowB, int row)
  {
    if (row == rowA)
    {
      row = rowB - 1;
    }
    else if ((row > rowA) && (row < rowB))
    {
      row--;
    }
    return row;
  }

  /**
   * Same walk as moveRefsDown, but uses shiftRowUpIndex for a newRow at or below oldRow.
   */
  private static void moveRefsUp(Workbook book, byte[] formula_cft, int oldRow, int newRow) {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef3d(ptg))
        {
          moveRefsUpShort(pct, oldRow, newRow);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          moveRefsUpLong(pct, oldRow, newRow);
        }
        else
        {
          skipToken(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void moveRefsUpShort(PtgBuffer pct, int oldRow, int newRow)
  {
    moveAreaTokenUp(pct, oldRow, newRow);
    pct.skip(8);
  }

  private static void moveRefsUpLong(PtgBuffer pct, int oldRow, int newRow)
  {
    moveAreaTokenUp(pct, oldRow, newRow);
    pct.skip(16);
  }

  /**
   * Same sequence as moveRowRangeDown: read, step back over the 2-byte field, map both ends,
   * reorder, then write.
   */
  private static void moveAreaTokenUp(PtgBuffer pct, int oldRow, int newRow) {
    Ref3DInfo info = new Ref3DInfo();
    pct.readSheetIndex(info);
    int row1 = info.getFirstSheet();
    pct.skip(-2);
    row1 = shiftRowUpIndex(oldRow, newRow, row1);
    int row2 = shiftRowUpIndex(oldRow, newRow, info.getLastSheet());
    info.setFirstSheet(row1);
    info.setLastSheet(row2);
    // With oldRow 5 and newRow 2, the pair 3..5 maps to 4..2 and is written as 2..4.
    if (info.getFirstSheet() > info.getLastSheet())
    {
      // An end sheet moved past the other end: the span runs between the same two sheets.
      int lastSheet = info.getFirstSheet();
      info.setFirstSheet(info.getLastSheet());
      info.setLastSheet(lastSheet);
    }
    pct.writeSheetIndex(info);
  }

  /**
   * Moves rowFrom to rowTo and pushes the indices from rowTo through rowFrom - 1 up by one. With
   * rowFrom 5 and rowTo 2: 5 becomes 2, 2 becomes 3 and 4 becomes 5, while 1 and 6 stay.
   */
  private static int shiftRowUpIndex(int rowFrom, int rowTo, int row)
  {
    if (row == rowFrom)
    {
      row = rowTo;
    }
    else if ((row >= rowTo) && (row < rowFrom))
    {
      row++;
    }
    return row;
  }

  /**
   * Treats the formula as a cell formula by passing isCell as true.
   */
  public static byte[] adjustFormulaForCopy(Workbook book, byte[] formula_cft, int oldRow, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange)
  {
    return adjustFormulaForCopyFull(book, formula_cft, oldRow, newRow, oldRange, oldCur, newRange, true);
  }

  /**
   * Copies the token stream into a new buffer, translating references between the block oldRange
   * and the block newRange. References into the moved block follow it by the offset between the
   * two blocks' first cells. References into the destination become error tokens, and some tokens
   * gain an index pair. A 2D reference can be written back in the longer 3D form, so the output
   * size can differ from the input, and the result is returned as a new array.
   */
  public static byte[] adjustFormulaForCopyFull(Workbook book, byte[] formula_cft, int oldRow, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange, boolean isCell)
  {
    PtgBuffer pctIn = new PtgBuffer(book, formula_cft);
    PtgBuffer pctOut = new PtgBuffer(book, formula_cft.length);

    int ptgEnd = pctIn.readUShort() + 2;
    // Leave room for the token length, written once the output is complete.
    pctOut.skip(2);
    try
    {
      while (pctIn.getPosition() < ptgEnd)
      {
        byte ptg = pctIn.readByte();
        // Each branch reads the token's operands from pctIn and writes a whole token, token byte
        // included, to pctOut. This keeps both buffers at token boundaries.
        if (PtgTypes.isRef(ptg))
        {
          copyRefTokenPair(book, pctIn, pctOut, ptg, oldRow, newRow, oldRange, oldCur, newRange, isCell);
        }
        else if (PtgTypes.isArea(ptg))
        {
          copyAreaTokenRel(book, pctIn, pctOut, ptg, oldRow, newRow, oldRange, oldCur, newRange, isCell);
        }
        else
        {
          if (PtgTypes.isRef3d(ptg))
          {
            copyRefTokenSingleRow(book, pctIn, pctOut, ptg, newRow, oldRange, oldCur, newRange);
            continue;
          }

          if (!PtgTypes.isArea3d(ptg))
          {
            if (PtgTypes.isExp(ptg))
            {
              // The first operand moves by the difference of the ranges' first columns and the
              // second by the difference of their first rows. The token keeps its 9-byte size.
              int row = pctIn.readInt();
              int col = pctIn.readInt();
              // With oldRange starting at getFirstRow 4 and getFirstCol 1, and newRange at 9 and
              // 3, the operands (4, 1) are written as (9, 3).
              int rowOffset = newRange.getFirstRow() - oldRange.getFirstRow();
              int colOffset = newRange.getFirstCol() - oldRange.getFirstCol();
              row += rowOffset;
              col += colOffset;
              pctOut.writeByte(ptg);
              pctOut.writeInt(row);
              pctOut.writeInt(col);
            }
            else
            {
              copyNonRefToken(pctIn, pctOut, ptg);
            }
          }
          else {
            // 3D areas go to copyAreaTokenAbs, which always writes the 3D form back.
            copyAreaTokenAbs(book, pctIn, pctOut, ptg, oldRow, newRow, oldRange, oldCur, newRange, isCell);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Reported only when DebugFlags.DEBUG is set. The output is still assembled from the tokens
      // written before the failure.
      if (DebugFlags.DEBUG) {
        e.printStackTrace();
      }
    }
    int endOffsetOut = pctOut.getPosition();

    // Trailing data after the tokens is copied unchanged.
    int dataLeft = pctIn.getBytes().length - pctIn.getPosition();
    // dataLeft counts from where pctIn stopped. That is the end of the tokens unless an exception
    // ended the loop early.
    pctOut.writeBytes(pctIn.getBytes(), pctIn.getPosition(), dataLeft);
    pctOut.setPosition(0);

    // The length prefix excludes its own 2 bytes, so tokens ending at output position 15 store 13.
    pctOut.writeShort((short)(endOffsetOut - 2));

    // The backing array of pctOut may be longer than what was written, so exactly the tokens plus
    // the trailing data are copied out.
    byte[] formula_final = new byte[endOffsetOut + dataLeft];
    System.arraycopy(pctOut.getBytes(), 0, formula_final, 0, endOffsetOut + dataLeft);
    return formula_final;
  }

  /**
   * Copies one non-reference token verbatim, token byte included, and advances pctIn past it. Each
   * copied length is the number of operand bytes skipped plus one for the token byte. A wrong
   * count would shift every later token in the output.
   */
  private static void copyNonRefToken(PtgBuffer pctIn, PtgBuffer pctOut, byte ptg)
  {
    byte[] data = pctIn.getBytes();
    // The token byte has already been read, so the copy starts one byte back.
    int offset = pctIn.getPosition() - 1;
    int length = 0;
    if (PtgTypes.isBasicToken(ptg))
    {
      if (ptg == 23)
      {
        // The copied span is length + 2 bytes counted from the token byte. With a length of 5,
        // pctIn skips 5 more bytes and 7 bytes are written.
        length = pctIn.readStringLength();
        pctIn.skip(length);
        pctOut.writeBytes(data, offset, length + 2);
      }
      else if ((ptg == 28) || (ptg == 29))
      {
        pctIn.skip(1);
        pctOut.writeBytes(data, offset, 2);
      }
      else if (ptg == 30)
      {
        pctIn.skip(2);
        pctOut.writeBytes(data, offset, 3);
      }
      else if (ptg == 31)
      {
        pctIn.skip(8);
        pctOut.writeBytes(data, offset, 9);
      }
      else
      {
        pctOut.writeBytes(data, offset, 1);
      }
    }
    else if (ptg == 25)
    {
      byte type = 0;
      type = pctIn.readByte();
      if (type == 4)
      {
        // The count is followed by count + 1 two-byte entries. With count 3 that is 8 bytes, and
        // 12 are copied: the token byte, the type byte, 2 count bytes and the entries.
        int count = pctIn.readUShort();
        length = (count + 1) * 2;
        pctIn.skip(length);
        pctOut.writeBytes(data, offset, length + 4);
      }
      else if (type == 16)
      {
        // Types other than 4 carry a fixed 2-byte operand, so both remaining branches copy 4
        // bytes.
        pctIn.skip(2);
        pctOut.writeBytes(data, offset, 4);
      }
      else
      {
        pctIn.skip(2);
        pctOut.writeBytes(data, offset, 4);
      }
    }
    else if (PtgTypes.isFunction(ptg))
    {
      pctIn.skip(2);
      pctOut.writeBytes(data, offset, 3);
    }
    else if (PtgTypes.isFunctionVar(ptg))
    {
      pctIn.skip(3);
      pctOut.writeBytes(data, offset, 4);
    }
    else if (PtgTypes.isArray(ptg))
    {
      pctIn.skip(7);
      pctOut.writeBytes(data, offset, 8);
    }
    else if (PtgTypes.isExpOrTable(ptg))
    {
      pctIn.skip(8);
      pctOut.writeBytes(data, offset, 9);
    }
    else if (PtgTypes.isMemToken(ptg))
    {
      pctIn.skip(2);
      pctOut.writeBytes(data, offset, 3);
    }
    else if (PtgTypes.isRefErr(ptg))
    {
      pctIn.skip(8);
      pctOut.writeBytes(data, offset, 9);
    }
    else if (PtgTypes.isRefErr3d(ptg))
    {
      pctIn.skip(10);
      pctOut.writeBytes(data, offset, 11);
    }
    else if (PtgTypes.isAreaErr3d(ptg))
    {
      pctIn.skip(18);
      pctOut.writeBytes(data, offset, 19);
    }
    else if (PtgTypes.isRefN(ptg))
    {
      pctIn.skip(8);
      pctOut.writeBytes(data, offset, 9);
    }
    else if (PtgTypes.isAreaErr(ptg) || PtgTypes.isAreaN(ptg))
    {
      pctIn.skip(16);
      pctOut.writeBytes(data, offset, 17);
    }
    else if (PtgTypes.isNameX(ptg))
    {
      pctIn.skip(4);
      pctOut.writeBytes(data, offset, 5);
    }
    else if (PtgTypes.isName(ptg))
    {
      pctIn.skip(2);
      pctOut.writeBytes(data, offset, 3);
    }
    else
    {
      // Any other token is copied as the single token byte, with no operands.
      pctOut.writeBytes(data, offset, 1);
    }
  }

  /**
   * Copies a 2D reference, testing four cases in order. A cell in newRange, from a formula on
   * index oldCur and outside the blocks' overlap, becomes an error token. A cell in oldRange, from
   * a formula on newRow, moves by the block offset and is pinned to oldCur as 3D when oldCur
   * differs from oldRow. Any other reference with refSheet unequal to oldRow (possible only when
   * isCell is set and newRow differs from oldRow) becomes 3D on newRow. Otherwise the token is
   * written back as read.
   */
  private static void copyRefTokenPair(Workbook book, PtgBuffer pctIn, PtgBuffer pctOut, byte ptg, int oldRow, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange, boolean isCell)
  {
    boolean relColumn = false;
    boolean relRow = false;

    Ref3DInfo info = new Ref3DInfo();
    pctIn.readRef(info);

    // A reference has only a first cell. Its first coordinate is kept in column and its second in
    // row, following the naming note on the class.
    int column = info.getFirstRow();
    int row = info.getFirstCol();
    relColumn = info.isFirstRowRelative();
    relRow = info.isFirstColumnRelative();
    // oldRange starting at (10, 2) and newRange at (20, 5) give offsets 10 and 3, so a reference
    // (12, 3) inside oldRange becomes (22, 6).
    int rowOffset = newRange.getFirstRow() - oldRange.getFirstRow();
    int colOffset = newRange.getFirstCol() - oldRange.getFirstCol();
    // The index the cell lies on: newRow for a moved cell formula (isCell), else the formula's own
    // index oldRow.
    int refSheet = isCell ? newRow : oldRow;

    SheetInfo intersection = null;

    int firstRow = 0;
    int lastRow = 0;
    boolean hasRow = false;

    boolean cut = false;

    // When newRow equals oldCur and the two blocks overlap, the overlap is computed so that cells
    // in it are exempt from the cut below.
    if ((newRow == oldCur) && (oldRange.intersects(newRange)))
    {
      intersection = new SheetInfo();
      intersection.setIntersection(oldRange, newRange);
    }

    // A reference from a formula on index oldCur that points into the destination block is cut.
    if ((refSheet == oldCur) && (newRange.contains(column, row)) && ((intersection == null) || (!intersection.contains(column, row))))
    {
      cut = true;
    }
    else if ((refSheet == newRow) && (oldRange.contains(column, row)))
    {
      // The block offsets apply to both coordinates whether they are relative or absolute. Only
      // the flags are carried over unchanged.
      column += rowOffset;
      row += colOffset;
      if (oldCur != oldRow)
      {
        hasRow = true;
        firstRow = lastRow = oldCur;
      }
    }
    else if (oldRow != refSheet)
    {
      hasRow = true;
      firstRow = lastRow = newRow;
    }
    // The token byte passed to writeRef3d carries the class that getTokenClass reads from the
    // source token. The extern index comes from the operands that were read.
    if (hasRow)
      pctOut.writeRef3d((byte)(58 + PtgTypes.getTokenClass(ptg)), firstRow, lastRow, column, row, relColumn, relRow, info.getExternSheetIndex());
    else if (cut)
      pctOut.writeRefErr();
    else
      pctOut.writeRef(ptg, column, row, relColumn, relRow);
  }

  /**
   * Copies a 3D reference, touching only tokens whose index pair is a single index. One on oldCur
   * inside newRange is cut to an error token unless it lies in the blocks' overlap. One on newRow
   * inside oldRange moves by the block offset and is re-pinned to oldCur. Spans of several indices
   * and all other references are written back with coordinates as read and -1 as the extern index.
   */
  private static void copyRefTokenSingleRow(Workbook book, PtgBuffer pctIn, PtgBuffer pctOut, byte ptg, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange)
  {
    Ref3DInfo info = new Ref3DInfo();
    pctIn.readRef3d(info);

    int firstRow = info.getFirstSheet();
    int lastRow = info.getLastSheet();
    int column = info.getFirstRow();
    int row = info.getFirstCol();
    boolean relColumn = info.isFirstRowRelative();
    boolean relRow = info.isFirstColumnRelative();
    boolean cut = false;

    int rowOffset = newRange.getFirstRow() - oldRange.getFirstRow();
    int colOffset = newRange.getFirstCol() - oldRange.getFirstCol();

    // rowContained marks a source reference, pinned to newRow alone and inside oldRange.
    // newRowContained marks a destination reference, pinned to oldCur alone and inside newRange.
    boolean rowContained = (newRow == firstRow) && (newRow == lastRow) && (oldRange.contains(column, row));

    boolean newRowContained = (oldCur == firstRow) && (oldCur == lastRow) && (newRange.contains(column, row));

    SheetInfo intersection = null;

    // Both flags can hold together only when newRow equals oldCur, since each one requires the
    // token's single index to equal its own index.
    if ((newRow == oldCur) && (rowContained == true) && (newRowContained == true) && (oldRange.intersects(newRange)))
    {
      intersection = new SheetInfo();
      intersection.setIntersection(oldRange, newRange);
    }

    if ((newRowContained == true) && ((intersection == null) || (!intersection.contains(column, row))))
    {
      cut = true;
    }
    else if (rowContained == true)
    {
      column += rowOffset;
      row += colOffset;
      firstRow = lastRow = oldCur;
    }
    if (cut)
      pctOut.writeRefErr3d(info.getExternSheetIndex());
    else
      pctOut.writeRef3d(ptg, firstRow, lastRow, column, row, relColumn, relRow, -1);
  }

  /**
   * Copies a 2D area; fcrObj records the rebuild. 1 moves the whole area by the block offset. 2
   * keeps only its overlap with oldRange, moved. 3 keeps the remainder after subtracting oldRange.
   * 4 joins that remainder with the moved overlap. 5 cuts the area to an error. 6 subtracts
   * newRange. 7 joins the moved overlap with the one-line strip lastPart. 0 keeps the coordinates
   * as read. The choice depends on the formula's index (row), which block meets the area, and how
   * the block covers it.
   */
  private static void copyAreaTokenRel(Workbook book, PtgBuffer pctIn, PtgBuffer pctOut, byte ptg, int oldRow, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange, boolean isCell)
  {
    Ref3DInfo info = new Ref3DInfo();
    pctIn.readArea(info);

    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();
    boolean relFirstColumn = info.isFirstRowRelative();

    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();
    boolean cut = false;

    // Offsets follow this file's reversed naming: colOffset moves the first coordinate pair and
    // rowOffset moves the second.
    int colOffset = newRange.getFirstRow() - oldRange.getFirstRow();
    int rowOffset = newRange.getFirstCol() - oldRange.getFirstCol();

    boolean hasRow = false;
    int row = 0; int firstRowNum = 0; int lastRowNum = 0;

    // fcrObj selects how the area is rebuilt below (moved, split, cut or trimmed).
    int fcrObj = 0;
    SheetInfo intersectionRange = null;
    SheetInfo firstPart = null;
    SheetInfo lastPart = null;
    boolean newRowAndOldCurSame = false;
    if (newRow == oldCur)
    {
      newRowAndOldCurSame = true;
    }
    // For a cell formula row is newRow, so the test below reduces to whether oldRange meets the
    // area. Otherwise the test also needs newRow to equal oldRow.
    row = isCell ? newRow : oldRow;
    if ((newRow == row) && (oldRange.intersects(info)))
    {
      // Blocks on different indices. A non-cell formula whose area lies wholly inside oldRange is
      // also pinned to oldCur as a 3D area.
      if (!newRowAndOldCurSame)
      {
        if (oldRange.containsRange(info))
        {
          fcrObj = 1;
          if (!isCell)
          {
            hasRow = true;
            firstRowNum = lastRowNum = oldCur;
          }
        }
        else if ((info.spansColumnsOf(oldRange)) || (info.spansRowsOf(oldRange)))
        {
          // An area reaching past oldRange keeps its moved overlap in a cell formula and its
          // unmoved remainder otherwise. A partial overlap that spans neither way is rebuilt only
          // for a cell formula.
          if (isCell)
            fcrObj = 2;
          else
            fcrObj = 3;
        }
        else
        {
          if (isCell)
          {
            fcrObj = 2;
          }
        }
      }
      else
      {
        // Blocks on the same index. Here the moved overlap can meet the part of the area left in
        // place, which is why cases 4 and 7 join two pieces.
        if (oldRange.containsRange(info)) {
          fcrObj = 1;
        } else if (info.spansColumnsOf(oldRange)) {
          if (newRange.sharesColumnsWith(info)) {
            if (info.spansColumnsOf(newRange)) {
              // When the area also spans newRange, a change of getFirstCol between the blocks
              // keeps only the moved overlap (2). An unchanged getFirstCol joins the remainder and
              // the moved overlap (4).
              if (oldRange.getFirstCol() != newRange.getFirstCol()) {
                fcrObj = 2;
              } else {
                fcrObj = 4;
              }
            }
            else if (oldRange.getFirstCol() == newRange.getFirstCol())
            {
              // oldRangeSplitByCol is true when oldRange holds the area's first first-coordinate.
              // lastPart is then the strip at the area's last first-coordinate, otherwise at its
              // first, spanning the area's whole second-coordinate range. An area 3..8 by 1..4
              // with 3 in oldRange gives the strip (8, 1, 8, 4).
              boolean oldRangeSplitByCol = oldRange.containsRow(info.getFirstRow());

              if (newRange.intersects(info)) {
                if (oldRangeSplitByCol)
                  lastPart = new SheetInfo(info.getLastRow(), info.getFirstCol(), info.getLastRow(), info.getLastCol());
                else {
                  lastPart = new SheetInfo(info.getFirstRow(), info.getFirstCol(), info.getFirstRow(), info.getLastCol());
                }
                fcrObj = 7;
              }
              else if (((oldRangeSplitByCol) && (oldRange.getFirstRow() > newRange.getFirstRow())) || ((!oldRangeSplitByCol) && (oldRange.getLastRow() < newRange.getLastRow())))
              {
                fcrObj = 4;
              }
            }
          }
        }
        else if ((info.spansRowsOf(oldRange)) && 
          (newRange.sharesRowsWith(info)))
          if (info.spansRowsOf(newRange)) {
            if (oldRange.getFirstRow() != newRange.getFirstRow())
              fcrObj = 2;
            else
              fcrObj = 4;
          }
          else if (oldRange.getFirstRow() == newRange.getFirstRow())
          {
            // Mirror of the case above with the two coordinates swapped. lastPart becomes a strip
            // at the area's last or first second-coordinate.
            boolean oldRangeSplitByRow = oldRange.containsCol(info.getFirstCol());

            if (newRange.intersects(info)) {
              if (oldRangeSplitByRow)
                lastPart = new SheetInfo(info.getFirstRow(), info.getLastCol(), info.getLastRow(), info.getLastCol());
              else {
                lastPart = new SheetInfo(info.getFirstRow(), info.getFirstCol(), info.getLastRow(), info.getFirstCol());
              }

              fcrObj = 7;
            }
            else if (((oldRangeSplitByRow) && (oldRange.getFirstCol() > newRange.getFirstCol())) || ((!oldRangeSplitByRow) && (oldRange.getLastCol() < newRange.getLastCol())))
            {
              fcrObj = 4;
            }
          }
      }
    }
    else if ((oldCur == row) && (newRange.intersects(info)))
    {
      // Destination side. An area wholly inside newRange is cut (5), and one reaching past
      // newRange loses the covered part (6). Any other overlap keeps the coordinates as read.
      if (newRange.containsRange(info))
        fcrObj = 5;
      else if (info.spansColumnsOf(newRange)) {
        fcrObj = 6;
      }
      else if (info.spansRowsOf(newRange)) {
        fcrObj = 6;
      }
    }
    else if ((isCell) && (newRow != oldCur))
    {
      // A cell formula copied to another index gets a 3D area pinned to row, which here equals
      // newRow.
      hasRow = true;
      firstRowNum = lastRowNum = row;
    }
    // Case 1 example: block offsets 10 and 3 turn an area (5..6, 1..2) into (15..16, 4..5).
    switch (fcrObj)
    {
    case 2:
      // Case 2 keeps only the part of the area that lay in oldRange, shifted by the block offsets.
      intersectionRange = RangeOps.intersection(info, oldRange);
      firstColumn = intersectionRange.getFirstRow() + colOffset;
      lastColumn = intersectionRange.getLastRow() + colOffset;
      firstRow = intersectionRange.getFirstCol() + rowOffset;
      lastRow = intersectionRange.getLastCol() + rowOffset;
      break;
    case 3:
      // Case 3 keeps the part outside oldRange without shifting it.
      intersectionRange = RangeOps.subtract(info, oldRange);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 7:
      intersectionRange = RangeOps.intersection(oldRange, info);
      firstPart = intersectionRange;
      // The overlap object is shifted in place, then united with lastPart by RangeOps.union.
      firstPart.set(firstPart.getFirstRow() + colOffset, firstPart.getFirstCol() + rowOffset, firstPart.getLastRow() + colOffset, firstPart.getLastCol() + rowOffset);

      intersectionRange = RangeOps.union(firstPart, lastPart);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 4:
      // Case 4 unites the unshifted remainder with the shifted overlap through RangeOps.union.
      intersectionRange = RangeOps.subtract(info, oldRange);
      firstPart = RangeOps.intersection(info, oldRange);
      firstPart.set(firstPart.getFirstRow() + colOffset, firstPart.getFirstCol() + rowOffset, firstPart.getLastRow() + colOffset, firstPart.getLastCol() + rowOffset);

      intersectionRange = RangeOps.union(intersectionRange, firstPart);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 1:
      firstColumn += colOffset;
      lastColumn += colOffset;
      firstRow += rowOffset;
      lastRow += rowOffset;
      break;
    case 5:
      cut = true;
      break;
    case 6:
      intersectionRange = RangeOps.subtract(info, newRange);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
    }

    // The 3D form carries the source token's class in its token byte and -1 as the extern index.
    if (hasRow)
      pctOut.writeArea3d((byte)(59 + PtgTypes.getTokenClass(ptg)), firstRowNum, lastRowNum, firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow, -1);
    else if (cut)
      pctOut.writeRefErr();
    else
      pctOut.writeArea(ptg, firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow);
  }

  /**
   * Copies a 3D area using the same case analysis as copyAreaTokenRel, with three differences. The
   * source and destination tests need the index pair to be the single index newRow or oldCur. A
   * cut writes writeRefErr3d with the token's extern index. Every other outcome is written as a 3D
   * area with -1 as the extern index. An area spanning several indices matches neither test and
   * keeps the coordinates as read.
   */
  private static void copyAreaTokenAbs(Workbook book, PtgBuffer pctIn, PtgBuffer pctOut, byte ptg, int oldRow, int newRow, SheetInfo oldRange, int oldCur, SheetInfo newRange, boolean isCell)
  {
    Ref3DInfo info = new Ref3DInfo();

    pctIn.readArea3d(info);

    // firstRowNum and lastRowNum change only in the whole-area move from another index below.
    int firstRowNum = info.getFirstSheet();
    int lastRowNum = info.getLastSheet();
    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();
    boolean relFirstColumn = info.isFirstRowRelative();
    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();

    boolean cut = false;

    // Applied as in copyAreaTokenRel: colOffset moves the first coordinate pair and rowOffset
    // moves the second.
    int colOffset = newRange.getFirstRow() - oldRange.getFirstRow();
    int rowOffset = newRange.getFirstCol() - oldRange.getFirstCol();

    boolean newRowAndOldCurSame = false;
    if (newRow == oldCur)
    {
      newRowAndOldCurSame = true;
    }

    int fcrObj = 0;
    SheetInfo intersectionRange = null;
    SheetInfo firstPart = null;
    SheetInfo lastPart = null;
    // Only 3D areas on newRow alone are treated as sources, as for a 3D cell. A move that takes
    // the whole area sets its index pair to oldCur.
    if ((firstRowNum == newRow) && (newRow == lastRowNum) && (oldRange.intersects(info)))
    {
      if (!newRowAndOldCurSame)
      {
        if (oldRange.containsRange(info))
        {
          fcrObj = 1;
          // Moved with its cells, the area is on oldCur now.
          {
            firstRowNum = lastRowNum = oldCur;
          }
        }
        else if ((info.spansColumnsOf(oldRange)) || (info.spansRowsOf(oldRange)))
        {
          // As in copyAreaTokenRel, a cell formula keeps the moved overlap and any other formula
          // keeps the remainder.
          if (isCell)
            fcrObj = 2;
          else
            fcrObj = 3;
        }
        else
        {
          if (isCell)
          {
            fcrObj = 2;
          }
        }
      }
      else
      {
        if (oldRange.containsRange(info)) {
          fcrObj = 1;
        } else if (info.spansColumnsOf(oldRange)) {
          if (newRange.sharesColumnsWith(info)) {
            if (info.spansColumnsOf(newRange)) {
              if (oldRange.getFirstCol() != newRange.getFirstCol()) {
                fcrObj = 2;
              } else {
                fcrObj = 4;
              }
            }
            else if (oldRange.getFirstCol() == newRange.getFirstCol())
            {
              boolean oldRangeSplitByCol = oldRange.containsRow(info.getFirstRow());

              if (newRange.intersects(info)) {
                if (oldRangeSplitByCol)
                  lastPart = new SheetInfo(info.getLastRow(), info.getFirstCol(), info.getLastRow(), info.getLastCol());
                else {
                  lastPart = new SheetInfo(info.getFirstRow(), info.getFirstCol(), info.getFirstRow(), info.getLastCol());
                }
                fcrObj = 7;
              }
              else if (((oldRangeSplitByCol) && (oldRange.getFirstRow() > newRange.getFirstRow())) || ((!oldRangeSplitByCol) && (oldRange.getLastRow() < newRange.getLastRow())))
              {
                fcrObj = 4;
              }
            }
          }
        }
        else if ((info.spansRowsOf(oldRange)) && 
          (newRange.sharesRowsWith(info)))
          if (info.spansRowsOf(newRange)) {
            if (oldRange.getFirstRow() != newRange.getFirstRow())
              fcrObj = 2;
            else
              fcrObj = 4;
          }
          else if (oldRange.getFirstRow() == newRange.getFirstRow())
          {
            boolean oldRangeSplitByRow = oldRange.containsCol(info.getFirstCol());

            if (newRange.intersects(info)) {
              if (oldRangeSplitByRow)
                lastPart = new SheetInfo(info.getFirstRow(), info.getLastCol(), info.getLastRow(), info.getLastCol());
              else {
                lastPart = new SheetInfo(info.getFirstRow(), info.getFirstCol(), info.getLastRow(), info.getFirstCol());
              }

              fcrObj = 7;
            }
            else if (((oldRangeSplitByRow) && (oldRange.getFirstCol() > newRange.getFirstCol())) || ((!oldRangeSplitByRow) && (oldRange.getLastCol() < newRange.getLastCol())))
            {
              fcrObj = 4;
            }
          }
      }
    }
    else if ((firstRowNum == oldCur) && (oldCur == lastRowNum) && (newRange.intersects(info)))
    {
      // Destination test: a single-index area on oldCur that meets newRange.
      if (newRange.containsRange(info))
        fcrObj = 5;
      else if (info.spansColumnsOf(newRange)) {
        fcrObj = 6;
      }
      else if (info.spansRowsOf(newRange)) {
        fcrObj = 6;
      }
    }

    switch (fcrObj)
    {
    case 2:
      intersectionRange = RangeOps.intersection(info, oldRange);
      firstColumn = intersectionRange.getFirstRow() + colOffset;
      lastColumn = intersectionRange.getLastRow() + colOffset;
      firstRow = intersectionRange.getFirstCol() + rowOffset;
      lastRow = intersectionRange.getLastCol() + rowOffset;
      break;
    case 3:
      intersectionRange = RangeOps.subtract(info, oldRange);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 7:
      intersectionRange = RangeOps.intersection(oldRange, info);
      firstPart = intersectionRange;
      firstPart.set(firstPart.getFirstRow() + colOffset, firstPart.getFirstCol() + rowOffset, firstPart.getLastRow() + colOffset, firstPart.getLastCol() + rowOffset);

      intersectionRange = RangeOps.union(firstPart, lastPart);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 4:
      intersectionRange = RangeOps.subtract(info, oldRange);
      firstPart = RangeOps.intersection(info, oldRange);
      firstPart.set(firstPart.getFirstRow() + colOffset, firstPart.getFirstCol() + rowOffset, firstPart.getLastRow() + colOffset, firstPart.getLastCol() + rowOffset);

      intersectionRange = RangeOps.union(intersectionRange, firstPart);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
      break;
    case 1:
      firstColumn += colOffset;
      lastColumn += colOffset;
      firstRow += rowOffset;
      lastRow += rowOffset;
      break;
    case 5:
      cut = true;
      break;
    case 6:
      intersectionRange = RangeOps.subtract(info, newRange);
      firstColumn = intersectionRange.getFirstRow();
      lastColumn = intersectionRange.getLastRow();
      firstRow = intersectionRange.getFirstCol();
      lastRow = intersectionRange.getLastCol();
    }

    if (cut)
      pctOut.writeRefErr3d(info.getExternSheetIndex());
    else
      pctOut.writeArea3d(ptg, firstRowNum, lastRowNum, firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow, -1);
  }

  public static void applyRangeShift(Workbook book, byte[] formula_cft, int row, int col, SheetInfo range, int sInc, boolean isCol)
  {
    applyRangeShiftFull(book, formula_cft, row, -1, -1, col, range, sInc, isCol);
  }

  /**
   * With sInc > 0, coordinates at or past the start of range move outward by sInc. With sInc < 0,
   * |sInc| lines starting there are removed. isCol chooses whether the first coordinate (measured
   * against range.getFirstRow) or the second moves. 2D tokens take part only when tRow equals col,
   * and 3D tokens only when their index pair is the single index col. Tokens pushed off the sheet
   * or wholly removed become error tokens in place.
   */
  public static void applyRangeShiftFull(Workbook book, byte[] formula_cft, int tRow, int startTokenRow, int lastTokenRow, int col, SheetInfo range, int sInc, boolean isCol)
  {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;

    try
    {
      while (pct.getPosition() < ptgEnd)
      {
        byte ptg = pct.readByte();
        // Each shift helper reads the operands itself and leaves the buffer at the next token
        // byte.
        if (PtgTypes.isRef(ptg)) {
          shiftRefTokenInRange(pct, tRow, startTokenRow, lastTokenRow, col, range, sInc, isCol, false);

          continue;
        }if (PtgTypes.isArea(ptg)) {
          shiftAreaTokenInRange(pct, tRow, startTokenRow, lastTokenRow, col, range, sInc, isCol, false);

          continue;
        }if (PtgTypes.isRef3d(ptg)) {
          shiftRefTokenInRange(pct, tRow, startTokenRow, lastTokenRow, col, range, sInc, isCol, true);

          continue;
        }if (PtgTypes.isArea3d(ptg)) {
          shiftAreaTokenInRange(pct, tRow, startTokenRow, lastTokenRow, col, range, sInc, isCol, true);

          continue;
        }if (PtgTypes.isName(ptg)) {
          pct.skip(2);
          continue;
        }
        skipTokenOperands(pct, ptg);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * With isCol set, a reference at or past sCol and inside range's second-coordinate span moves.
   * Inserting 3 at sCol 10 turns 12 into 15. Removing 3 at sCol 10 (eCol 12) turns 11 into an
   * error and 20 into 17. Without isCol, the second coordinate is handled the same way against
   * sRow and range's first-coordinate span.
   */
  private static void shiftRefTokenInRange(PtgBuffer pct, int newRow, int tokenRow, int lastTokenRow, int col, SheetInfo range, int sInc, boolean isCol, boolean is3d)
  {
    Ref3DInfo info = new Ref3DInfo();
    if (is3d)
      pct.readRef3d(info);
    else {
      pct.readRef(info);
    }
    int column = info.getFirstRow();
    int row = info.getFirstCol();
    boolean relColumn = info.isFirstRowRelative();
    boolean relRow = info.isFirstColumnRelative();
    boolean useEOL = false;

    int sInc_abs = Math.abs(sInc);
    // 2D tokens are matched on the formula's index newRow, and 3D tokens on their single index.
    if (((!is3d) && (newRow == col)) || ((is3d) && (info.getFirstSheet() == info.getLastSheet()) && (info.getFirstSheet() == col))) {
      if (isCol) {
        int sCol = range.getFirstRow();
        int eCol = sCol + sInc_abs - 1;

        if ((column >= sCol) && (range.containsCol(row))) {

          // When sInc is 0, eCol lies below sCol, so the removal test fails and the coordinate
          // gains 0.
          if (sInc > 0) {
            column += sInc;
            useEOL = column > SheetInfo.MAX_ROW;
          } else if ((sCol <= column) && (eCol >= column)) {
            useEOL = true;
          }
          else {
            column += sInc;
            useEOL = 0 > column;
          }
        }
      } else {
        // sRow and eRow play the roles of sCol and eCol for the second coordinate, with
        // SheetInfo.MAX_COL as the limit.
        int sRow = range.getFirstCol();
        int eRow = sRow + sInc_abs - 1;

        if ((row >= sRow) && (range.containsRow(column))) {
          if (sInc > 0) {
            row += sInc;
            useEOL = row > SheetInfo.MAX_COL;
          } else if ((sRow <= row) && (eRow >= row)) {
            useEOL = true;
          }
          else {
            row += sInc;
            useEOL = 0 > row;
          }
        }
      }
    }

    // A reference pushed out of the sheet becomes an error token.
    if (useEOL) {
      // Only the token byte is replaced. The operands stay in place and are stepped over again, so
      // the token keeps its size.
      if (is3d) {
        pct.skip(-11);
        pct.writeByte((byte)60);
        pct.skip(10);
      } else {
        pct.skip(-9);
        pct.writeByte((byte)42);
        pct.skip(8);
      }
    } else {
      // Steps back over the last 8 operand bytes only, which leaves a 3D token's 2-byte index
      // field as it was.
      pct.skip(-8);
      pct.writeRefOperand(column, row, relColumn, relRow);
    }
  }

  /**
   * Area counterpart of shiftRefTokenInRange. When range covers the area's second-coordinate span
   * and the area does not fill the whole first-coordinate span, the first pair is shifted, clamped
   * or dropped. Otherwise a removal can still trim the second pair of an area lying inside the
   * removed lines. Without isCol the same logic runs with the two pairs swapped.
   */
  private static void shiftAreaTokenInRange(PtgBuffer pct, int tRow, int startTokenRow, int lastTokenRow, int col, SheetInfo range, int sInc, boolean isCol, boolean is3d)
  {
    Ref3DInfo info = new Ref3DInfo();
    if (is3d)
      pct.readArea3d(info);
    else {
      pct.readArea(info);
    }
    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();

    boolean relFirstColumn = info.isFirstRowRelative();
    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();

    boolean useEOL = false;

    if (((!is3d) && (tRow == col)) || ((is3d) && (info.getFirstSheet() == info.getLastSheet()) && (info.getFirstSheet() == col))) {
      if (isCol) {
        int startCol = range.getFirstRow();
        int endCol = startCol + Math.abs(sInc) - 1;
        if ((range.coversColumns(firstRow, lastRow)) && ((firstColumn != 0) || (lastColumn != SheetInfo.MAX_ROW)))
        {
          int sCol = range.getFirstRow();
          // Insertion with sCol 10 and sInc 5 turns the area 8..12 into 8..17. A last end pushed
          // past SheetInfo.MAX_ROW is clamped, but a first end pushed past it turns the whole area
          // into an error.
          if (sInc > 0) {
            if (firstColumn >= sCol) {
              firstColumn += sInc;
              useEOL = firstColumn > SheetInfo.MAX_ROW;
            }
            if (lastColumn >= sCol) {
              lastColumn += sInc;
              if (lastColumn > SheetInfo.MAX_ROW)
                lastColumn = SheetInfo.MAX_ROW;
            }
          }
          else {
            int eCol = sCol + -sInc;
            if (firstColumn >= sCol)
            {
              if (lastColumn < eCol) {
                useEOL = true;
              }
              else {
                if (firstColumn < eCol) {
                  firstColumn = sCol;
                  lastColumn += sInc;
                } else {
                  firstColumn += sInc;
                  lastColumn += sInc;
                }
              }
            }
            else if (lastColumn >= sCol) {
              if (lastColumn >= eCol)
                lastColumn += sInc;
              else
                lastColumn = (sCol - 1);
            }
          }
        }
        else if ((startCol <= firstColumn) && (endCol >= lastColumn) && (sInc <= 0) && (range.intersectsArea(firstColumn, firstRow, lastColumn, lastRow))) {
          // The area lies inside the removed columns: trim it or drop it.
          if (range.getFirstCol() <= firstRow) {
            // With range's second span 3..5: an area second span of 3..8 becomes 6..8, 1..5
            // becomes 1..2, and 3..5 becomes an error.
            if (range.getLastCol() >= lastRow) {
              useEOL = true;
            }
            else {
              firstRow = range.getLastCol() + 1;
            }
          }
          else if (range.getLastCol() >= lastRow) {
            lastRow = range.getFirstCol() - 1;
          }
        }
      } else {
        int startRow = range.getFirstCol();
        int endRow = startRow + Math.abs(sInc) - 1;

        // Mirror of the isCol branch. It uses range's second coordinate as the insertion point and
        // SheetInfo.MAX_COL as the limit.
        if ((range.coversRows(firstColumn, lastColumn)) && ((firstRow != 0) || (lastRow != SheetInfo.MAX_COL)))
        {
          int sRow = range.getFirstCol();
          if (sInc > 0) {
            if (firstRow >= sRow) {
              firstRow += sInc;
              useEOL = firstRow > SheetInfo.MAX_COL;
            }
            if (lastRow >= sRow) {
              lastRow += sInc;
              if (lastRow > SheetInfo.MAX_COL)
                lastRow = SheetInfo.MAX_COL;
            }
          }
          else {
            int eRow = sRow + -sInc;
            if (firstRow >= sRow)
            {
              if (lastRow < eRow) {
                useEOL = true;
              }
              else {
                if (firstRow < eRow) {
                  firstRow = sRow;
                  lastRow += sInc;
                } else {
                  firstRow += sInc;
                  lastRow += sInc;
                }
              }
            }
            else if (lastRow >= sRow) {
              if (lastRow >= eRow)
                lastRow += sInc;
              else {
                lastRow = (sRow - 1);
              }
            }
          }
        }
        else if ((startRow <= firstRow) && (endRow >= lastRow) && (sInc <= 0) && (range.intersectsArea(firstColumn, firstRow, lastColumn, lastRow))) {
          // The area lies inside the removed rows: trim it or drop it.
          if (range.getFirstRow() <= firstColumn) {
            if (range.getLastRow() >= lastColumn) {
              useEOL = true;
            }
            else {
              firstColumn = range.getLastRow() + 1;
            }
          }
          else if (range.getLastRow() >= lastColumn) {
            lastColumn = range.getFirstRow() - 1;
          }
        }
      }
    }

    // Only the token byte becomes an error code, and the 18 or 16 operand bytes are stepped over
    // again, so the area keeps its size.
    if (useEOL) {
      if (is3d) {
        pct.skip(-19);
        pct.writeByte((byte)61);
        pct.skip(18);
      } else {
        pct.skip(-17);
        pct.writeByte((byte)43);
        pct.skip(16);
      }
    } else {
      // Only the 16 coordinate bytes are rewritten, which leaves a 3D area's index field in place.
      pct.skip(-16);
      pct.writeAreaOperand(firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow);
    }
  }

  /**
   * Adds the offsets to the relative coordinates of every reference and area, 2D and 3D alike, and
   * leaves absolute coordinates as they are. References that leave the sheet become error tokens,
   * and shiftAreaToken clamps or drops areas. Passing base 0, 0 with transpose off makes
   * moveRefToken a plain offset.
   */
  public static final void offsetRelativeRefs(Workbook book, byte[] formula_cft, int columnOffset, int rowOffset)
  {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef(ptg))
        {
          moveRefToken(pct, 0, 0, rowOffset, columnOffset, false, false);
        }
        else if (PtgTypes.isArea(ptg))
        {
          shiftAreaToken(pct, rowOffset, columnOffset, false);
        }
        else if (PtgTypes.isRef3d(ptg))
        {
          moveRefToken(pct, 0, 0, rowOffset, columnOffset, true, false);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          shiftAreaToken(pct, rowOffset, columnOffset, true);
        }
        else if (PtgTypes.isName(ptg))
        {
          pct.skip(2);
        }
        else
        {
          skipTokenOperands(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // Offsets the relative parts of an area token, clamping or dropping it at the sheet bounds.
  public static final void shiftAreaToken(PtgBuffer pct, int rowOffset, int columnOffset, boolean is3d)
  {
    Ref3DInfo info = new Ref3DInfo();
    if (is3d)
      pct.readArea3d(info);
    else {
      pct.readArea(info);
    }
    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();
    boolean relFirstColumn = info.isFirstRowRelative();
    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();

    if (relFirstColumn)
      firstColumn += columnOffset;
    if (relLastColumn)
      lastColumn += columnOffset;
    if (relFirstRow)
      firstRow += rowOffset;
    if (relLastRow)
      lastRow += rowOffset;

    // A non-positive offset checks the low bound and a positive one the high bound. With
    // columnOffset -5, a relative area 3..10 becomes -2..5 and is clamped to 0..5, while 2..4
    // becomes -3..-1 and turns into an error.
    boolean useEOL = false;
    if (columnOffset > 0) {
      if (firstColumn > SheetInfo.MAX_ROW)
        useEOL = true;
      else if (lastColumn > SheetInfo.MAX_ROW)
        lastColumn = SheetInfo.MAX_ROW;
    }
    else if (lastColumn < 0)
      useEOL = true;
    else if (firstColumn < 0)
      firstColumn = 0;

    if (rowOffset > 0) {
      if (firstRow > SheetInfo.MAX_COL)
        useEOL = true;
      else if (lastRow > SheetInfo.MAX_COL)
        lastRow = SheetInfo.MAX_COL;
    }
    else if (lastRow < 0)
      useEOL = true;
    else if (firstRow < 0)
      firstRow = 0;

    if (useEOL) {
      if (is3d) {
        pct.skip(-19);
        pct.writeByte((byte)61);
        pct.skip(18);
      } else {
        pct.skip(-17);
        pct.writeByte((byte)43);
        pct.skip(16);
      }
    } else {
      // Each coordinate takes 4 bytes. Only relative ones are written; absolute ones are skipped
      // so their bytes and flags stay as read.
      pct.skip(-16);
      if (relFirstColumn)
        pct.writeCoordinate(firstColumn, relFirstColumn);
      else
        pct.skip(4);
      if (relLastColumn)
        pct.writeCoordinate(lastColumn, relLastColumn);
      else
        pct.skip(4);
      if (relFirstRow)
        pct.writeCoordinate(firstRow, relFirstRow);
      else
        pct.skip(4);
      if (relLastRow)
        pct.writeCoordinate(lastRow, relLastRow);
      else
        pct.skip(4);
    }
  }

  /**
   * Moves every reference and area by the given offsets, and coordinates beyond the sheet turn
   * tokens into errors. The arguments are forwarded as they stand: tokenRowOffset and
   * tokenColOffset become the base cell, sIndex the row offset, nIndex the column offset, and
   * isCol the transpose flag.
   */
  public static final void moveRangeTokens(Workbook book, byte[] formula_cft, int tokenRowOffset, int tokenColOffset, int sIndex, int nIndex, boolean isCol)
  {
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef(ptg))
        {
          moveRefToken(pct, tokenRowOffset, tokenColOffset, sIndex, nIndex, false, isCol);
        }
        else if (PtgTypes.isArea(ptg))
        {
          moveAreaToken(pct, tokenRowOffset, tokenColOffset, sIndex, nIndex, false, isCol);
        }
        else if (PtgTypes.isRef3d(ptg))
        {
          moveRefToken(pct, tokenRowOffset, tokenColOffset, sIndex, nIndex, true, isCol);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          moveAreaToken(pct, tokenRowOffset, tokenColOffset, sIndex, nIndex, true, isCol);
        }
        else if (PtgTypes.isName(ptg))
        {
          pct.skip(2);
        }
        else
        {
          skipTokenOperands(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  // With transpose set, the offsets are swapped around the base cell before being applied.
  private static void moveRefToken(PtgBuffer pct, int baseColumn, int baseRow, int rowOffset, int columnOffset, boolean is3d, boolean transpose)
  {
    // Transpose example: base (10, 2), cell (13, 3) and both offsets 0 give distances 3 and 1.
    // Each distance moves to the other coordinate, so a fully relative cell is written as (11, 5).
    Ref3DInfo info = new Ref3DInfo();
    if (is3d)
      pct.readRef3d(info);
    else {
      pct.readRef(info);
    }
    int column = info.getFirstRow();
    int row = info.getFirstCol();
    boolean relColumn = info.isFirstRowRelative();
    boolean relRow = info.isFirstColumnRelative();

    if (transpose) {
      int columnDistance = column - baseColumn;
      int rowDistance = row - baseRow;
      rowOffset = rowOffset - rowDistance + columnDistance;
      columnOffset = columnOffset - columnDistance + rowDistance;
    }
    if (relColumn)
      column += columnOffset;
    if (relRow)
      row += rowOffset;

    // When both coordinates fit, the step back of 8 lands on the start of the coordinate bytes.
    // These are the last 8 operand bytes for 2D and 3D tokens alike.
    if ((column >= 0) && (column <= SheetInfo.MAX_ROW) && (row >= 0) && (row <= SheetInfo.MAX_COL)) {
      pct.skip(-8);
      if (relColumn)
        pct.writeCoordinate(column, relColumn);
      else
        pct.skip(4);
      if (relRow)
        pct.writeCoordinate(row, relRow);
      else
        pct.skip(4);
    }
    else if (is3d) {
      // 11 is the 10 operand bytes plus the token byte. Skipping 10 after the write lands on the
      // next token.
      pct.skip(-11);
      pct.writeByte((byte)60);
      pct.skip(10);
    }
    else {
      // 2D counterpart, stepping back over 8 operand bytes plus the token byte.
      pct.skip(-9);
      pct.writeByte((byte)42);
      pct.skip(8);
    }
  }

  /**
   * Area form of moveRefToken. With transpose set, the first corner moves as in moveRefToken and
   * the last corner is placed so width and height trade places. For example, base (0, 0) and area
   * (2..5, 1..2) with zero offsets give distances 2 and 1, width 3 and height 1. A fully relative
   * area is then written as (1..2, 2..5).
   */
  private static void moveAreaToken(PtgBuffer pct, int baseColumn, int baseRow, int rowOffset, int columnOffset, boolean is3d, boolean transpose)
  {
    Ref3DInfo info = new Ref3DInfo();
    if (is3d)
      pct.readArea3d(info);
    else {
      pct.readArea(info);
    }
    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();
    boolean relFirstColumn = info.isFirstRowRelative();
    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();

    int firstColumnOffset;
    int firstRowOffset;
    int lastColumnOffset;
    int lastRowOffset;
    if (transpose) {
      int columnDistance = firstColumn - baseColumn;
      int rowDistance = firstRow - baseRow;
      int width = lastColumn - firstColumn;
      int height = lastRow - firstRow;
      firstColumnOffset = columnOffset + rowDistance - columnDistance;
      firstRowOffset = rowOffset + columnDistance - rowDistance;
      lastColumnOffset = firstColumnOffset - width + height;
      lastRowOffset = firstRowOffset - height + width;
    }
    else {
      lastColumnOffset = columnOffset;
      firstColumnOffset = columnOffset;
      lastRowOffset = rowOffset;
      firstRowOffset = rowOffset;
    }
    if (relFirstColumn)
      firstColumn += firstColumnOffset;
    if (relLastColumn)
      lastColumn += lastColumnOffset;
    if (relFirstRow)
      firstRow += firstRowOffset;
    if (relLastRow)
      lastRow += lastRowOffset;

    // As in moveRefToken, coordinates outside column 0..65535 and row 0..255 turn the area into an
    // error.
    if ((firstColumn >= 0) && (firstRow >= 0) && (lastColumn >= 0) && (lastRow >= 0)
        && (Math.max(firstColumn, lastColumn) <= SheetInfo.MAX_ROW) && (Math.max(firstRow, lastRow) <= SheetInfo.MAX_COL)) {
      pct.skip(-16);
      if (relFirstColumn)
        pct.writeCoordinate(firstColumn, relFirstColumn);
      else
        pct.skip(4);
      if (relLastColumn)
        pct.writeCoordinate(lastColumn, relLastColumn);
      else
        pct.skip(4);
      if (relFirstRow)
        pct.writeCoordinate(firstRow, relFirstRow);
      else
        pct.skip(4);
      if (relLastRow)
        pct.writeCoordinate(lastRow, relLastRow);
      else
        pct.skip(4);
    }
    else if (is3d) {
      // 19 is the 18 operand bytes plus the token byte. Skipping 18 after the write lands on the
      // next token.
      pct.skip(-19);
      pct.writeByte((byte)61);
      pct.skip(18);
    }
    else {
      pct.skip(-17);
      pct.writeByte((byte)43);
      pct.skip(16);
    }
  }

  /**
   * Crops references on index row against range. A reference inside range becomes range's first
   * cell, and cropAreaToken resizes areas. A null array is ignored.
   */
  public static final void cropFormulaToRange(Workbook book, byte[] formula_cft, int row, SheetInfo range)
  {
    if (formula_cft == null) {
      return;
    }
    PtgBuffer pct = new PtgBuffer(book, formula_cft);
    int ptgEnd = pct.readUShort() + 2;
    try {
      while (pct.getPosition() < ptgEnd) {
        byte ptg = pct.readByte();
        if (PtgTypes.isRef(ptg))
        {
          cropRefToken(pct, (short)row, range, false);
        }
        else if (PtgTypes.isArea(ptg))
        {
          cropAreaToken(pct, (short)row, range, false);
        }
        else if (PtgTypes.isRef3d(ptg))
        {
          cropRefToken(pct, (short)row, range, true);
        }
        else if (PtgTypes.isArea3d(ptg))
        {
          cropAreaToken(pct, (short)row, range, true);
        }
        else if (PtgTypes.isName(ptg))
        {
          pct.skip(2);
        }
        else
        {
          skipTokenOperands(pct, ptg);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * A 3D reference matches only when its pair is a single index equal to searchingRow. A span gets
   * -1, which matches no searchingRow other than -1. A 2D reference always matches. Example: range
   * (5..9, 2..4) and reference (7, 3) give (5, 2).
   */
  private static void cropRefToken(PtgBuffer pct, short searchingRow, SheetInfo range, boolean is3d)
  {
    short row = 0;

    Ref3DInfo info = new Ref3DInfo();

    if (is3d) {
      pct.readRef3d(info);
      if (info.getFirstSheet() == info.getLastSheet())
        row = (short)info.getFirstSheet();
      else
        row = -1;
    }
    else {
      pct.readRef(info);
      row = searchingRow;
    }

    int column = info.getFirstRow();
    int rawRow = info.getFirstCol();
    boolean relColumn = info.isFirstRowRelative();
    boolean relRow = info.isFirstColumnRelative();

    // The relative flags are written back as read; only the coordinates move onto range's first
    // cell.
    if ((row == searchingRow) && (range.contains(column, rawRow)))
    {
      column = range.getFirstRow();
      rawRow = range.getFirstCol();
      pct.skip(-8);
      pct.writeRefOperand(column, rawRow, relColumn, relRow);
    }
  }

  /**
   * A matching area has three outcomes. When range.coversArea holds, the area takes range's bounds
   * exactly. When the two only intersect and scratchRange.hasRows holds for the first pair, the
   * second pair is widened to include range's second span. When hasColumns holds for the second
   * pair, the first pair is widened instead. Widening a second pair of 3..6 against range 1..4
   * gives 1..6.
   */
  private static void cropAreaToken(PtgBuffer pct, short searchingRow, SheetInfo range, boolean is3d)
  {
    short row = 0;

    Ref3DInfo info = new Ref3DInfo();

    if (is3d) {
      pct.readArea3d(info);
      if (info.getFirstSheet() == info.getLastSheet())
        row = (short)info.getFirstSheet();
      else
        row = -1;
    }
    else {
      pct.readArea(info);
      row = searchingRow;
    }

    int firstColumn = info.getFirstRow();
    int lastColumn = info.getLastRow();
    int firstRow = info.getFirstCol();
    int lastRow = info.getLastCol();
    boolean relFirstColumn = info.isFirstRowRelative();
    boolean relLastColumn = info.isLastRowRelative();
    boolean relFirstRow = info.isFirstColumnRelative();
    boolean relLastRow = info.isLastColumnRelative();

    // A 3D span, or a single index other than searchingRow, is left untouched.
    if (row != searchingRow) {
      return;
    }

    // With range (5..9, 2..4), an area that coversArea accepts is written as exactly (5..9, 2..4)
    // and keeps each part's relative flag.
    if (range.coversArea(firstColumn, firstRow, lastColumn, lastRow))
    {
      firstColumn = range.getFirstRow();
      lastColumn = range.getLastRow();
      firstRow = range.getFirstCol();
      lastRow = range.getLastCol();
      pct.skip(-16);
      pct.writeAreaOperand(firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow);
      return;
    }

    if (range.intersectsArea(firstColumn, firstRow, lastColumn, lastRow)) {
      // scratchRange is the static work range shared by every call. It is overwritten here and
      // read only by the two checks below.
      scratchRange.set(firstColumn, firstRow, lastColumn, lastRow);
      scratchRange.setIntersection(scratchRange, range);
      if (scratchRange.hasRows(firstColumn, lastColumn))
      {
        firstRow = Math.min(range.getFirstCol(), firstRow);
        lastRow = Math.max(range.getLastCol(), lastRow);
        pct.skip(-16);
        pct.writeAreaOperand(firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow);
        return;
      }if (scratchRange.hasColumns(firstRow, lastRow))
      {
        firstColumn = Math.min(range.getFirstRow(), firstColumn);
        lastColumn = Math.max(range.getLastRow(), lastColumn);
        pct.skip(-16);
        pct.writeAreaOperand(firstColumn, lastColumn, firstRow, lastRow, relFirstColumn, relLastColumn, relFirstRow, relLastRow);
        return;
      }
    }
  }

  /**
   * Steps over the operands of a token whose byte has already been read. It covers every kind
   * except 2D and 3D references, areas and names, which callers handle first. Kinds with no case
   * here, including basic tokens other than those listed, are treated as having no operands.
   */
  private static void skipTokenOperands(PtgBuffer pct, byte ptg)
  {
    if (PtgTypes.isBasicToken(ptg))
    {
      if (ptg == 23)
      {
        pct.skip(pct.readStringLength());
      }
      else if ((ptg == 28) || (ptg == 29))
      {
        pct.skip(1);
      }
      else if (ptg == 30)
      {
        pct.skip(2);
      }
      else if (ptg == 31)
      {
        pct.skip(8);
      }

    }
    else if (ptg == 25)
    {
      // Type 4 carries a count and a table of entries; every other type carries a fixed 2 bytes.
      int type = pct.readByte();
      if (type == 4)
      {
        int count = pct.readUShort();
        // count + 1 two-byte entries follow the count, so a count of 3 skips 8 bytes.
        pct.skip((count + 1) * 2);
      }
      else
      {
        pct.skip(2);
      }
    }
    else if (PtgTypes.isFunction(ptg))
    {
      pct.skip(2);
    }
    else if (PtgTypes.isFunctionVar(ptg))
    {
      pct.skip(3);
    }
    else if (PtgTypes.isArray(ptg))
    {
      pct.skip(7);
    }
    else if (PtgTypes.isExpOrTable(ptg))
    {
      pct.skip(8);
    }
    else if (PtgTypes.isMemToken(ptg))
    {
      pct.skip(2);
    }
    else if (PtgTypes.isRefErr(ptg))
    {
      pct.skip(8);
    }
    else if (PtgTypes.isRefErr3d(ptg))
      pct.skip(10);
    else if (PtgTypes.isAreaErr3d(ptg))
      pct.skip(18);
    else if (PtgTypes.isRefN(ptg))
      pct.skip(8);
    else if (PtgTypes.isAreaErr(ptg) || PtgTypes.isAreaN(ptg))
      pct.skip(16);
    else if (PtgTypes.isNameX(ptg))
      pct.skip(4);
  }

  /**
   * Covers 3D tokens as well (10 and 18 operand bytes).
   */
  public static void skipToken(PtgBuffer pctIn, byte ptg) throws Exception
  {
    // Unlike skipTokenOperands, this also covers names, references and areas, so it can be the
    // only fallback of a token walk. The memory-error and no-memory kinds only print a note under
    // DebugFlags.DEBUG and skip nothing, as do kinds that no branch matches.
    if (PtgTypes.isBasicToken(ptg))
      skipSpecialToken(pctIn, ptg);
    else if (ptg == 25)
      skipAttrOperand(pctIn);
    else if (PtgTypes.isArray(ptg))
      pctIn.skip(7);
    else if (PtgTypes.isFunction(ptg))
      pctIn.skip(2);
    else if (PtgTypes.isFunctionVar(ptg))
      pctIn.skip(3);
    else if (PtgTypes.isName(ptg))
      pctIn.skip(2);
    else if (PtgTypes.isRef(ptg))
      pctIn.skip(8);
    else if (PtgTypes.isArea(ptg))
      pctIn.skip(16);
    else if (PtgTypes.isMemToken(ptg)) {
      pctIn.skip(2);
    }
    else if (PtgTypes.isMemErr(ptg)) {
      // These kinds skip nothing, so the walk continues from the byte after the token byte.
      if (DebugFlags.DEBUG)
        System.out.println("not implemented => PtgMemErr");
    }
    else if (PtgTypes.isMemNoMem(ptg)) {
      if (DebugFlags.DEBUG)
        System.out.println("not implemented => PtgMemNoMem");
    }
    else if (PtgTypes.isMemFunc(ptg)) {
      if (DebugFlags.DEBUG)
        System.out.println("not implemented => PtgMemFunc");
    }
    else if (PtgTypes.isRefErr(ptg))
      pctIn.skip(8);
    else if (PtgTypes.isAreaErr(ptg))
      pctIn.skip(16);
    else if (PtgTypes.isRefN(ptg)) {
      pctIn.skip(8);
    }
    else if (PtgTypes.isAreaN(ptg)) {
      pctIn.skip(16);
    }
    else if (PtgTypes.isMemAreaN(ptg)) {
      if (DebugFlags.DEBUG)
        System.out.println("not implemented => PtgMemAreaN");
    }
    else if (PtgTypes.isMemNoMemN(ptg)) {
      if (DebugFlags.DEBUG)
        System.out.println("not implemented => PtgMemNoMemN");
    }
    else if (PtgTypes.isExpOrTable(ptg))
      pctIn.skip(8);
    else if (PtgTypes.isNameX(ptg))
      pctIn.skip(4);
    else if (PtgTypes.isRef3d(ptg))
      pctIn.skip(10);
    else if (PtgTypes.isArea3d(ptg))
      pctIn.skip(18);
    else if (PtgTypes.isRefErr3d(ptg))
      pctIn.skip(10);
    else if (PtgTypes.isAreaErr3d(ptg))
      pctIn.skip(18);
    else if ((DebugFlags.DEBUG) && ((ptg < 1) || (ptg > 27)) && (DebugFlags.DEBUG))
      System.out.println(new StringBuffer().append("not implemented =>").append(Integer.toHexString(ptg)).toString());
  }

  /**
   * Same operand sizes as the basic-token cases of skipTokenOperands; other basic tokens have no
   * operands.
   */
  private static void skipSpecialToken(PtgBuffer pct, byte ptg)
  {
    if (ptg == 23)
    {
      pct.skip(pct.readStringLength());
    }
    else if ((ptg == 28) || (ptg == 29))
    {
      pct.skip(1);
    }
    else if (ptg == 30)
    {
      pct.skip(2);
    }
    else if (ptg == 31)
      pct.skip(8);
  }

  /**
   * Same layout as in copyNonRefToken. A type byte is followed either by a count and count + 1
   * two-byte entries when the type is 4, or by a fixed 2 bytes.
   */
  private static void skipAttrOperand(PtgBuffer pct)
  {
    byte type = 0;
    type = pct.readByte();
    if (type == 4)
    {
      int count = pct.readUShort();
      pct.skip((count + 1) * 2);
    }
    else
    {
      pct.skip(2);
    }
  }
}
