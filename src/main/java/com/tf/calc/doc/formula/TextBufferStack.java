/*
 * Keeps formula text pieces as a stack of TextBuffers in push order and joins them into one
 * string. push and pop keep totalLength equal to the sum of each buffer's character count taken
 * when it was pushed, and toText sizes its output from that sum.
 */
package com.tf.calc.doc.formula;

/**
 * <p>
 * FormulaDecompiler decompiles parsed formula into Excel formula string. This
 * class holds the results from formula tokens while parsed.
 * 
 * @see FormulaDecompiler
 */
public class TextBufferStack
{
    // ----------------------------------------------------
    // private constants..
    // ----------------------------------------------------
    private static final int INITIAL_CAPACITY = 50;
    /**
     * Growth step used when a push fills the last slot.
     */
    private static final int GROW_SIZE =  50;
    
    // ----------------------------------------------------
    // member variables..
    // ----------------------------------------------------
    private TextBuffer[] buffers;
    private int count;
    private int totalLength;
    private final FormulaDecompiler context;
    
    /**
     * 생성자 
     * @param context
     */
    public TextBufferStack(FormulaDecompiler context)
    {
        this.context = context;
        clear();
    }
    
    public final void clear()
    {
        buffers = null;
        buffers = new TextBuffer[INITIAL_CAPACITY];
        count = 0;
        totalLength = 0;
    }
    
    public TextBuffer get(int index)
    {
        return buffers[index];
    }
    
    public final void push(TextBuffer buffer)
    {
        buffers[count++] = buffer;
        totalLength += buffer.getTotalChars();
        
        // The array grows right after the push that fills it, so the next push always has a free
        // slot. The fiftieth push raises the capacity to 100.
        if(buffers.length == count)
        {
        TextBuffer[] grown = new TextBuffer[buffers.length + GROW_SIZE];
        System.arraycopy(buffers, 0, grown, 0, buffers.length);
        buffers = grown;
        }
    }
    
    public final TextBuffer pop()
    {
        // An empty stack gives null instead of throwing.
        if(count == 0)
            return null;
        
        count--;
        TextBuffer tb = buffers[count];
        // Clears the slot so the stack no longer holds the popped buffer.
        buffers[count] = null;
        totalLength -= tb.getTotalChars();
        return tb;
    }
    
    public final int size()
    {
        return count;
    }

    public final int sumChunkCounts(int from, int to)
    {
        int i = 0;
        // Both ends are inclusive: sumChunkCounts(2, 4) adds the chunk counts of buffers 2, 3 and
        // 4.
        for(int pos = from; pos <= to; pos++)
        {
            i += buffers[pos].getChunkCount();
        }
        return i;
    }
    
    /** compose stack content as String */
    public final String toText()
    {
        // The array size comes from totalLength, so a buffer must not gain characters after it is
        // pushed. Buffers are joined bottom to top, chunk by chunk.
        char[] text = new char[totalLength];
        int pos = 0;
        for (int i = 0; i < count; i++)
        {
            int chunkCount = buffers[i].getChunkCount();
            for(int j = 0; j < chunkCount; j++)
            {
                char chunk[] = buffers[i].getChunk(j);
                System.arraycopy(chunk, 0, text, pos, chunk.length);
                pos += chunk.length;
            }
        }
        
        // Whitespace at both ends of the joined text is trimmed.
        return new String(text).trim();
    }
}
