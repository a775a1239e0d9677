package com.wm.control;

/**
 * A resource whose capacity (such as the size of a thread pool) a control strategy can step up and
 * down between its minimum and maximum.
 */
public interface IControlObject extends IControl {

    int getActive() throws ControlException;

    int getMax() throws ControlException;

    int getMin() throws ControlException;

    int getStepSize() throws ControlException;

    void setMax(int max) throws ControlException;

    void setMin(int min) throws ControlException;

    void setStepSize(int size) throws ControlException;

    int getPriority() throws ControlException;

    void setPriority(int priority) throws ControlException;

    /**
     * stepTo and the step methods move the capacity only between getMin and getMax.
     */
    void stepTo(int value) throws ControlException;

    void stepUp() throws ControlException;

    void stepUp(int units) throws ControlException;

    void stepDown() throws ControlException;

    void stepDown(int units) throws ControlException;
}
