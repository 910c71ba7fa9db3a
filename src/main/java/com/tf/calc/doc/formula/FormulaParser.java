/*
 * Reads a token stream through PtgBuffer, bounded by a two-byte length prefix. Constant, function
 * and memory payloads are skipped, and each kept reference becomes a SheetInfo or Ref3DInfo in a
 * RangeList tagged with the requested sheet index. Name tokens re-enter parse on the name's own
 * bytes and merge what they find. An exp token replaces the whole scan with a parse of the shared
 * or array formula stored at the cell it names. Error references, relative areas and any caught
 * exception end the scan early, returning what was gathered so far.
 */
package com.tf.calc.doc.formula;

import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.RangeList;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * Walks a native token stream and collects the cell and area references it touches on one sheet.
 * It follows names and shared or array formulas recursively.
 */
public class FormulaParser implements FormulaConstants {

  public static final RangeList parse(Workbook wbook, byte[] values, int sheetIndex) {
    // Passes zero row and column shifts to the full form.
    return parse(wbook, values, sheetIndex, 0, 0);
  }

  public static final RangeList parse(Workbook wbook, byte[] values, int sheetIndex, int shiftRow, int shiftCol) {

    PtgBuffer ade = new PtgBuffer(wbook, values);
    Ref3DInfo range = new Ref3DInfo();

    // The first short is the token-stream length; adding 2 counts the prefix bytes themselves, so
    // a prefix of 7 stops the loop at position 9.
    int maxpos = 2 + ade.readShort();
    RangeList list = null;
    byte ptgId;

    try {
      list = new RangeList();
      list.setSheetIndex(sheetIndex);

      while (ade.getPosition() < maxpos) {
        ptgId = (byte) ade.readByte();

        if (PtgTypes.isConstant(ptgId)) {
          if (ptgId == 23) {
            // Token 23 carries an unsigned length byte followed by that many bytes, all skipped.
            ade.skip(ade.readUByte());
          } else if (ptgId == 28 || ptgId == 29) {
            ade.skip(1);
          } else if (ptgId == 30) {
            ade.skip(2);
          } else if (ptgId == 31) {
            ade.skip(8);
          }
        } else if (ptgId == 25) {
          int sizeOfStr = ade.readByte();
          // A size byte of 4 means a short count follows and (count + 1) * 2 bytes are skipped, so
          // a count of 3 skips 8 bytes; any other size skips just 2.
          if(sizeOfStr == 4)  ade.skip((ade.readShort() + 1) * 2);
          else ade.skip(2);
        } else if (PtgTypes.isRef(ptgId)) {
          SheetInfo ref = new SheetInfo();
          ade.readRef(ref);
          list.add(ref);
        } else if (PtgTypes.isRefN(ptgId)) {
          SheetInfo ref = new SheetInfo();

          // ref의 값을 설정해주기 위해 두 번 호출하는데 이를 막기위해 backup해놓은 값들
          int position = ade.getPosition();
          // Peeks the eight bytes of the row and column ints, then rewinds so readRelativeRef
          // consumes them again below.
          byte b0 = ade.readByte();
          byte b1 = ade.readByte();
          byte b2 = ade.readByte();
          byte b3 = ade.readByte();
          byte b4 = ade.readByte();
          byte b5 = ade.readByte();
          byte b6 = ade.readByte();
          byte b7 = ade.readByte();
          ade.setPosition(position);
          
          // row, col에 값을 설정한다.
          int row1 = (b0 & 0xff) | (b1 & 0xff) << 8 | (b2 & 0xff) << 16 | (b3 & 0xff) << 24;
          int col1 = (b4 & 0xff) | (b5 & 0xff) << 8 | (b6 & 0xff) << 16 | (b7 & 0xff) << 24;
          
          // 절대값(Absolute)이면 Diff값을 구해서 shift된 값과 더한다.
          int adjRow = shiftRow;
          int adjCol = shiftCol;
          // A high byte of 0x80 marks an absolute row: the flag bit is cleared and the stored row
          // taken off the shift, so after the addition below a row of 5 leaves adjRow equal to
          // shiftRow.
          if (b3 == (byte)0x80) {
            row1 &= 0x7fffffff;
            adjRow -= row1;
          }
          if (b7 == (byte)0x80) {
            col1 &= 0x7fffffff;
            adjCol -= col1;
          }
          
          // row, col과 shift된 값을 더해놓는다.
          adjRow += (short) row1;
          // A relative value adds its offset to the shift, so shiftRow 10 and stored row 3 give
          // adjRow 13; the row is taken as a short and the column as a byte.
          adjCol += (byte) col1;
          
          // 위에서 계산한 값을 대입한다.
          ref.setFirstRow(row1);
          // The fields are set from the peeked values first, then readRelativeRef reads the eight
          // bytes with the adjusted offsets.
          ref.setFirstCol(col1);
          ref.setLastRow(row1);
          ref.setLastCol(col1);
          ade.readRelativeRef(ref, adjRow, adjCol);
          list.add(ref);
        } else if (PtgTypes.isRef3d(ptgId)) {
          Ref3DInfo ref = new Ref3DInfo();
          if (ade.readRef3d(ref)) continue; // another book: on none of this book's sheets
          // Only references whose first and last sheet are both this sheet are kept.
          if (sheetIndex == ref.getFirstSheet() && sheetIndex == ref.getLastSheet()) {
            list.add(ref);
          }
        } else if (PtgTypes.isFunction(ptgId)) {
          // The short after a function token is read and dropped; the variable form has one extra
          // leading byte.
          ade.readShort();
        } else if (PtgTypes.isFunctionVar(ptgId)) {
          ade.skip(1);
          ade.readShort();
        } else if (PtgTypes.isArea(ptgId)) {
          // range is one Ref3DInfo reused by every area token, so each kept area is cloned before
          // it is added.
          ade.readArea(range);
          // Both ends are stamped with sheetIndex, so the check below always holds for these
          // areas.
          range.setFirstSheet(sheetIndex);
          range.setLastSheet(sheetIndex);
          if (sheetIndex == range.getFirstSheet() && sheetIndex == range.getLastSheet()) {
            list.add((Ref3DInfo) range.clone());
          }
        } else if (PtgTypes.isArea3d(ptgId)) {
          if (ade.readArea3d(range)) continue; // another book: on none of this book's sheets
          if (sheetIndex == range.getFirstSheet() && sheetIndex == range.getLastSheet()) {
            list.add((Ref3DInfo) range.clone());
          }
        } else if (PtgTypes.isArray(ptgId)) {
          // The stored counts are read as one-based values and the four remaining bytes skipped;
          // the token adds nothing to the list.
          int rr = ade.readUByte() + 1;
          int cc = ade.readShort() + 1;
          // Not support Array Formula Type.
          // We discard this token
          ade.skip(4);
          continue;
        } else if (PtgTypes.isName(ptgId)) {
          // The index in the stream is decremented here, while the external-name path below passes
          // its index unchanged.
          NameRecord name = wbook.getName(ade.readShort() - 1);
          if (name.getFormulaBytes() != null) {
            // The nested scan uses the same sheet and zero shifts; its result is merged according
            // to its runtime type.
            Object o = parse(wbook, name.getFormulaBytes(), sheetIndex);
            if (o == null) {
              return list;
            }

            if (o instanceof SheetInfo) {
              list.add((SheetInfo) o);
            } else if (o instanceof Ref3DInfo) {
              Ref3DInfo area = (Ref3DInfo) o;
              int fr = area.getFirstSheet();
              int lr = area.getLastSheet();
              if (sheetIndex == fr && sheetIndex == lr) {
                list.add((SheetInfo) o);
              }
            } else if (o instanceof RangeList) {
              RangeList list2 = (RangeList) o;
              int f1 = list2.size();
              int f2 = list2.getSheetIndex();
              // A nested list is merged only when it is tagged with this sheet.
              if (f2 == sheetIndex) {
                for (int i = 0; i < f1; i++) {
                  list.add(list2.get(i));
                }
              }
            }
          }
        } else if (PtgTypes.isNameX(ptgId)) {
          // The extern-sheet index leads to a book, and only a book marked internal lets the name
          // be read.
          int targetSheet = ade.readShort();
          int index = ade.readShort();
          ExternSheet externSheet = wbook.getExternSheets().get(targetSheet);
          ExternalBook externalBook = wbook.getExternalBooks().get(externSheet.getBookIndex());
          if (!externalBook.isInternal()) {
            // if the external sheet, we does not calculate
            continue;
          }

          NameRecord name = wbook.getName(index);
          if (name.getFormulaBytes() != null) {
            Object o = parse(wbook, name.getFormulaBytes(), sheetIndex);
            if (o == null) {
              return list;
            }

            if (o instanceof SheetInfo) {
              list.add((SheetInfo) o);
            } else if (o instanceof Ref3DInfo) {
              Ref3DInfo area = (Ref3DInfo) o;
              int fr = area.getFirstSheet();
              int lr = area.getLastSheet();
              if (sheetIndex == fr && sheetIndex == lr) {
                list.add((SheetInfo) o);
              }
            } else if (o instanceof RangeList) {
              RangeList list2 = (RangeList) o;
              int f1 = list2.size();
              int f2 = list2.getSheetIndex();
              if (f2 == sheetIndex) {
                for (int i = 0; i < f1; i++) {
                  list.add(list2.get(i));
                }
              }
            }
          }
        } else if (PtgTypes.isMemToken(ptgId)) {
          // Two payload bytes follow a memory token and are skipped.
          ade.skip(2);
        } else if (PtgTypes.isRefErr(ptgId) || PtgTypes.isRefErr3d(ptgId) || PtgTypes.isAreaErr(ptgId)
            || PtgTypes.isAreaErr3d(ptgId)) {
          // Any error reference stops the scan with the references collected so far; relative
          // areas do the same just below.
          return list;
        } else if (PtgTypes.isAreaN(ptgId)) {
          return list;
        } else if (PtgTypes.isOperator(ptgId)) {
        } else if (ptgId == 21) {
        } else if (PtgTypes.isExp(ptgId)) {
          // The two ints name a cell; its shared formula is used, or else the array formula there,
          // and that formula's result replaces this list entirely.
          int x = ade.readInt();
          int y = ade.readInt();

          SheetModel sheet = wbook.getSheet(sheetIndex);
          SharedFormula ce = (SharedFormula) sheet.getSharedFormulas().get(x, y);
          byte[] paf;
          if (ce == null) {
            SharedFormula array = (SharedFormula) sheet.getArrayFormulas().get(x, y);
            paf = array.getBytes();
          } else {
            paf = ce.getBytes();
          }
          return parse(wbook, paf, sheetIndex, shiftRow, shiftCol);
        }
      }
    } catch (Exception | StackOverflowError ffe) {
      // a name that refers to itself, directly or through other names, ends the scan too
      return list;
    }
    // Reached when the position passes maxpos without an early return.
    return list;
  }
}
