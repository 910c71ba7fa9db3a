/*
 * Holds formula token bytes in a growable array with a cursor, reading and writing little-endian
 * numbers, strings and reference operands at that position. Reads and writes share one position,
 * so a caller can read a token, step back with setPosition or skip, and overwrite it in place. A
 * coordinate is an int with bit 31 set for a relative part, and RefN and AreaN tokens keep their
 * relative parts as offsets from a base cell. 3D tokens go through the book's extern-sheet table,
 * which readSheetIndex reads and the write methods add to.
 */
package com.tf.cvcalc.doc.formula;

import java.nio.charset.Charset;
import java.util.Arrays;

import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;

/**
 * Reads, writes and rewrites in place the token bytes of a formula. All numbers are little-endian.
 * A cell coordinate is one int whose bit 31 marks a relative part; 3D tokens hold a 2-byte index
 * into the book's extern-sheet table before the cell data.
 */
public class PtgBuffer {
  /**
   * Bit 31 is the sign bit, so a coordinate with it set reads as negative, which setArea uses to
   * find the flag.
   */
  private static final int RELATIVE = 0x80000000;

  private Workbook book;
  private byte[] data;
  /**
   * position is the cursor for both reading and writing. size is the logical length, at most
   * data.length, and it grows only when a write or skip passes it.
   */
  private int position;
  private int size;

  public PtgBuffer(Workbook book) {
    this(book, 64);
  }

  public PtgBuffer(Workbook book, int capacity) {
    this.book = book;
    // A new buffer is empty: size and position start at 0 whatever the capacity.
    this.data = new byte[capacity];
  }

  /** Wraps the array without copying it, so writes change the caller's bytes. */
  public PtgBuffer(Workbook book, byte[] data) {
    this.book = book;
    setData(data);
  }

  public void setData(byte[] data) {
    this.data = data;
    this.position = 0;
    // The whole array counts as content, and the cursor returns to the start.
    this.size = data.length;
  }

  public void setDocument(Workbook book) {
    this.book = book;
  }

  public void reset() {
    // Keeps the array and its capacity, so later writes overwrite the old bytes.
    position = 0;
    size = 0;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  /** Moves by n bytes (n may be negative); moving past the end grows the buffer with zeros. */
  public void skip(int n) {
    // With size 10 and position 8, skip(5) moves to 13, grows the array if needed, zeroes bytes
    // 10..12 and makes size 13; a backward move changes only the position.
    position += n;
    if (position > size) {
      ensureCapacity(position);
      Arrays.fill(data, size, position, (byte) 0);
      size = position;
    }
  }

  public int size() {
    return size;
  }

  /** The backing array itself. */
  public byte[] getBytes() {
    return data;
  }

  public byte[] toByteArray() {
    // Copies only the first size bytes; getBytes may return a longer array that includes spare
    // capacity.
    byte[] bytes = new byte[size];
    System.arraycopy(data, 0, bytes, 0, size);
    return bytes;
  }

  private void ensureCapacity(int capacity) {
    if (capacity > data.length) {
      // The array grows to at least double plus 16, so a 64-byte buffer becomes 144 bytes unless
      // more is needed; repeated single-byte writes then seldom copy.
      byte[] bytes = new byte[Math.max(capacity, data.length * 2 + 16)];
      System.arraycopy(data, 0, bytes, 0, data.length);
      data = bytes;
    }
  }

  // ---- reading

  public byte readByte() {
    // Reads check neither size nor capacity; reading past the array end throws
    // ArrayIndexOutOfBoundsException.
    return data[position++];
  }

  public int readUByte() {
    return data[position++] & 0xFF;
  }

  public short readShort() {
    return (short) readUShort();
  }

  public int readUShort() {
    // Low byte first, so bytes 0x34 then 0x12 read as 0x1234.
    int value = (data[position] & 0xFF) | (data[position + 1] & 0xFF) << 8;
    position += 2;
    return value;
  }

  public int readInt() {
    int value = readUShort();
    // Reads two unsigned halves, low first; the high half shifted by 16 sets the sign of the
    // result.
    return value | readUShort() << 16;
  }

  public double readDouble() {
    // The low int is masked to 32 unsigned bits so its sign does not fill the high word when the
    // two are combined.
    long low = readInt() & 0xFFFFFFFFL;
    return Double.longBitsToDouble(low | (long) readInt() << 32);
  }

  public boolean readBoolean() {
    return readByte() != 0;
  }

  /** Reads nBytes bytes as text in the charset cs. */
  public String readString(int nBytes, String cs) {
    // The charset is looked up by name on each call; an unknown name makes Charset.forName throw.
    String value = new String(data, position, nBytes, Charset.forName(cs));
    position += nBytes;
    return value;
  }

  /** Reads nBytes bytes of UTF-16LE text. */
  public String readString(int nBytes) {
    return readString(nBytes, "UTF-16LE");
  }

  /** The byte count of a string token's text. */
  public int readStringLength() {
    // One unsigned byte, 0..255, matching the count that writeString puts before the text.
    return readUByte();
  }

  public static int toArgCount(byte b) {
    // Keeps the low 7 bits of the byte and drops bit 7.
    return b & 0x7F;
  }

  public static int toFunctionIndex(int index) {
    return index & 0x7FFF;
  }

  // ---- reading references

  public void readRef(SheetInfo ref) {
    // A single cell is a row int followed by a column int; both ends of the range are set to it.
    int row = readInt();
    int col = readInt();
    setArea(ref, row, row, col, col);
  }

  public void readArea(SheetInfo ref) {
    // An area stores both rows before both columns, not the first cell followed by the last cell.
    int row1 = readInt();
    int row2 = readInt();
    int col1 = readInt();
    int col2 = readInt();
    setArea(ref, row1, row2, col1, col2);
  }

  /** Sets the range to the coordinates as read, a set bit 31 marking a relative part. */
  private static void setArea(SheetInfo ref, int row1, int row2, int col1, int col2) {
    // Masking off bit 31 gives the coordinate, and the sign of the raw int gives the relative
    // flag.
    ref.setFirstRow(row1 & ~RELATIVE);
    ref.setLastRow(row2 & ~RELATIVE);
    ref.setFirstCol(col1 & ~RELATIVE);
    ref.setLastCol(col2 & ~RELATIVE);
    ref.setFirstRowRelative(row1 < 0);
    ref.setLastRowRelative(row2 < 0);
    ref.setFirstColumnRelative(col1 < 0);
    ref.setLastColumnRelative(col2 < 0);
  }

  /**
   * Reads the xti and sets the extern-sheet index and the first and last sheet it stands for.
   * Returns true if the entry points into another book.
   */
  public boolean readSheetIndex(Ref3DInfo ref) {
    int xti = readUShort();
    // The index selects an extern-sheet entry, whose book index then selects an external-book
    // entry; only that entry's isInternal answer decides whether the reference is external.
    ExternSheet entry = book.getExternSheets().get(xti);
    boolean external = !book.getExternalBooks().get(entry.getBookIndex()).isInternal();
    ref.setExternal(external, xti);
    ref.setFirstSheet(entry.getFirstSheet());
    ref.setLastSheet(entry.getLastSheet());
    return external;
  }

  /** Reads a 3D cell; true if it points into another book. */
  public boolean readRef3d(Ref3DInfo ref) {
    boolean external = readSheetIndex(ref);
    readRef(ref);
    return external;
  }

  /** Reads a 3D area; true if it points into another book. */
  public boolean readArea3d(Ref3DInfo ref) {
    boolean external = readSheetIndex(ref);
    readArea(ref);
    return external;
  }

  /** RefN: a relative part is a signed offset (16 bits for a row, 8 for a column) from the base cell. */
  public void readRefN(SheetInfo ref, int baseRow, int baseCol) {
    readRef(ref);
    // Until addBase adds the base cell, the relative parts hold offsets rather than cells.
    addBase(ref, baseRow, baseCol);
  }

  public void readAreaN(SheetInfo ref, int baseRow, int baseCol) {
    readArea(ref);
    addBase(ref, baseRow, baseCol);
  }

  private static void addBase(SheetInfo ref, int baseRow, int baseCol) {
    if (ref.isFirstRowRelative()) {
      // Casting to short sign-extends the low 16 bits, so a stored row of 0xFFFE is -2 and base
      // row 5 gives row 3; columns use a byte cast the same way.
      ref.setFirstRow(baseRow + (short) ref.getFirstRow());
    }
    if (ref.isLastRowRelative()) {
      ref.setLastRow(baseRow + (short) ref.getLastRow());
    }
    if (ref.isFirstColumnRelative()) {
      ref.setFirstCol(baseCol + (byte) ref.getFirstCol());
    }
    if (ref.isLastColumnRelative()) {
      ref.setLastCol(baseCol + (byte) ref.getLastCol());
    }
  }

  /** A relative part becomes adjRow/adjCol plus its stored value. */
  public void readRelativeRef(SheetInfo ref, int adjRow, int adjCol) {
    readRef(ref);
    // Unlike addBase, this adds the stored value without sign extension, and the last row and
    // column follow the first so the range stays one cell.
    if (ref.isFirstRowRelative()) {
      ref.setFirstRow(adjRow + ref.getFirstRow());
      ref.setLastRow(ref.getFirstRow());
    }
    if (ref.isFirstColumnRelative()) {
      ref.setFirstCol(adjCol + ref.getFirstCol());
      ref.setLastCol(ref.getFirstCol());
    }
  }

  // ---- writing

  public void writeByte(byte b) {
    ensureCapacity(position + 1);
    // size moves only forward, so overwriting earlier bytes leaves it unchanged.
    data[position++] = b;
    if (position > size) {
      size = position;
    }
  }

  public void writeShort(short value) {
    writeByte((byte) value);
    writeByte((byte) (value >> 8));
  }

  public void writeInt(int value) {
    writeShort((short) value);
    writeShort((short) (value >> 16));
  }

  public void writeDouble(double value) {
    long bits = Double.doubleToLongBits(value);
    writeInt((int) bits);
    writeInt((int) (bits >> 32));
  }

  public void writeBytes(byte[] bytes, int offset, int length) {
    ensureCapacity(position + length);
    System.arraycopy(bytes, offset, data, position, length);
    position += length;
    if (position > size) {
      size = position;
    }
  }

  /** Writes a u8 byte count, then the text's bytes in the charset cs. */
  public void writeString(String text, String cs) {
    // The count is cast to one byte and read back unsigned by readStringLength.
    byte[] bytes = text.getBytes(Charset.forName(cs));
    writeByte((byte) bytes.length);
    writeBytes(bytes, 0, bytes.length);
  }

  // ---- writing references

  /** Writes one coordinate; a relative one gets bit 31. */
  public void writeCoordinate(int value, boolean relative) {
    // Setting bit 31 leaves the low 31 bits as given, so readRef recovers both the value and the
    // flag.
    writeInt(relative ? value | RELATIVE : value);
  }

  public void writeRefOperand(int row, int col, boolean relRow, boolean relCol) {
    writeCoordinate(row, relRow);
    writeCoordinate(col, relCol);
  }

  public void writeAreaOperand(int row1, int row2, int col1, int col2, boolean relRow1, boolean relRow2, boolean relCol1, boolean relCol2) {
    writeCoordinate(row1, relRow1);
    writeCoordinate(row2, relRow2);
    writeCoordinate(col1, relCol1);
    writeCoordinate(col2, relCol2);
  }

  /**
   * Writes the extern-sheet index for the ref's first and last sheet, finding or adding the entry in
   * the book of the ref's current index (this book if it has none), and keeps the new index in the ref.
   */
  public void writeSheetIndex(Ref3DInfo ref) {
    // With no extern-sheet index yet, the entry is added for book index 0; otherwise the book of
    // the current entry is kept while the sheets may change.
    int bookIndex = 0;
    if (ref.getExternSheetIndex() >= 0) {
      bookIndex = book.getExternSheets().get(ref.getExternSheetIndex()).getBookIndex();
    }
    int xti = book.getExternSheets().add(new ExternSheet(bookIndex, ref.getFirstSheet(), ref.getLastSheet()));
    // The ref now carries the index actually written, for later reads or writes.
    ref.setExternSheetIndex(xti);
    writeShort((short) xti);
  }

  /** Writes xti, or when it is < 0 the index of this book's entry for sheets first..last. */
  private void writeXti(int firstSheet, int lastSheet, int xti) {
    if (xti < 0) {
      // A negative xti means none was given, so the index returned by adding an entry for book 0
      // and these sheets is written instead.
      xti = book.getExternSheets().add(new ExternSheet(0, firstSheet, lastSheet));
    }
    writeShort((short) xti);
  }

  /**
   * Writes a whole ref (single cell) or area token of class cls: 2D for a SheetInfo, 3D for a
   * Ref3DInfo (its extern-sheet index, or this book's entry for its sheets when it has none).
   */
  public void writeRef(byte cls, SheetInfo ref) {
    boolean single = ref.isSingleCell();
    // The token id is the single-cell or area id plus the class; 3D ids are followed by the
    // extern-sheet index before the operand.
    if (ref instanceof Ref3DInfo) {
      Ref3DInfo ref3d = (Ref3DInfo) ref;
      writeByte((byte) ((single ? 0x3A : 0x3B) + cls));
      writeXti(ref3d.getFirstSheet(), ref3d.getLastSheet(), ref3d.getExternSheetIndex());
    } else {
      writeByte((byte) ((single ? 0x24 : 0x25) + cls));
    }
    // A single cell writes one row and one column; otherwise the full area operand is written,
    // rows before columns.
    if (single) {
      writeRefOperand(ref.getFirstRow(), ref.getFirstCol(), ref.isFirstRowRelative(), ref.isFirstColumnRelative());
    } else {
      writeAreaOperand(ref.getFirstRow(), ref.getLastRow(), ref.getFirstCol(), ref.getLastCol(),
          ref.isFirstRowRelative(), ref.isLastRowRelative(), ref.isFirstColumnRelative(), ref.isLastColumnRelative());
    }
  }

  /**
   * Writes a 2D range as a RefN or AreaN token of class cls: a relative part as its signed offset
   * from the base cell, the row offset in the low 16 bits and the column offset in the low 8, with
   * bit 31 set; an absolute part as its value.
   */
  public void writeRefN(byte cls, SheetInfo ref, int baseRow, int baseCol) {
    SheetInfo offsets = (SheetInfo) ref.clone();
    // Relative parts become masked offsets: row 3 from base row 5 is -2 & 0xFFFF = 0xFFFE.
    // writeCoordinate tags that with bit 31, and readRefN turns it back into 3 with base 5. The
    // clone keeps the flags that decide which parts are offsets.
    offsets.set(offset(ref.getFirstRow(), ref.isFirstRowRelative(), baseRow, 0xFFFF),
        offset(ref.getFirstCol(), ref.isFirstColumnRelative(), baseCol, 0xFF),
        offset(ref.getLastRow(), ref.isLastRowRelative(), baseRow, 0xFFFF),
        offset(ref.getLastCol(), ref.isLastColumnRelative(), baseCol, 0xFF));
    // RefN and AreaN are Ref and Area plus 8.
    writeRef((byte) (cls + 8), offsets);
  }

  private static int offset(int value, boolean relative, int base, int mask) {
    return relative ? (value - base) & mask : value;
  }

  public void writeRef(byte ptg, int row, int col, boolean relRow, boolean relCol) {
    // The caller supplies the complete token id, unlike writeRef(byte, SheetInfo), which computes
    // its own.
    writeByte(ptg);
    writeRefOperand(row, col, relRow, relCol);
  }

  public void writeArea(byte ptg, int row1, int row2, int col1, int col2, boolean relRow1, boolean relRow2, boolean relCol1, boolean relCol2) {
    writeByte(ptg);
    writeAreaOperand(row1, row2, col1, col2, relRow1, relRow2, relCol1, relCol2);
  }

  public void writeRef3d(byte ptg, int firstSheet, int lastSheet, int row, int col, boolean relRow, boolean relCol, int xti) {
    writeByte(ptg);
    writeXti(firstSheet, lastSheet, xti);
    writeRefOperand(row, col, relRow, relCol);
  }

  public void writeArea3d(byte ptg, int firstSheet, int lastSheet, int row1, int row2, int col1, int col2, boolean relRow1, boolean relRow2, boolean relCol1, boolean relCol2, int xti) {
    writeByte(ptg);
    writeXti(firstSheet, lastSheet, xti);
    writeAreaOperand(row1, row2, col1, col2, relRow1, relRow2, relCol1, relCol2);
  }

  /** RefErr: the id and 8 zero bytes. */
  public void writeRefErr() {
    writeByte((byte) 0x2A);
    // The operand is zeroed, with the same 8-byte length as a Ref operand.
    writeInt(0);
    writeInt(0);
  }

  /** RefErr3d: the id, the extern-sheet index, and 8 zero bytes. */
  public void writeRefErr3d(int xti) {
    writeByte((byte) 0x3C);
    // Unlike writeXti, this writes a negative index as it is rather than replacing it with an
    // added entry.
    writeShort((short) xti);
    writeInt(0);
    writeInt(0);
  }
}
