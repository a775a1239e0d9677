package com.wm.soap.coder;

/**
 * The state of one element while an encoded message is decoded; the first state of a decoding
 * is its root, whose first element's children become the pipeline's entries.
 */
public class ProcessingState
{
    /**
     * False until setRoot changes it.
     */
    boolean root;

    public void setRoot(boolean root)
    {
        this.root = root;
    }

    public boolean isRoot()
    {
        return root;
    }
}
