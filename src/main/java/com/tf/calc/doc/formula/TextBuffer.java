/*
 * Holds a piece of formula text as an array of char chunks, plus a running count of their
 * characters that TextBufferStack adds up to size its output. Chunk slots are created by allocate
 * or expand and then filled through setChunk, which adds each chunk's length to the count.
 */
package com.tf.calc.doc.formula;

class TextBuffer {
    private char[][] chunks; // 이렇게 배열의 다차원화로 구현해야하는지.. 
    private int totalChars;
    private final FormulaDecompiler context;
    
    /**
     * 생성자 
     * @param nodeString 
     */
    public TextBuffer(FormulaDecompiler context, char nodeString[])
    {
        this.context = context;
        allocate(1);
        setChunk(0, nodeString);
    }
    
    /**
     * 생성자 
     * @param c 
     */ 
    public TextBuffer(FormulaDecompiler context, char c)
    {
        this.context = context;
        allocate(1);
        setChunk(0, new char[] {
            c
        });
    }
    
    /**
     * Leaves chunks null, so allocate must be called before any chunk is set or counted.
     */
    public TextBuffer(FormulaDecompiler context)
    {
        this.context = context;
    }
    
    /**
     * Copies the chunks of the given buffer into this buffer, starting at the given index.
     * @param other the buffer to copy from
     * @param index the first target chunk index
     */
    public void insertChunks(TextBuffer other, int index)
    {
        // The target must already have source.length empty slots starting at index, as left by
        // expand. Only the chunk references are copied, not their characters.
        char[][] source = other.getChunks();
        System.arraycopy(source, 0, chunks, index, source.length);
        totalChars += other.getTotalChars();
    }
    
    public void appendChunk(TextBuffer other, int index, int otherIndex)
    {
        char[] source = other.getChunk(otherIndex);
        char[] target = chunks[index];
        
        // The new chunk is the target's characters followed by the other buffer's chunk; "SUM"
        // followed by "(" gives "SUM(".
        char[] merged = new char[source.length + target.length];
        int pos=0;
        for(int i=0; i<target.length; i++)
        	merged[pos] = target[pos++];
    	for(int i=0; i<source.length; i++)
        	merged[pos++] = source[i];
        
        setChunk(index, merged);
    }
    
    public void setChunk(int index, char chunk[])
    {
        chunks[index] = chunk;
        totalChars += chunk.length;
    }
    
    public void setChar(int index, char c)
    {
        setChunk(index, new char[] {
            c
        });
    }
    
    public char[][] getChunks()
    {
        return chunks;
    }
    
    public char[] getChunk(int index)
    {
        return chunks[index];
    }
    
    public int getChunkCount()
    {
        return chunks.length;
    }
    
    public void allocate(int size)
    {
        // Replaces any existing chunks with size empty slots.
        chunks = new char[size][];
    }
    
    public void expand(int before, int after)
    {
        // Opens before empty slots ahead of the existing chunks and after slots behind them. Two
        // chunks with expand(1, 1) give four slots, with the old chunks at 1 and 2.
        char[][] expanded = new char[chunks.length + before + after][];
        System.arraycopy(chunks, 0, expanded, before, chunks.length);
        chunks = expanded;
    }
    
    public int getTotalChars()
    {
        return totalChars;
    }
}
