package com.tf.calc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.doc.AreaRef;
import com.tf.cvcalc.doc.ArrayFormula;
import com.tf.cvcalc.doc.CVBook;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRef;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.ExternSheetIndex;
import com.tf.cvcalc.doc.ExternalSheet;
import com.tf.cvcalc.doc.RefList;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.formula.PtgType;
import com.tf.cvcalc.doc.formula.RegionFormulaDataEncoder;

/**
 * Walks a native token stream and collects the cell and area references it touches on one sheet.
 * It follows names and shared or array formulas recursively. The row argument is used as the sheet
 * index.
 */
public class FormulaParser implements FormulaConstants {

  public static final RefList parse(CVBook wbook, byte[] values, int row) {
    return parse(wbook, values, row, 0, 0);
  }

  public static final RefList parse(CVBook wbook, byte[] values, int row, int shiftRow, int shiftCol) {

    RegionFormulaDataEncoder ade = new RegionFormulaDataEncoder(wbook, values);
    AreaRef range = new AreaRef();

    // The first two bytes hold the token length, so the loop stops at 2 + length. For example, a
    // stored length of 9 ends at position 11.
    int maxpos = 2 + ade.readShort();
    RefList list = null;
    byte ptgId;

    try {
      list = new RefList();
      list.setSheetIndex(row);

      while (ade.getPosition() < maxpos) {
        ptgId = (byte) ade.readByte();

        if (PtgType.isConstant(ptgId)) {
          if (ptgId == 23) {
            // The next unsigned byte gives the length of the payload to skip.
            ade.skip(ade.readUnsignedByte());
          } else if (ptgId == 28 || ptgId == 29) {
            ade.skip(1);
          } else if (ptgId == 30) {
            ade.skip(2);
          } else if (ptgId == 31) {
            ade.skip(8);
          }
        } else if (ptgId == 25) {
          // A size byte of 4 means a short n follows, and (n + 1) * 2 bytes are skipped; for
          // example, n = 3 skips 8. Any other size skips 2.
          int sizeOfStr = ade.readByte();
          if(sizeOfStr == 4)  ade.skip((ade.readShort() + 1) * 2);
          else ade.skip(2);
        } else if (PtgType.isRef(ptgId)) {
          CellRef ref = new CellRef();
          ade.readRef(ref);
          list.add(ref);
        } else if (PtgType.isRelativeRef(ptgId)) {
          CellRef ref = new CellRef();

          // ref의 값을 설정해주기 위해 두 번 호출하는데 이를 막기위해 backup해놓은 값들
          int position = ade.getPosition();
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
          if (b3 == (byte)0x80) {
            row1 &= 0x7fffffff;
            shiftRow -= row1;
          }
          if (b7 == (byte)0x80) {
            col1 &= 0x7fffffff;
            shiftCol -= col1;
          }
          
          // row, col과 shift된 값을 더해놓는다.
          shiftRow += (short) row1;
          shiftCol += (byte) col1;
          
          // 위에서 계산한 값을 대입한다.
          ref.setFirstRow(row1);
          ref.setFirstCol(col1);
          ref.setLastRow(row1);
          ref.setLastCol(col1);
          ade.readRelativeRef(ref, shiftRow, shiftCol);
          list.add(ref);
        } else if (PtgType.isRef3D(ptgId)) {
          CellRef ref = new CellRef();
          ade.readRef3D(ref);
          list.add(ref);
        } else if (PtgType.isFunction(ptgId)) {
          ade.readShort();
        } else if (PtgType.isFunctionVar(ptgId)) {
          ade.skip(1);
          ade.readShort();
        } else if (PtgType.isArea(ptgId)) {
          ade.readArea(range);
          // Only areas lying wholly on this sheet are kept. range is reused for every area token,
          // so a clone is stored.
          if (row == range.getFirstSheet() && row == range.getLastSheet()) {
            list.add((AreaRef) range.clone());
          }
        } else if (PtgType.isArea3D(ptgId)) {
          ade.readArea3D(range);
          if (row == range.getFirstSheet() && row == range.getLastSheet()) {
            list.add((AreaRef) range.clone());
          }
        } else if (PtgType.isArray(ptgId)) {
          int rr = ade.readUnsignedByte() + 1;
          int cc = ade.readShort() + 1;
          // Not support Array Formula Type.
          // We discard this token
          ade.skip(4);
          continue;
        } else if (PtgType.isName(ptgId)) {
          // Name indexes in this token are one-based here, hence the -1.
          DefinedName sheet = wbook.getDefinedName(ade.readShort() - 1);
          if (sheet.getFormula() != null) {
            // The name's own formula is parsed on the same sheet with no shift. A null result ends
            // the scan with what has been gathered so far.
            Object o = parse(wbook, sheet.getFormula(), row);
            if (o == null) {
              return list;
            }

            if (o instanceof CellRef) {
              list.add((CellRef) o);
            } else if (o instanceof AreaRef) {
              AreaRef area = (AreaRef) o;
              int fr = area.getFirstSheet();
              int lr = area.getLastSheet();
              if (row == fr && row == lr) {
                list.add((CellRef) o);
              }
            } else if (o instanceof RefList) {
              RefList list2 = (RefList) o;
              int f1 = list2.size();
              int f2 = list2.getSheetIndex();
              // Nested references are merged only when the nested list belongs to this sheet.
              if (f2 == row) {
                for (int i = 0; i < f1; i++) {
                  list.add(list2.get(i));
                }
              }
            }
          }
        } else if (PtgType.isNameX(ptgId)) {
          int targetSheet = ade.readShort();
          int index = ade.readShort();
          ExternSheetIndex externNames = (ExternSheetIndex) wbook.getExternSheetIndexes().get(targetSheet);
          ExternalSheet externSheet = (ExternalSheet) wbook.getExternalSheets().get(externNames.getBookIndex());
          // External names are followed only when their extern sheet is internal to this workbook.
          if (!externSheet.isInternal()) {
            // if the external sheet, we does not calculate
            continue;
          }

          DefinedName sheet = wbook.getDefinedName(index);
          if (sheet.getFormula() != null) {
            Object o = parse(wbook, sheet.getFormula(), row);
            if (o == null) {
              return list;
            }

            if (o instanceof CellRef) {
              list.add((CellRef) o);
            } else if (o instanceof AreaRef) {
              AreaRef area = (AreaRef) o;
              int fr = area.getFirstSheet();
              int lr = area.getLastSheet();
              if (row == fr && row == lr) {
                list.add((CellRef) o);
              }
            } else if (o instanceof RefList) {
              RefList list2 = (RefList) o;
              int f1 = list2.size();
              int f2 = list2.getSheetIndex();
              if (f2 == row) {
                for (int i = 0; i < f1; i++) {
                  list.add(list2.get(i));
                }
              }
            }
          }
        } else if (PtgType.isMemToken(ptgId)) {
          ade.skip(2);
        } else if (PtgType.isRefError(ptgId) || PtgType.isRef3DError(ptgId) || PtgType.isAreaError(ptgId)
            || PtgType.isArea3DError(ptgId)) {
          // Any error reference ends the scan, and references collected so far are returned.
          return list;
        } else if (PtgType.isRelativeArea(ptgId)) {
          return list;
        } else if (PtgType.isOperator(ptgId)) {
        } else if (ptgId == 21) {
        } else if (PtgType.isExp(ptgId)) {
          int x = ade.readInt();
          int y = ade.readInt();

          // The shared formula stored at (x, y) is used, falling back to the array formula there.
          // Its parse, with the current shift, replaces everything collected so far.
          CVSheet sheet = wbook.getSheet(row);
          SharedFormula ce = (SharedFormula) sheet.getSharedFormulas().get(x, y);
          byte[] paf;
          if (ce == null) {
            ArrayFormula array = (ArrayFormula) sheet.getArrayFormulas().get(x, y);
            paf = array.getFormula();
          } else {
            paf = ce.getFormula();
          }
          return parse(wbook, paf, row, shiftRow, shiftCol);
        }
      }
    } catch (Exception ffe) {
      return list;
    }
    return list;
  }
}
