package com.tf.calc.doc.formula;

import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.DocFormula;
import com.tf.calc.doc.NameRecord;
import com.tf.calc.doc.Workbook;
import com.tf.calc.doc.func.FunctionTable;
import com.tf.cvcalc.base.format.NumberWriter;
import com.tf.cvcalc.base.format.NumericFormatter;
import com.tf.cvcalc.base.format.SeparatorSet;
import com.tf.cvcalc.base.formula.FormulaCallbacks;
import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.base.formula.OperatorTable;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.ExternalBook;
import com.tf.cvcalc.doc.BookPath;
import com.tf.cvcalc.doc.Ref3DInfo;
import com.tf.cvcalc.doc.SheetInfo;
import com.tf.cvcalc.doc.SharedFormula;
import com.tf.cvcalc.doc.ExternSheet;
import com.tf.cvcalc.doc.formula.PtgBuffer;
import com.tf.cvcalc.doc.formula.PtgTypes;
import com.tf.cvcalc.doc.util.PathUtil;

public class FormulaDecompiler implements FormulaCallbacks, FormulaConstants {
    /**
     * The Workbook that is being used.
     */
    private Workbook workbook;

    /**
     * The PtgBuffer with which to read the formula bytes.
     */
    private PtgBuffer tokenReader;

    /**
     * The stack used to push TextBuffers collected as the formula is
     * decompiled.
     */
    private TextBufferStack operandStack;

    /**
     * Place to reference for Area information.
     */
    private SheetInfo areaRef;

    /**
     * Place to reference for external reference information.
     */
    private Ref3DInfo externalRef;

    /**
     * Reference for Sheet.
     */
    private ExternSheet sheetRef;

    /**
     * Reference for external book.
     */
    private ExternalBook externalBook;

    /**
     * Default separators.
     */
    private static SeparatorSet separators = new SeparatorSet();

    /**
     * Default path separator.
     */
    private String pathSeparator;

    /**
     * External Name object reference.
     */
    BookPath externalName;

    /**
     * Place to remember the formula bytes that we are decompiling (for
     * special circumstances.)
     */
    private byte[] formulaBytes;

    /**
     * These are literals for booleans.
     */
    public static final char[][] BOOLEAN_LITERALS = {
        { 'F', 'A', 'L', 'S', 'E' },
        { 'T', 'R', 'U', 'E' },
    };

    /**
     * The number to subtract from the ptg number to get an index into
     *    OPERATOR_CHARS
     */
    public static final int TOKEN_OFFSET      =  3;
    /**
     * These correspond to ptgs like PTG_PLUS, PTG_MINUS, etc. (versions with
     *    values).
     */
    public static final char[][] OPERATOR_CHARS  = {
        { '+' },
        { '-' },
        { '*' },
        { '/' },
        { '^' },
        { '&' },
        { '<' },
        { '<', '=' },
        { '=' },
        { '>', '=' },
        { '>' },
        { '<', '>' },
        { ' ' },
        { FormulaDecompiler.separators.unionOperator() },
        { ':' },
        { '+' },
        { '-' },
        { '%' },
        { '(' },
    };

    /**
     * Constructs a new FormulaDecompiler for the specified Workbook.
     * 
     * Notably, the newly created FormulaDecompiler will not be bound to any
     * particular formula until its <code>decompile</code> method is called.
     * 
     * As such, the FormulaDecompiler can be reused for many different
     * operations.
     * 
     */
    public FormulaDecompiler(Workbook workbook) {
        this.workbook = workbook;
        this.areaRef = new SheetInfo();
        this.externalRef = new Ref3DInfo();
        this.tokenReader = new PtgBuffer(workbook, 0);
        this.operandStack = new TextBufferStack(this);
    }

    public final void setWorkbook(Workbook workbook) {
    	this.workbook = workbook;
    }
    
    private void setFormulaBytes(byte[] bytes) {
        this.formulaBytes = bytes;
        tokenReader.setData(bytes);
        operandStack.clear();
    }

    /**
     * Decompiles the formula in the specified Cell into a String.
     */
    public final String decompileCell(DocFormula formula) {
        return decompile(formula.getFormulaTokens(), false, formula.getSheetIndex(), formula.getRow(), formula.getCol());
    }

    /**
     * Decompiles the specified formula bytes into a String suitable
     * for display in a formula edit line or in the formula bar of
     * Excel.
     * 
     * Returns <code>null</code> if the formula cannot be decompiled.
     */
    public final String decompile(byte[] rpnBytes) {
        this.formulaBytes = rpnBytes;
        return decompile(rpnBytes, false, -1 ,0, 0);
    }

    /**
     * Decompiles the specified formula bytes into a String suitable
     * for display in a formula edit line or in the formula bar of
     * Excel.
     * 
     * This method knows the sheet number.
     * Returns <code>null</code> if the formula cannot be decompiled.
     */
    public final String decompileAt(byte[] rpnBytes, int sheetIdx) {
        this.formulaBytes = rpnBytes;
        return decompile(rpnBytes, false, sheetIdx, 0, 0);
    }

    /**
     * Decompiles the formula bytes relative to the given sheet index and
     * base cell position. Returns <code>null</code> on failure.
     */
    public final String decompile(byte[] rpnBytes, boolean forCopy, int sheetIdx, int row, int col) {
        try {
            setFormulaBytes(rpnBytes);
            
            // Init: the token length is followed by the tokens.
            int rpnEnd = tokenReader.readUShort() + 2;
            int arrayDataPosition = rpnEnd;

            // Create root TextBuffer of the operandStack holding the equal sign.
            operandStack.push(new TextBuffer(this, '='));

            // Whitespace counts read from space attributes.
            byte idSpaceToRemove  = 0;
            byte idSpaceToAppend  = 0;
            byte valSpaceToAppend = 0;
            byte ptg = 0;

            // Begin tokenizing the bytes.
            while (tokenReader.getPosition() < rpnEnd) {
                // Spaces belong to the token right after their space attributes.
                if (ptg != 25) {
                    valSpaceToAppend = 0;
                    idSpaceToAppend  = 0;
                }
                // Extract the ptg.
                ptg = tokenReader.readByte();

                // Cases based on token kinds.
                if (PtgTypes.isUnaryOperator(ptg)) {
                    // This is a unary operator.
                    char[] operator = getOperatorChars(ptg);

                    // Pop the operand off of the stack.
                    TextBuffer operand = operandStack.pop();

                    // Percent is appended after its operand.
                    if (ptg == 20) { 
                        int end = operand.getChunkCount(); 
                        operand.expand(0, 2);
                        operand.setChunk(end, spaces(valSpaceToAppend));
                        operand.setChunk(end + 1, operator);
                    }
                    else {
                        operand.expand(2, 0);
                        operand.setChunk(0, spaces(valSpaceToAppend));
                        operand.setChunk(1, operator);
                    }
                    // and push it back
                    operandStack.push(operand);      
                }
                else if (PtgTypes.isBinaryOperator(ptg)) { 
                    char[] operator = getOperatorChars(ptg);
            
                    // Pop operand2, then operand1
                    TextBuffer operand2 = operandStack.pop();
                    TextBuffer operand1 = operandStack.pop();
                                    
                    int end = operand1.getChunkCount();
                    operand1.expand(0, operand2.getChunkCount() + 2);
                    operand1.insertChunks(operand2, end + 2);
                    operand1.setChunk(end, spaces(valSpaceToAppend));
                    operand1.setChunk(end + 1, operator);
                    
                    // push results onto the stack.
                    operandStack.push(operand1);
                }
                else if (PtgTypes.isConstant(ptg)) {                    
            
                    /*
                     * Operands: missing argument, constant, etc. 
                     */
                                    
                    if (ptg == 22) { // Missing argument.
                        TextBuffer missingArg = new TextBuffer(this);
                        missingArg.allocate(2);
                        char[] chars = {};
                        missingArg.setChunk(0, spaces(valSpaceToAppend));
                        missingArg.setChunk(1, chars);
                        operandStack.push(missingArg);
                    }
                    else if (ptg == 23) { // String constant.
                        // This is the length of the string in characters and it
                        // is followed by us reading in the string bytes.
                        int   stringLength = tokenReader.readUByte();
                        String strValue = tokenReader.readString(stringLength, "UnicodeLittleUnmarked"); 
            
                        TextBuffer stringBuffer = new TextBuffer(this);
                        stringBuffer.allocate(2);
                        stringBuffer.setChunk(0, spaces(valSpaceToAppend));
                        stringBuffer.setChunk(1, quoteString(strValue));
                        operandStack.push(stringBuffer);
                    }
                    else if (ptg == 28) { // This is an error code.
                        byte errorCode = tokenReader.readByte();
                        operandStack.push(withSpaces(new TextBuffer(this, OperatorTable.getErrorChars(errorCode)), valSpaceToAppend));
                    }
                    else if (ptg == 29) { // This is a boolean operand.
                        char[] chars = getBooleanChars(tokenReader.readBoolean());
                        operandStack.push(withSpaces(new TextBuffer(this, chars), valSpaceToAppend));
                    }
                    else if (ptg == 30) { // Integer constant.
                        int intValue = tokenReader.readUShort();
                        char[] chars = Integer.toString(intValue).toCharArray();
                                    
                        // Add whitespace appending.
                        TextBuffer intBuffer = new TextBuffer(this);            
                        intBuffer.allocate(2);
                        intBuffer.setChunk(0, spaces(valSpaceToAppend));
                        intBuffer.setChunk(1, chars);
                        operandStack.push(intBuffer);
                    }
                    else if (ptg == 31) {         // This is a number.
                        double num = tokenReader.readDouble();
            
                        // Format the string and get into the StringBuffer
                        // as a character array.
                        NumericFormatter formatter = new NumericFormatter(num, false);
                        char[] numChars;
            
                        if (num < 1.0E21 && num > -1.0E21 &&
                            (num > 1/1E10 || num < -1/1E10)) {
                            numChars = formatter.toChars();
                        }
                        else {        
                            StringBuffer sb = new StringBuffer();
                            if (num < 0.0) {
                                sb.append('-');
                            }
            
                            // Format the thing.
                            NumberWriter string = new NumberWriter(sb, 0);
                            formatter.writeTo(string);
                            numChars = string.toChars();
                        }
                        operandStack.push(withSpaces(new TextBuffer(this, numChars), valSpaceToAppend));
                    }                        
                    
                    // Reset whitespace variables.
                    valSpaceToAppend = 0;
                }
                else if (ptg == 25) {       /* PTG_ATTR */
                    byte attributes = tokenReader.readByte();
                    
                    if (attributes == 4) {
                        // Skip past logistics of CHOOSE functions.
                        int num = (tokenReader.readUShort() + 1) * 2;
                        tokenReader.skip(num);
                    }
                    else if (attributes == 16) {     
                        tokenReader.skip(2);   // Skip unused bytes.
                        
                        // Function index for SUM is 4.
                        char[] sum = FunctionTable.getName(4).toCharArray();
                        char[] openParen  = { '(' };
                        char[] closeParen = { ')' };
            
                        // Wrap the top operand in the SUM function.
                        TextBuffer sumOperand = operandStack.pop();
                        sumOperand.expand(2, 1);
                        sumOperand.setChunk(0, sum);
                        sumOperand.setChunk(1, openParen);
                        sumOperand.setChunk(sumOperand.getChunkCount() - 1, closeParen);
                        operandStack.push(sumOperand);
                    }
                    else if (attributes == 64) {   /* PTG_ATTR_SPACE */
                        byte nAttributes = tokenReader.readByte();
                        byte typeOfSpace = tokenReader.readByte();
            
                        if (nAttributes == 0) {
                            valSpaceToAppend = typeOfSpace;
                        }
                        else if (nAttributes == 2) {
                            idSpaceToRemove  = typeOfSpace;
                        }
                        else if (nAttributes == 4) {
                            idSpaceToAppend  = typeOfSpace;
                        }
                        // Other space types are ignored.
                    }
                    else {
                        tokenReader.skip(2);                    
                    }
                }
                else if (PtgTypes.isMemToken(ptg)) {
                    // Skip the token's two data bytes.
                    tokenReader.skip(2);        
                }
                else {                                        /* Operand */
                    /*
                     * These case statements are more related to operands that
                     * have different forms depending on whether it is used as
                     * a value, reference, or array.
                     */
                    if (PtgTypes.isRef(ptg)) {    /* Normal Operand */
                        // Extract the reference information.
                        tokenReader.readRef(areaRef);
            
                        char[] refChars = areaRef.toChars(forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refChars);
            
                        // Append whitespace if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }
                        
                        // Push onto the operand stack.
                        operandStack.push(referenceBuffer);
                    }
                    else if (PtgTypes.isRefN(ptg)) {
                        int rowDirection = row,    columnDirection = col;

                        // Read the row and column as little-endian ints.
                        byte firstRowHigh;
                        int firstRow = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((firstRowHigh = tokenReader.readByte()) & 0xff) << 24;
                        byte firstColHigh;
                        int firstcol = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((firstColHigh = tokenReader.readByte()) & 0xff) << 24;
            
                        // Step back so the reference is read again below.
                        tokenReader.skip(-8);
            
                        // A high byte of 0x80 flags an offset; it is masked and
                        // taken from the base position.
                        if (firstRowHigh == -128) {
                            firstRow &= 0x7fffffff;
                            rowDirection -= firstRow;
                        }
                        if (firstColHigh == -128) {
                            firstcol &= 0x7fffffff;
                            columnDirection -= firstcol; 
                        }
                        int baseRow = rowDirection + (short) firstRow;
                        int baseCol = columnDirection + (byte) firstcol;
                        
                        areaRef.setFirstRow(firstRow);
                        areaRef.setFirstCol(firstcol);
                        areaRef.setLastRow(firstRow);
                        areaRef.setLastCol(firstcol);
                        
                        tokenReader.readRelativeRef(areaRef, baseRow, baseCol);
            
                        char[] refString = areaRef.toChars(forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refString);
            
                        // Append whitespace if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }     
            
                        // Push onto operand stack.
                        operandStack.push(referenceBuffer);
                    }
                    else if (PtgTypes.isArea(ptg)) {
                        // Extract the reference information.
                        tokenReader.readArea(areaRef);
            
                        char[] refChars = areaRef.toChars(forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refChars);
            
                        // Append whitespace if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }
                        
                        // Push onto the operand stack.
                        operandStack.push(referenceBuffer);           
                    }
                    else if (PtgTypes.isAreaN(ptg)) {
                        // Read the rows and columns as little-endian ints.
                        byte firstRowHigh;
                        int firstRow = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((firstRowHigh = tokenReader.readByte()) & 0xff) << 24;
                        byte lastRowHigh;
                        int lastRow = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((lastRowHigh = tokenReader.readByte()) & 0xff) << 24;
                        byte firstColHigh;
                        int firstcol = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((firstColHigh = tokenReader.readByte()) & 0xff) << 24;
                        byte lastColHigh;
                        int lastcol = tokenReader.readByte() & 0xff | (tokenReader.readByte() & 0xff) << 8
                                | (tokenReader.readByte() & 0xff) << 16
                                | ((lastColHigh = tokenReader.readByte()) & 0xff) << 24;
                        
                        // Step back so the area is read again below.
                        tokenReader.skip(-16);
                        
                        if (firstRowHigh == -128) {
                            firstRow &= 0x7fffffff;
                        }
                        if (lastRowHigh == -128) {
                            lastRow &= 0x7fffffff;
                        }
                        if (firstColHigh == -128) {
                            firstcol &= 0x7fffffff;
                        }
                        if (lastColHigh == -128) {
                            lastcol &= 0x7fffffff;
                        }
            
                        areaRef.setFirstRow(firstRow);
                        areaRef.setFirstCol(firstcol);
                        areaRef.setLastRow(lastRow);
                        areaRef.setLastCol(lastcol);
                        
                        tokenReader.readAreaN(areaRef, row, col);
                        
                        char[] refString = areaRef.toChars(forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refString);
            
                        // Append whitespace if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }
            
                        // push onto the operand stack.
                        operandStack.push(referenceBuffer);                
                    }
                    else if (PtgTypes.isFunction(ptg) || PtgTypes.isFunctionVar(ptg)) {// FUNCTION or FUNCTION_VAR
                        int functionIndex;
                        int numRefs;
                        
                        // If FUNCTION.
                        if (PtgTypes.isFunction(ptg)) {
                            // Get the function's index, and use to determine its number of 
                            // required arguments.
                            functionIndex = tokenReader.readUShort();
            
                            try {
                                numRefs = FunctionTable.getFunction(functionIndex).getMinArgs();
                            }
                            catch (Exception e) {                
                                numRefs = FunctionTable.getDefaultArgCount(functionIndex);
                            }
                            
                            // If the function is not valid, then return null.
                            if (numRefs == -1) {
                                return null;
                            }
                        }
                        // Else if FUNCTION_VAR.
                        else {
                            // Extract the number of ptg operands and the function index.
                            numRefs = PtgBuffer.toArgCount(tokenReader.readByte());
                            functionIndex = PtgBuffer.toFunctionIndex(tokenReader.readUShort());
                            
                            // A function index of 255 takes its name from the
                            // operand stack, which is not an argument.
                            if (functionIndex == 255) {
                                numRefs--;
                            }
                        }
                        
                        if (numRefs == 0) {
                            TextBuffer function = new TextBuffer(this);
                            function.allocate(4);
                            
                            if (functionIndex == 255) {
                                // User-defined function: the name is on the operand stack.
                                function.setChunk(0, operandStack.pop().getChunk(0));
                            }
                            else {
                                if (FunctionTable.getName(functionIndex) == null) {
                                    return null;
                                }
                                String fname = FunctionTable.getName(functionIndex);
                                if(functionIndex == 13){
                                    fname = FunctionTable.getAlternateName();
                                }
                                function.setChunk(0, fname.toCharArray());                                                        
                            }
            
                            function.setChar(1, '(');
                            function.setChunk(2, spaces(idSpaceToAppend));
                            function.setChar(3, ')');
                            
                            operandStack.push(withSpaces(function, valSpaceToAppend));
                            
                            continue;
                        }
            
                        // Pop off actual number of refs from the operand stack.
                        int lastArgumentIndex = numRefs - 1;
                        TextBuffer function = operandStack.pop();
                        int stackCounter = operandStack.size() - 1;
                        int numLoads = 2 + lastArgumentIndex         /* each argument corresponds to a comma */ 
                                                                 + operandStack.sumChunkCounts(stackCounter - lastArgumentIndex + 1, 
                                                                                       stackCounter);
            
                        int arrayStartLength = function.getChunkCount();
            
                        function.expand(numLoads, 2);
                        int insertIndex = function.getChunkCount() - arrayStartLength - 2;
            
                        for (int argNum = 0; argNum < lastArgumentIndex;  argNum++) {
                            insertIndex--;
                            function.setChar(insertIndex, separators.argumentSeparator());
                            TextBuffer operand = operandStack.pop();
                            insertIndex -= operand.getChunkCount();
                            function.insertChunks(operand, insertIndex);
                        }
            
                        // Pad in the whitespace.
                        function.setChunk(function.getChunkCount() - 2, spaces(idSpaceToAppend));
                        function.setChar(function.getChunkCount() - 1, ')');            
            
                        if (functionIndex == 255) {
                            // User-defined function: the name is on the operand stack.
                            function.setChunk(0, operandStack.pop().getChunk(0));
                        }
                        else {
                            if (FunctionTable.getName(functionIndex) == null) {
                                return null;
                            }
                            String fname2 = FunctionTable.getName(functionIndex);
                            if(functionIndex == 13){
                                fname2 = FunctionTable.getAlternateName();
                            }
                            function.setChunk(0, fname2.toCharArray());                                   
                        }
            
                        function.setChar(1, '(');
                        
                        operandStack.push(withSpaces(function, valSpaceToAppend));
                    }
                    else if (ptg == 21) { // Parentheses.
                        TextBuffer operand = operandStack.pop();
                        
                        operand.expand(2, 2);
                        operand.setChunk(0, spaces(idSpaceToRemove));
                        // Put the left parenthesis in place.
                        operand.setChar(1, '('); 
                        // Append the whitespace characters that were skipped earlier.
                        operand.setChunk(operand.getChunkCount() - 2, spaces(idSpaceToAppend));
            
                        // Put the right parenthesis in place.
                        operand.setChar(operand.getChunkCount() - 1, ')'); 
                        operandStack.push(operand);
                        
                        // Reset space changing variables.
                        idSpaceToRemove  = 0;
                        idSpaceToAppend  = 0;                        
                    }
                    else if (PtgTypes.isRef3d(ptg)) {
                        StringBuffer     temp         = new StringBuffer();
                        pathSeparator   = PathUtil.getSeparator();
                        int              startPosition  = tokenReader.getPosition();        
                        tokenReader.readRef3d(externalRef);
                        int              endPosition  = tokenReader.getPosition();
                        TextBuffer       value        = null;
            
                        try {
                            // Extract the reference information.
                            tokenReader.setPosition(startPosition);
                            int sheetIndex = tokenReader.readUShort();
                            sheetRef  = (ExternSheet) workbook.getExternSheets().get(sheetIndex);
                            int externalBookIndex = sheetRef.getBookIndex();
                
                            externalBook = (ExternalBook) workbook.getExternalBooks().get(externalBookIndex);
                            externalName = externalBook.getPath();
                            if (externalName == null) {
                                throw new Exception();
                            }
                            if (externalBook.isInternal() == false) {
                                String pathString = AppContext.getInstance().getActiveDocument().getProperties().getProperty("String Path", null);
                                temp.append('\'');
                                if (1 == externalName.getPathEncoding()) {
                                    if (1 == externalName.getPathType()) {
                                        char[] nameArray = externalName.getPath().toCharArray();
                                        if(nameArray[0] == '@'){
                                            temp.append(pathSeparator);
                                            temp.append(pathSeparator);
                                        } else {
                                            temp.append(nameArray[0]);
                                            temp.append(":");
                                            temp.append(pathSeparator);
                                        }
                                        for(int i = 1; i<nameArray.length; i++) {
                                            if ( nameArray[i] == '\u0003') {
                                                temp.append(pathSeparator);
                                            }
                                            else {
                                                temp.append(nameArray[i]);
                                            }
                                        }
                                    }
                                    else if (2 == externalName.getPathType()) {
                                        appendExternalName( temp , 0);
                                    }
                                    else {
                                        // the root in the text's own separator (\ rather than /)
                                        pathString = PathUtil.getRootPath(pathString).replace(java.io.File.separatorChar, pathSeparator.charAt(0));
                                        temp.append(pathString);
                                        appendExternalName( temp , 0);
                                    }
                                }
                                else {
                                    appendExternalName( temp , 0);
                                }
                                int fileNameEndIndex = temp.lastIndexOf(".xls");
                                int fileNameStartIndex  =  temp.lastIndexOf(pathSeparator,fileNameEndIndex);
                                if(1 != externalName.getPathEncoding()){
                                    fileNameStartIndex++;
                                }
                                temp.insert(fileNameStartIndex+1, '[');
                                temp.append(']');
                                value = new TextBuffer(this, temp.toString().toCharArray());
                                // Append whitespace correction if necessary.
                                if (valSpaceToAppend != 0) {
                                    value.expand(1, 0);
                                    value.setChunk(0, spaces(valSpaceToAppend));
                                }
                                externalRef.setExternal(true, sheetIndex);
                                tokenReader.setPosition(startPosition);
                                tokenReader.readRef3d(externalRef);
                            }
                        }
                        catch (Exception excep) {
                            tokenReader.setPosition(endPosition);
                            externalRef.setExternal(false,-1);
                        }         
                        
                        char[] refChars = externalRef.toChars(workbook, forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refChars);
            
                        // Append whitespace correction if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }
            
                        if (value != null) {
                            // the reference's text follows the book's; the spaces stay in front of the book
                            value.appendChunk(referenceBuffer, value.getChunkCount() - 1, referenceBuffer.getChunkCount() - 1);
                            operandStack.push(value);
                        }
                        else {
                            operandStack.push(referenceBuffer);
                        }                
                    }
                    else if (PtgTypes.isArea3d(ptg)) {
                        StringBuffer temp         = new StringBuffer();
                        pathSeparator             = PathUtil.getSeparator();
                        int          startPosition      = tokenReader.getPosition();        
                        tokenReader.readArea3d(externalRef);
                        int          endPosition      = tokenReader.getPosition();
                        TextBuffer   value        = null;
            
                        try {
                            // Extract the reference information.
                            tokenReader.setPosition(startPosition);
                            int sheetIndex = tokenReader.readUShort();
            
                            sheetRef  = (ExternSheet) workbook.getExternSheets().get(sheetIndex);
                            int externalBookIndex = sheetRef.getBookIndex();
                
                            externalBook = (ExternalBook) workbook.getExternalBooks().get(externalBookIndex);
                            externalName = externalBook.getPath();
                            if (externalName == null) {
                                throw new Exception();
                            }
                            if (externalBook.isInternal() == false) {
                                String pathString = AppContext.getInstance().getActiveDocument().getProperties().getProperty("String Path", null);
                                if ( 1 == externalName.getPathEncoding() ) {
                                    temp.append('\'');
                                    if ( 1 == externalName.getPathType() ) {    
                                        char[] nameArray = externalName.getPath().toCharArray();
                                        if(nameArray[0] == '@'){
                                            temp.append(pathSeparator);
                                            temp.append(pathSeparator);
                                        } else {
                                            temp.append(nameArray[0]);
                                            temp.append(":");
                                            temp.append(pathSeparator);
                                        }
                                        for(int p = 1; p<nameArray.length; p++) {
                                            if ( nameArray[p] == '\u0003') {
                                                temp.append(pathSeparator);
                                            }
                                            else {
                                                temp.append(nameArray[p]);
                                            }
                                        }
                                    }
                                    else if ( 2 == externalName.getPathType() ){
                                        appendExternalName( temp , 0);
                                    }
                                    else {
                                        // the root in the text's own separator (\ rather than /)
                                        pathString = PathUtil.getRootPath(pathString).replace(java.io.File.separatorChar, pathSeparator.charAt(0));
                                        temp.append(pathString);
                                        appendExternalName( temp , 0);
                                    }
                                }
                                else{
                                    appendExternalName( temp , 0);
                                }
                                int fileNameEndIndex = temp.lastIndexOf(".xls");
                                int fileNameStartIndex  =  temp.lastIndexOf(pathSeparator,fileNameEndIndex);
                                if(1 != externalName.getPathEncoding()) {
                                    fileNameStartIndex++;
                                }
                                temp.insert(fileNameStartIndex+1, '[');
                                temp.append(']');
                                value = new TextBuffer(this, temp.toString().toCharArray());
                                // Append whitespace correction if necessary.
                                if (valSpaceToAppend != 0) {
                                    value.expand(1, 0);
                                    value.setChunk(0, spaces(valSpaceToAppend));
                                }
                                externalRef.setExternal(true, sheetIndex);
                                tokenReader.setPosition(startPosition);
                                tokenReader.readArea3d(externalRef);
                            }
                        }
                        catch (Exception excep) {
                            tokenReader.setPosition(endPosition);
                            externalRef.setExternal(false,-1);
                        }
            
                        char[] refChars = externalRef.toChars(workbook, forCopy, row, col);
                        TextBuffer referenceBuffer = new TextBuffer(this, refChars);
            
                        // Append whitespace correction if necessary.
                        if (valSpaceToAppend != 0) {
                            referenceBuffer.expand(1, 0);
                            referenceBuffer.setChunk(0, spaces(valSpaceToAppend));
                        }
            
                        if (value != null) {
                            // the reference's text follows the book's; the spaces stay in front of the book
                            value.appendChunk(referenceBuffer, value.getChunkCount() - 1, referenceBuffer.getChunkCount() - 1);
                            operandStack.push(value);
                        }
                        else {
                            operandStack.push(referenceBuffer);
                        }                
                    }
                    else if (PtgTypes.isArray(ptg)) { // This is the beginning of an array.
                        // Extract the array bounds.
                        int arrayCols = tokenReader.readUByte() + 1;
                        int arrayRows = tokenReader.readUShort() + 1;
                        tokenReader.skip(4);
                        
                        int numArrayElements = arrayCols * arrayRows;
            
                        int startLen = (numArrayElements) * 2 + 1; 
                        TextBuffer arrayBuffer = new TextBuffer(this);
                        arrayBuffer.allocate(startLen);
            
                        // Cache the tokenReader location so it can be reset later.
                        int   savedPosition   = tokenReader.getPosition();
                        // Move the tokenReader cursor to the array's constant values.
                        tokenReader.setPosition(arrayDataPosition);
                        // Step past the unused bytes.
                        tokenReader.skip(3);
            
                        int arrayCounter = 0;
            
                        // Put the left brace in place.
                        arrayBuffer.setChar(arrayCounter++, '{'); 
            
                        // Start scanning for literals.
                        for (int currentRow = 0; currentRow < arrayRows; currentRow++) {
                            for (int currentColumn = 0; currentColumn < arrayCols - 1; currentColumn++) {
                                // Read the type token.
                                byte elementType = tokenReader.readByte();
                                
                                if (elementType == 1) {
                                    double num = tokenReader.readDouble();
                                    
                                    // Format the number and append.
                                    char[] str = new NumericFormatter(num, false).toChars();
                                    arrayBuffer.setChunk(arrayCounter++, str); 
                                }
                                else if (elementType == 2) {
                                    int strLen = tokenReader.readUByte();
                                    String str = tokenReader.readString(strLen, "UnicodeLittleUnmarked");
                                    arrayBuffer.setChunk(arrayCounter++, quoteString(str));
                                }
                                else if (elementType == 4) {
                                    byte val = tokenReader.readByte();
                                    tokenReader.skip(7);
                                    
                                    if(val == 0) {
                                        arrayBuffer.setChunk(arrayCounter++, getBooleanChars(false));
                                    }
                                    else {
                                        arrayBuffer.setChunk(arrayCounter++, getBooleanChars(true));
                                    }
                                }
                                else if (elementType == 16) {
                                    byte val = tokenReader.readByte();
                                    tokenReader.skip(7);
                                    
                                    arrayBuffer.setChunk(arrayCounter++, OperatorTable.getErrorChars(val));
                                }
                                else {
                                    // There is something wrong here.
                                    return null;
                                }
                                
                                arrayBuffer.setChar(arrayCounter++, separators.arrayColumnSeparator());
                            }
                            
                            // Get the final item in the row, since it
                            // does not have a column delimiter after it.
                            byte elementType = tokenReader.readByte();
                            if (elementType == 1) {
                                double num = tokenReader.readDouble();
            
                                // Format the number and append.
                                char[] str = new NumericFormatter(num, false).toChars();
                                arrayBuffer.setChunk(arrayCounter++, str); 
                            }
                            else if (elementType == 2) {
                                int strLen = tokenReader.readUByte();
                                String str = tokenReader.readString(strLen, "UnicodeLittleUnmarked");
                                arrayBuffer.setChunk(arrayCounter++, quoteString(str));
                            }
                            else if (elementType == 4) {
                                byte val = tokenReader.readByte();
                                tokenReader.skip(7);
                                if(val == 0) {
                                    arrayBuffer.setChunk(arrayCounter++, getBooleanChars(false));
                                }
                                else {
                                    arrayBuffer.setChunk(arrayCounter++, getBooleanChars(true));
                                }                                
                            }
                            else if (elementType == 16) {
                                byte val = tokenReader.readByte();
                                tokenReader.skip(7);
                                
                                arrayBuffer.setChunk(arrayCounter++, OperatorTable.getErrorChars(val));
                            }
                            else {
                                // There is something wrong here.
                                return null;
                            }
                            
                            // Rows are separated by semicolons.
                            arrayBuffer.setChar(arrayCounter++, ';');      
                        }        
                        
                        // Overwrite the last semicolon with the closing brace.
                        arrayCounter--;
                        arrayBuffer.setChar(arrayCounter, '}');
                        
                        operandStack.push(withSpaces(arrayBuffer, valSpaceToAppend));
                        
                        // Remember where the next array's values start.
                        arrayDataPosition = tokenReader.getPosition();
                        tokenReader.setPosition(savedPosition);
                    }
                    else if (PtgTypes.isName(ptg)) {
                        int nameIndex = tokenReader.readUShort();
                        
                        NameRecord name = workbook.getName(nameIndex - 1);
                        
                        String key = "_xlfn.";
                        String nameString = name.getName();
                        
                        if (nameString.startsWith(key)) {
                            nameString = nameString.substring(key.length());
                            operandStack.push(withSpaces(new TextBuffer(this, nameString.toCharArray()), valSpaceToAppend));
                        }
                        else {
                            operandStack.push(withSpaces(new TextBuffer(this, nameString.toCharArray()), valSpaceToAppend));
                        }
                    }
                    else if (PtgTypes.isNameX(ptg)) {
                        int externSheetIndex = tokenReader.readUShort();
                        int nameIndex = tokenReader.readUShort();
                        String pathStringExtFormName = AppContext.getInstance().getActiveDocument().getProperties().getProperty("String Path", null);
                        StringBuffer out = new StringBuffer();
                        
                        ExternSheet externSheet = (ExternSheet) workbook.getExternSheets().get(externSheetIndex);
                        ExternalBook eBook = (ExternalBook) workbook.getExternalBooks().get(externSheet.getBookIndex());
                    
                        // Case 1: Self External Reference.
                        if (eBook.isInternal() == true) {
                            NameRecord definedName = workbook.getExternalDefinedName(externSheetIndex, nameIndex);
                        
                            if (definedName.isGlobal()) {
                                pathStringExtFormName = PathUtil.getFileName(pathStringExtFormName);
                                out.append(pathStringExtFormName);
                            }
                            else {
                                SheetModel sheet = null;
                            
                                try {
                                    sheet = workbook.getSheet(definedName.getSheetIndex());
                                }
                                catch (ArrayIndexOutOfBoundsException e) {
                                    sheet = workbook.getActiveSheet();                                
                                }
                                // quoted where the sheet name needs it; its '!' is appended below
                                String sheetText = new Ref3DInfo().getSheetText(workbook, sheet.getSheetIndex(), sheet.getSheetIndex());
                                out.append(sheetText, 0, sheetText.length() - 1);
                            }
                            
                            out.append("!");
                            out.append(definedName.getName());
                            
                            operandStack.push(new TextBuffer(this, 
                                                             out.toString().toCharArray()));
                            continue;                           
                        }
                        // Case 2: General External reference.
                        else {
                            String f = workbook.getExternalName(externSheetIndex, nameIndex).getName();
                            
                            if (eBook.getPath() != null) {
                                BookPath externalName = eBook.getPath();
                                String pathSeparator = PathUtil.getSeparator();
            
                                if (1 == externalName.getPathEncoding()) {
                                    out.append('\'');        
                                    if (1 == externalName.getPathType()) {
                                    char[] nameArray = externalName.getPath().toCharArray();
                                    if(nameArray[0] == '@'){
                                        out.append(pathSeparator);
                                        out.append(pathSeparator);
                                    } else {
                                        out.append(nameArray[0]);
                                        out.append(":");
                                        out.append(pathSeparator);
                                    }
                        
                                    for(int p = 1; p<nameArray.length; p++) {
                                        if ( nameArray[p] == '\u0003') {
                                            out.append(pathSeparator);
                                        }
                                        else{
                                            out.append(nameArray[p]);
                                        }
                                    }    
                                    }
                                    else if (2 == externalName.getPathType()) {
                                        pathStringExtFormName = PathUtil.getParentPath(pathStringExtFormName);
                                        out.append(pathStringExtFormName);
                                        out.append(pathSeparator);
                                        out.append(externalName.getPath().replace('\u0003',
                                                                                pathSeparator.charAt(0)));
                                    }
                                    else {
                                        pathStringExtFormName = PathUtil.getRootPath(pathStringExtFormName);
                                        out.append(pathStringExtFormName);
                                        out.append(externalName.getPath().replace('\u0003',
                                                                                pathSeparator.charAt(0)));
                                    }    
                                    out.append('\'');
                                    out.append('!');
                                    out.append(f);
                                     
                                }
                                else {
                                    // a plain file name
                                    out.append('\'').append(externalName.getPath()).append("'!").append(f);
                                }
                                operandStack.push(new TextBuffer(this, out.toString().toCharArray()));
                                continue;
                            }    
                    
                            operandStack.push(new TextBuffer(this, f.toCharArray()));
                        }
                    }
                    else if (PtgTypes.isSkipToken(ptg)) {
                        tokenReader.readUShort();
                    }
                    else if (PtgTypes.isRefErr(ptg)) {
                        tokenReader.skip(8);
                        operandStack.push(new TextBuffer(this, FormulaConstants.ERROR_CHARS[5]));
                    }
                    else if (PtgTypes.isAreaErr(ptg)) {
                        tokenReader.skip(16);
                        operandStack.push(new TextBuffer(this, FormulaConstants.ERROR_CHARS[5]));
                    }
                    else if (PtgTypes.isRefErr3d(ptg)) {
                        Ref3DInfo extRef = new Ref3DInfo();
                        tokenReader.readRef3d(extRef);
            
                        String errorBuffer = extRef.getSheetText(workbook, extRef.getFirstSheet(), extRef.getLastSheet());
            
                        char[] name = new char[errorBuffer.length() + 5];
                        errorBuffer.getChars(0, errorBuffer.length(), name, 0);
                        System.arraycopy(FormulaConstants.ERROR_CHARS[5], 0, name, errorBuffer.length(), 5);
            
                        operandStack.push(new TextBuffer(this, name));
                    }
                    else if (PtgTypes.isAreaErr3d(ptg)) {
                        Ref3DInfo extRef = new Ref3DInfo();
                        tokenReader.readArea3d(extRef);
            
                        StringBuffer errorBuffer = new StringBuffer(20);
                        extRef.appendSheetText(workbook, errorBuffer, extRef.getFirstSheet(), extRef.getLastSheet(), extRef.getFlags());
                        errorBuffer.append(FormulaConstants.ERROR_CHARS[5]);
            
                        char[] name = new char[errorBuffer.length()];
                        errorBuffer.getChars(0, name.length, name, 0);
            
                        operandStack.push(new TextBuffer(this, name));
                    }
                    else if (PtgTypes.isExp(ptg)) { // It's a shared formula.
                        int sharedRow = tokenReader.readInt();
                        int sharedCol = tokenReader.readInt();
                        
                        SheetModel sheet = workbook.getSheet(sheetIdx);
                        
                        SharedFormula present = sheet.getSharedFormulas().get(sharedRow, sharedCol);
                        
                        if (present == null) {
                            present = sheet.getArrayFormulas().get(sharedRow, sharedCol);
                        }
                        
                        setFormulaBytes(present.getBytes());
                        
                        return decompile(present.getBytes(), forCopy, sheetIdx, row, col);
                    }
                }
            }

            // Values of the last array cut short were skipped over as zeros.
            if (arrayDataPosition > rpnBytes.length) {
                return null;
            }

            return operandStack.toText();
        }
        catch (Exception e) {
            return null;
        }
    }

    private final StringBuffer appendExternalName(StringBuffer out , int index) {
        out.append(externalName.getPath().replace('\u0003',
                pathSeparator.charAt(0)));
        return out;
    }

    /**
     * Enters escapes for double quotes.
     */
    private final char[] quoteString(String str) {
        int j = 0;

        char[] oldChars = str.toCharArray();
        char[] newChars = new char[str.length() * 2];

        for (int i = 0; i < oldChars.length; i++) {
            newChars[j++] = oldChars[i];
            if (oldChars[i]== '\"') {
                newChars[j++] = oldChars[i];
            }
        }

        char[] quotedChars =  new char[j + 2];
        System.arraycopy(newChars, 0, quotedChars, 1, j);
        quotedChars[0] = '\"';
        quotedChars[quotedChars.length - 1] = '\"';
        return quotedChars;
    }

    /**
     * Returns an array of chars representing empty spaces.
     */
    private final char[] spaces(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ' ';
        }
        return chars;
    }

    /**
     * Puts the given number of spaces in front of the buffer's text.
     */
    private final TextBuffer withSpaces(TextBuffer buffer, int count) {
        if (count != 0) {
            buffer.expand(1, 0);
            buffer.setChunk(0, spaces(count));
        }
        return buffer;
    }

    /**
     * Returns the operator characters given the operator for them.
     */
    private char[] getOperatorChars(byte operator) {
        try {
            return OPERATOR_CHARS[operator-TOKEN_OFFSET];
        }
        catch (ArrayIndexOutOfBoundsException e) {
        return null;
        }
    }

    /**
     * Returns the boolean literal given 'boolean'.
     */
    private char[] getBooleanChars(boolean b) {
        if (b) {
            return BOOLEAN_LITERALS[1];
        }
        return BOOLEAN_LITERALS[0];
    }

    /**
     * Returns true if the double value falls in valid range of integers and
     * it is an integer, false otherwise.
     */
    private final boolean isSmallInteger(double num) {
        return num >= 0 && num < 65536 &&
               num == (double) (long) num;
    }
}
