package com.tf.calc.doc.formula;

/**
 * Stack for objects.
 */
public class ObjectStack {

  private static final int INITIAL_CAPACITY = 50;

  private static final int GROWTH_STEP = 50;

  private Object[] elements;

  private int size;

  /**
   * constructor,
   */
  public ObjectStack() {
    init();
  }

  /**
   * initialize
   */
  private void init() {
    elements = new Object[INITIAL_CAPACITY];
    size = 0;
  }

  /**
   * removes all elements by setting the size to 0
   */
  public final void clear() {
    // Only the count is dropped. Old slots keep their references until push overwrites them.
    size = 0;
  }

  /**
   * adds the given object to the current first position
   * 
   * @param elem
   *          object to insert
   */
  public final void push(Object elem) {
    if (size == elements.length) {
      // Capacity grows by a fixed 50 slots (50, 100, 150), and the whole array is copied each
      // time.
      Object[] newElements = new Object[elements.length + GROWTH_STEP];
      System.arraycopy(elements, 0, newElements, 0, elements.length);
      elements = newElements;
    }

    elements[size++] = elem;
  }

  /**
   * removes and returns an object from the current first position<br>
   * note that null is returned if the stack is empty
   * 
   * @return the previously first object<br>
   *         null if the stack is empty
   */
  public final Object pop() {
    // An empty stack returns null, so callers cannot tell it from a popped null element.
    if (size == 0) {
      return null;
    }
    size--;
    Object retVal = elements[size];
    // The slot is cleared so the stack no longer holds the popped object.
    elements[size] = null;
    return retVal;
  }

  /**
   * gets an object from the given index (from the bottom)<br>
   * note that null is returned if the given index is invalid
   * 
   * @param index
   *          the position (0 is the bottom, 1 the next one etc.)
   * @return the object at the given index<br>
   *         null if the given index is invalid
   */
  public final Object get(int index) {
    // The index counts from the bottom, not the top.
    if (index < size && index >= 0) {
      return elements[index];
    } else {
      return null;
    }
  }

  /**
   * gets the stack's size (number of elements)
   * 
   * @return number of elements
   */
  public final int size() {
    return size;
  }
}
